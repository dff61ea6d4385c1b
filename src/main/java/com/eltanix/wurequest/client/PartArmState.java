/*
 * Enum holder for a partition's arm state, sent and read by name.
 */
package com.eltanix.wurequest.client;

public class PartArmState {
	public enum PartArmStateCode {
		NotSet, Disarm, PartialArm, AwayArm
	}

	public PartArmStateCode code;
}
