/*
 * Builds two horizontal rows inside a given view for a list of groups: one of buttons and one of
 * status items. Child views are found again by fixed ids (100 + index for buttons, 200 + index for
 * status), so a repeated call rebinds existing children instead of adding duplicates. If there are
 * fewer than four groups, the button row is padded with invisible placeholders so it lines up with
 * a full row. Each call creates fresh adapters over the list passed in.
 */
package com.eltanix.partitions;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.eltanix.R;

import java.util.List;

public class GroupsAdapter {
	private Activity context = null;
	private OnGroupClickListener groupClickListener;
	private GroupsButtonsAdapter groupsButtonsAdapter;
	private GroupsStatusAdapter  groupsStatusAdapter;
	private static final int EMPTY_GROUPS_COUNT = 4;
	
	public GroupsAdapter(Activity context,OnGroupClickListener groupClickListener) {
		this.context = context;
		this.groupClickListener = groupClickListener;
	}
	
	//build 2 row: buttons , status 
	public void updateView(View view, List<GroupViewModel> groups){
		showGroupsButtonsView(view, groups);
		showGroupsStatusView(view, groups);
	}
	
	private void showGroupsButtonsView(View view, List<GroupViewModel> groups) {
		LinearLayout linearGroupsButtons  = (LinearLayout) view.findViewById(R.id.linearLayoutGroupButtons);
		// The adapter is built on each call from that call's list, which may hold more groups than
		// an earlier one; getView reads groups from it by position.
		groupsButtonsAdapter = new GroupsButtonsAdapter(context, groups, groupClickListener);
		View itemView = null;
		int viewId = 0;
	
		// For the group at index 2 the id is 102. If the row already has a view with that id it is
		// rebound; otherwise a new view is inflated, given the id and appended.
		for(int i=0;i<groups.size();i++){
			viewId = 100 + i;
			
			itemView = linearGroupsButtons.findViewById(viewId);
			if(itemView!=null){		
				itemView = groupsButtonsAdapter.getView(i, itemView, linearGroupsButtons);
			}
			else
			{
				// With a null parent the inflated view is returned unattached, so it is added to
				// the row here.
				itemView = groupsButtonsAdapter.getView(i, null, null);				
				itemView.setId(viewId);						
				linearGroupsButtons.addView(itemView);
			}
		}
	
		fillUpViewWithMax4Buttons(groupsButtonsAdapter, groups,linearGroupsButtons);
	}
	
	/*
	* if 1 , 2 or 3 buttons, views are filled so they 
	* stay in same alignment with 4 buttons views
	*/
	private void fillUpViewWithMax4Buttons(GroupsButtonsAdapter groupsAdapter,List<GroupViewModel> groups, LinearLayout linearLayout){
	  if(groups.size() < EMPTY_GROUPS_COUNT)
	  {
	    // With two groups, ids 102 and 103 get placeholders. Ids already present are left alone,
	    // and an untagged placeholder is later turned into a real button by
	    // GroupsButtonsAdapter.getView.
	    for(int i=groups.size();i<EMPTY_GROUPS_COUNT;i++)
	    {
	      int viewId = 100 + i; 
	      View itemView = linearLayout.findViewById(viewId);
	      if(itemView == null) 
	      {
	        itemView = groupsAdapter.getPlaceholderView();
	        itemView.setId(viewId);
	        itemView.setVisibility(View.INVISIBLE);
	        linearLayout.addView(itemView);
	      }
	    }
	  }		
	}

	/**
	 * Unlike the button row, the status row gets no placeholder padding.
	 */
	private void showGroupsStatusView(View view, List<GroupViewModel> groups) {
		LinearLayout linearGroupsStatus  = (LinearLayout) view.findViewById(R.id.linearLayoutGroupsStatusss);
		groupsStatusAdapter = new GroupsStatusAdapter(context, groups);
		View itemView = null;
		int viewId = 0;
	
		for(int i=0;i<groups.size();i++){
			viewId = 200 + i;
			
			itemView = linearGroupsStatus.findViewById(viewId);
			if(itemView!=null){		
				itemView = groupsStatusAdapter.getView(i, itemView, linearGroupsStatus);
			}
			else
			{
				itemView = groupsStatusAdapter.getView(i, null, null);				
				itemView.setId(viewId);						
				linearGroupsStatus.addView(itemView);
			}
		}
	}
}
