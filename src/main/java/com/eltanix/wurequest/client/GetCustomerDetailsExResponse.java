package com.eltanix.wurequest.client;

/**
 * Reply to GetCustomerDetailsEx: the error code and the customer details.
 */
public class GetCustomerDetailsExResponse {
	public TASError GetCustomerDetailsExResult;
	public TCustomerDetails details;
}
