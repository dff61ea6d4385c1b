/*
 * Holds one partition's description, extra text, arm, ready and alarm states, last-row flag and
 * its groups keyed by group id. It also keeps a reference to the owning PartitionsViewModel. The
 * owner's update fills in the states. showPartitions stores this partition's id as the owner's
 * selection and opens the partition screen.
 */
package com.eltanix.partitions;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.eltanix.wurequest.client.PartAlarmState;
import com.eltanix.wurequest.client.PartArmState;
import com.eltanix.wurequest.client.PartReadyState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartitionViewModel {
		private int id;
		private String extra;
		private String description;
		private Context context;
		private PartArmState armedState;
		private PartReadyState readyState;
		private PartAlarmState alarmStatus;
		private boolean m_isLast;
		/**
		 * Keyed by group id, so adding a group whose id is already present replaces the earlier
		 * entry.
		 */
		private Map<Integer,GroupViewModel> groups;
		private PartitionsViewModel parent;

		public PartitionViewModel(Context context,PartitionsViewModel parent) {
			this.context = context;
			this.parent = parent;
			groups = new HashMap<Integer, GroupViewModel>();
		}

		public PartAlarmState getAlarmStatus() {
			return alarmStatus;
		}

		public void setAlarmStatus(PartAlarmState alarmStatus) {
			if (this.alarmStatus != alarmStatus) {
		        this.alarmStatus = alarmStatus;
		      }
		}

		/**
		 * @return the armedState
		 */
		public PartArmState getArmedState() {
			return armedState;
		}

		/**
		 * @param armedState the armedState to set
		 */
		public void setArmedState(PartArmState armedState) {
			if (this.armedState != armedState) {
		        this.armedState = armedState;
		      }
		}

		/**
		 * @return the readyState
		 */
		public PartReadyState getReadyState() {
			return readyState;
		}

		/**
		 * @param readyState the readyState to set
		 */
		public void setReadyState(PartReadyState readyState) {
			if (this.readyState != readyState) {
		        this.readyState = readyState;
		      }
		}

		/**
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * @param description the description to set
		 */
		public void setDescription(String description) {
			// TextUtils.equals treats two nulls as equal, so null descriptions are accepted.
			if (!TextUtils.equals(this.description, description)) {
		        this.description = description;
		      }
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			if (this.id != id) {
		        this.id = id;
		      }
		}

		public String getExtra() {
			return extra;
		}

		public void setExtra(String extra) {
			if (!TextUtils.equals(this.extra, extra)) {
		        this.extra = extra;
		      }
		}
		
		public boolean isLast() {
			return m_isLast;
		}

		public void setLast(boolean isLast) {
			// PartitionsViewModel.init sets this from the device's position; it decides separator
			// visibility.
			this.m_isLast = isLast;
		}
			
		public List<GroupViewModel> getGroups() {
			// Returns a new list in HashMap order, which need not be group-id order. Changing the
			// list does not change the map.
			return new ArrayList<GroupViewModel>(groups.values());
		}
		
		
		public GroupViewModel getGroup(int id){
			// Returns null for an id not yet added.
			return groups.get(id);
		}
		
		public void addGroup(GroupViewModel group){
			// The group's id must be set before adding, since it becomes the key.
			groups.put(group.getId(), group);
		}
		
		public void showPartitions() {
		    try
		    {
		      // getSelected uses this partition's id as the map key.
		      parent.setSelectedPartitionId(id);
		      context.startActivity(new Intent(context, PartitionActivity.class));
		    }
		    catch (Exception e)
		    {
		      // Any exception from starting the activity becomes a long toast instead of
		      // propagating. The selection set above stays changed.
		      Toast.makeText(context, "Error occured, please try again", Toast.LENGTH_LONG).show();
		    }	
		}
	}
