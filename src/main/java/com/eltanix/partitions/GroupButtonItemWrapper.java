/*
 * Binds one group to the image button inside a row view. The button's image and enabled state
 * follow the group's ready-to-arm flag, and a click passes the group id to the listener.
 */
package com.eltanix.partitions;

import android.view.View;
import android.widget.ImageButton;

import com.eltanix.R;

public class GroupButtonItemWrapper {

	/**
	 * Both arrays are indexed directly by group id, so ids outside 0..3 throw
	 * ArrayIndexOutOfBoundsException in populateFrom.
	 */
	private static final int[] onDrawablesIds = {R.drawable.red_arm_a, 
								R.drawable.red_arm_b, 
								R.drawable.red_arm_c,
								R.drawable.red_arm_d};
	
	private static final int[] offDrawablesIds = {R.drawable.gray_a, 
		R.drawable.gray_b, 
		R.drawable.gray_c,
		R.drawable.gray_d};

	private View view = null;
	private OnGroupClickListener groupClickListener;	
	
	public GroupButtonItemWrapper(View view, OnGroupClickListener groupClickListener) {
		 this.view = view;
		 this.groupClickListener = groupClickListener; 
	}	

	public void populateFrom(final GroupViewModel group) {
		ImageButton button = (ImageButton) view.findViewById(R.id.groupButton);
		button.setImageResource(group.isReadyToArm()?onDrawablesIds[group.getId()]:offDrawablesIds[group.getId()]);
		button.setEnabled(group.isReadyToArm());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener may be null, and a click is then ignored.
				if(groupClickListener != null)
					groupClickListener.onClick(group.getId());
			}
		});
    }
}
