/*
 * ArrayAdapter over group view models that inflates group_button views with equal layout weight.
 * Its getView binds the group at a position and tags each bound view with a
 * GroupButtonItemWrapper. A view's tag therefore separates a bound button (tagged) from a bare
 * placeholder made by getPlaceholderView (untagged).
 */
package com.eltanix.partitions;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.eltanix.R;

import java.util.List;

public class GroupsButtonsAdapter extends ArrayAdapter<GroupViewModel> {

	private List<GroupViewModel> groups = null;
	private Activity context = null;
	private OnGroupClickListener groupClickListener;	

	public GroupsButtonsAdapter(Activity context,List<GroupViewModel> groups,OnGroupClickListener groupClickListener) {
	    super(context, R.layout.home_partition_item_view, groups);  
	    this.groups = groups;
	    this.context = context;
	    this.groupClickListener = groupClickListener;
	  }  
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		GroupButtonItemWrapper wrapper = null;
		if (item == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			// GroupsAdapter reaches this branch only with a null parent, so the inflated button
			// itself is returned and the caller adds it to the row.
			item = inflater.inflate(R.layout.group_button,parent,true);
			// Weight 1 shares the row's spare width equally among buttons and placeholders.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight = 1.0f;
			item.setLayoutParams(lp);
			wrapper = new GroupButtonItemWrapper(item, groupClickListener);
			item.setTag(wrapper);
		} else if (item.getTag() == null) {
			// A placeholder from an earlier call with fewer groups becomes this group's button.
			wrapper = new GroupButtonItemWrapper(item, groupClickListener);
			item.setTag(wrapper);
			item.setVisibility(View.VISIBLE);
		} else {
			wrapper = (GroupButtonItemWrapper) item.getTag();
		}
		wrapper.populateFrom(groups.get(position));
		return item;
	}

	public View getPlaceholderView() {
		LayoutInflater inflater = context.getLayoutInflater();
		// No tag is set here, which lets getView recognise this view and convert it later.
		View item = inflater.inflate(R.layout.group_button,null,true);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1.0f;
		item.setLayoutParams(lp);			
		return item;
	}
}
