/*
 * Reply to CPArm: the error code and the panel status returned.
 */
package com.eltanix.wurequest.client;

public class CPArmResponse {
	public TASError CPArmResult;
	public ExtendedCPStatus Rep;
}
