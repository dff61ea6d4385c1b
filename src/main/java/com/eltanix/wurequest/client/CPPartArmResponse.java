/*
 * Reply to CPPartArm: the error code and the panel status returned.
 */
package com.eltanix.wurequest.client;

public class CPPartArmResponse {
	public TASError CPPartArmResult;
	public ExtendedCPStatus Rep;
}
