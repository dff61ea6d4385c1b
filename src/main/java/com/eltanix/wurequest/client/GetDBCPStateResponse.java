package com.eltanix.wurequest.client;

/**
 * Reply to GetDBCPState: the error code and the stored panel status.
 */
public class GetDBCPStateResponse {
	public TASError GetDBCPStateResult;
	public ExtendedCPStatus Rep;
}
