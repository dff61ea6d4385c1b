package com.eltanix.wurequest.client;

/**
 * ID and state of one group within a partition's group list.
 */
public class GroupStsOrCtrl {
	public int ID;
	public GroupState State;
}
