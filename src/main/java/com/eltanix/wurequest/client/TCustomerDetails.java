/*
 * Customer details: name, API version and the customer's camera list.
 */
package com.eltanix.wurequest.client;

public class TCustomerDetails {
	public String Name;
	public String ApiVersion;
	public ArrayOfTCPCamera Cameras;
}
