/*
 * Builds one partition view model per device from the RGSystem device collection, once. Each
 * update then copies alarm, arm and ready states into those models and creates per-partition group
 * models as they appear. It also derives global groups that combine the same group id across
 * partitions. init must run before update, because update reads the maps init creates.
 * partitionsGroupsMap lists the per-partition models for each group id. A global group is armed
 * only if every one of them is armed, and ready if any one is ready.
 */
package com.eltanix.partitions;

import android.app.Activity;

import com.eltanix.wurequest.client.GroupState;
import com.eltanix.wurequest.client.GroupStsOrCtrl;
import com.eltanix.wurequest.client.PartArmState;
import com.eltanix.wurequest.client.PartStsOrCtrl;
import com.eltanix.wurequest.client.TCPDevCol;
import com.eltanix.wurequest.client.TCPDevice;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartitionsViewModel {
	private Activity context;
	private Map<Integer, PartitionViewModel> partitions;
	private Map<Integer, GroupViewModel> globalGroups;
	private Map<Integer,List<GroupViewModel>> partitionsGroupsMap;
	private	int selectedPartitionId;
	private boolean m_isInitialized;
	private int viewID;
	public static final int partition1 = 28673;
	public static final int partition2 = 28674;
	public static final int partition3 = 28675;
	public static final int partition4 = 28676;
	
	public void init(Activity context) {
		// Later calls keep the first context and maps even if another activity is passed. The flag
		// is set before the loop, so a failure partway through still counts as initialised and
		// leaves the maps partly filled.
		if (!m_isInitialized) { //init once
			try
			{
				this.context = context;
				m_isInitialized = true;
				partitions = new HashMap<Integer, PartitionViewModel>();
				globalGroups = new HashMap<Integer, GroupViewModel>();
				partitionsGroupsMap = new HashMap<Integer, List<GroupViewModel>>();
			
				// index counts partitions across all type-21 collections. With one such collection
				// of three devices, the third (index 2) is marked last.
				int index = 0;
				for (TCPDevCol d : RGSystem.getInstance().getDevCollection())
				{
					if (d.DevType == 21)
					{ // Device type 21 means partition
						for (TCPDevice tcpDevice : d.DevList)
						{
							PartitionViewModel partition = new PartitionViewModel(this.context,this);
							
							partition.setId(tcpDevice.Num);
							partition.setDescription(tcpDevice.Desc);
							partition.setExtra(tcpDevice.Extra);
							partition.setLast(index == d.DevList.size() - 1);	
							// Keyed by device Num, so a duplicate Num replaces the earlier
							// partition.
							partitions.put(tcpDevice.Num,partition);
							index++;
				         }
				    }
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void update()
	{
		try
		{
			List<PartStsOrCtrl>partitionList = RGSystem.getInstance().getPartitions();
			// Partition groups must be updated before global groups are combined from them.
			// Exceptions, including one from calling this before init, are printed and swallowed,
			// which leaves the models partly updated.
			updatePartitionsViewModels(partitionList);
			updateGlobalGroupsViewModels();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	private void updatePartitionsViewModels(List<PartStsOrCtrl> partitionList){
		PartitionViewModel partition = null;
		if(partitionList != null){
			for(PartStsOrCtrl p : partitionList){
				// Partitions reported by the system but not created in init are skipped.
				partition = partitions.get(p.ID);
				if(partition != null){
					updatePartitionViewModel(p, partition);
					if(p.Groups != null && p.Groups.size() > 0){
						for(int i = 0 ; i < p.Groups.size(); i++){
							updateGroupViewModel(partition,p.Groups.get(i));
						}
					}
				}
			}
		}
	}
	
	private void updatePartitionViewModel(PartStsOrCtrl p,PartitionViewModel partition){
		partition.setAlarmStatus(p.AlarmState);
		partition.setArmedState(p.ArmedState);
		partition.setReadyState(p.ReadyState);
	}
	
	private void updateGroupViewModel(PartitionViewModel partition,GroupStsOrCtrl g){
		GroupViewModel group = partition.getGroup(g.ID);
		if(group == null){
			group = new GroupViewModel();
			group.setId(g.ID);
			group.setPartitionId(partition.getId());
			partition.addGroup(group);
			addPartitionGroupToMap(group);
		}
		GroupState state = g.State;
		group.setState(state);

				// A Ready group is ready to arm only while its partition is not away-armed; any
				// other group state makes it not ready.
				if (state.code == GroupState.GroupStateCode.Ready) {		
					if (partition.getArmedState().code == PartArmState.PartArmStateCode.AwayArm) {
						//when partition is full armed , group is not ready - arm all partition
						group.setReadyToArm(false);
					}
					else{
						group.setReadyToArm(true);
					}
				} else {
					group.setReadyToArm(false);
				}
			
			// A group counts as armed when its partition is away-armed or its own state is Arm.
			if(partition.getArmedState().code == PartArmState.PartArmStateCode.AwayArm){
				group.setIsArm(true);
			}
			else if(group.getState().code == GroupState.GroupStateCode.Arm){
				group.setIsArm(true);
			}
			else{
				group.setIsArm(false);
			}
			
			// A global entry is created once per group id and starts not ready;
			// updateGlobalGroupsViewModels fills in its flags.
			GroupViewModel globalGroup = globalGroups.get(g.ID);
			if(globalGroup == null){
				globalGroup = new GroupViewModel();
				globalGroup.setId(g.ID);
				globalGroups.put(g.ID, globalGroup);
				globalGroup.setReadyToArm(false);
			}
	}
	
	//set global group as ready if it ready in one of the partitions
	private void updateGlobalGroupsViewModels(){
		// Example: group 2 exists in partitions A and B, is armed only in A and is ready only in
		// B. Global group 2 then becomes not armed and ready.
		for(Map.Entry<Integer, List<GroupViewModel>> e: partitionsGroupsMap.entrySet()){
			boolean isReady = false;
			boolean isArmed = true;
			GroupViewModel globalGroup = globalGroups.get(e.getKey());
			if(globalGroup != null){
				for(GroupViewModel g: e.getValue()){
					if(!g.getIsArm()){
						isArmed = false;
						break;
					}
				}

				for(GroupViewModel g: e.getValue()){
					if(g.isReadyToArm()){
						isReady = true;
						break;
					}
				}
				globalGroup.setReadyToArm(isReady);
				globalGroup.setIsArm(isArmed);
			}
		}
	}
	
	public PartitionViewModel getSelected() {
		PartitionViewModel selected = null;
		// An unknown partition id returns null.
		Integer key = selectedPartitionId;
		if (partitions.containsKey(key)){
			selected = partitions.get(key);
		}
		return selected;
	}
	/**
	 * @return the context
	 */
	public Activity getContext() {
		return context;
	}

	/**
	 * @param value the context to set
	 */
	public void setContext(Activity value) {
		this.context = value;
	}

	public List<PartitionViewModel> getPartitions() {
		return new ArrayList<PartitionViewModel>(partitions.values());
	}
	
	public List<GroupViewModel> getGlobalGroups() {
		return new ArrayList<GroupViewModel>(globalGroups.values());
	}

	public int getSelectedPartitionId() {
		return selectedPartitionId;
	}

	public void setSelectedPartitionId(int value) {
		if (this.selectedPartitionId != value) {
	        this.selectedPartitionId = value;
	      }
	}
	
	public int getViewID() {
		return viewID;
	}

	public void setViewID(int viewID) {
		this.viewID = viewID;
	}
	
	private void addPartitionGroupToMap(GroupViewModel group){
		Integer key = group.getId();
		List<GroupViewModel> groupList = partitionsGroupsMap.get(key); 
		if(groupList == null){
			groupList = new ArrayList<GroupViewModel>();
			partitionsGroupsMap.put(key, groupList);
		}
		// GroupViewModel does not override equals, so contains compares identity; each group model
		// is added once, when first created.
		if(!groupList.contains(group)){
			groupList.add(group);
		}
	}
}
