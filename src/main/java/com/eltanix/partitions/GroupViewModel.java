package com.eltanix.partitions;

import com.eltanix.wurequest.client.GroupState;

/**
 * Display state of one group, either inside one partition or as a global group merged across
 * partitions by PartitionsViewModel.
 */
public class GroupViewModel {

	private int id;
	
	/*
	 * ready of may full arm
	 */
	private boolean readyToArm;
	
	private int partitionId;
	
	/**
	 * Also set to true by PartitionsViewModel when the whole partition is away-armed, even if the
	 * group's own state is not Arm.
	 */
	private boolean isArm;
	
	private GroupState state;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the partitionId
	 */
	public int getPartitionId() {
		return partitionId;
	}

	/**
	 * @param partitionId the partitionId to set
	 */
	public void setPartitionId(int partitionId) {
		if (this.partitionId != partitionId) {
	        this.partitionId = partitionId;
	      }
	}

	/**
	 * @return the state
	 */
	public GroupState getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(GroupState state) {
		if (this.state != state) {
	        this.state = state;
	      }
	}

	/**
	 * @return the readyToArm
	 */
	public boolean isReadyToArm() {
		return readyToArm;
	}

	/**
	 * @param active if the group is ready to arm
	 */
	public void setReadyToArm(boolean active) {
		if (this.readyToArm != active) {
	        this.readyToArm = active;
	      }
	}

	public boolean getIsArm() {
		return isArm;
	}

	public void setIsArm(boolean isArm) {
		if (this.isArm != isArm) {
			this.isArm = isArm;
		}
	}
}
