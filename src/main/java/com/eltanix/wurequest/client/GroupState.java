package com.eltanix.wurequest.client;

/**
 * Enum holder for a group's state, sent and read by name.
 */
public class GroupState {
	public enum GroupStateCode {
		NotSet, Arm, Ready, NotReady
	}

	public GroupStateCode code;
}
