package com.eltanix.partitions;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

// SKELETON: to be completed (issue 5).
public class GroupsStatusAdapter {
	public GroupsStatusAdapter(Activity context, List<GroupViewModel> groups) {
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
