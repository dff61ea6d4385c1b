package com.eltanix.wurequest.client;

/**
 * Reply to GetCPState: the error code and the panel status.
 */
public class GetCPStateResponse {
	public TASError GetCPStateResult;
	public ExtendedCPStatus Rep;
}
