/*
 * Each view is a single image chosen from two four-entry tables by the group's ready state and id.
 * A reused view keeps its layout params and only gets a new image.
 */
package com.eltanix.partitions;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eltanix.R;

import java.util.List;

/**
 * Builds group status views for GroupsAdapter: green when the group is ready to arm, red
 * otherwise. Indexed by group id, so ids must be 0 to 3.
 */
public class GroupsStatusAdapter extends ArrayAdapter<GroupViewModel> {

	/**
	 * Indexed by group id, so id 0 gives the first entry and id 3 the last. Both tables must keep
	 * the same order and length.
	 */
	private static final int[] readyDrawablesIds = {R.drawable.green_a,
								R.drawable.green_b,
								R.drawable.green_c,
								R.drawable.green_d};

	private static final int[] notReadyDrawablesIds = {R.drawable.red_a,
		R.drawable.red_b,
		R.drawable.red_c,
		R.drawable.red_d};

	/**
	 * The list the base adapter was given; getView reads groups from it by position.
	 */
	private List<GroupViewModel> groups = null;
	private Activity context = null;

	public GroupsStatusAdapter(Activity context, List<GroupViewModel> groups) {
		super(context, R.layout.group_status, groups);
		this.groups = groups;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		if (item == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			item = inflater.inflate(R.layout.group_status, null);
			// Weight 1 with wrap content lets these views share space evenly when their parent is
			// a horizontal LinearLayout.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight = 1.0f;
			item.setLayoutParams(lp);
		}
		GroupViewModel group = groups.get(position);
		ImageView image = (ImageView) item.findViewById(R.id.groupStatusImage);
		// Example: a ready group with id 2 gets green_c, and the same group not ready gets red_c.
		// An id outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		image.setImageResource(group.isReadyToArm() ? readyDrawablesIds[group.getId()] : notReadyDrawablesIds[group.getId()]);
		return item;
	}
}
