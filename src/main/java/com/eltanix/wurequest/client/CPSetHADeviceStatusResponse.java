/*
 * Reply to CPSetHADeviceStatus: the error code and the returned panel status.
 */
package com.eltanix.wurequest.client;

public class CPSetHADeviceStatusResponse {
	public TASError CPSetHADeviceStatusResult;
	public ExtendedCPStatus Rep;
}
