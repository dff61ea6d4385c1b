/*
 * Renders one partition row from a PartitionViewModel. Background and text colours come from the
 * alarm state, the icon from the arm state, and the status string from the alarm, arm and ready
 * states together. The separator is hidden on the last row, and the action button opens the
 * partition screen.
 */
package com.eltanix.partitions;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltanix.R;
import com.eltanix.wurequest.client.PartAlarmState;
import com.eltanix.wurequest.client.PartArmState;
import com.eltanix.wurequest.client.PartReadyState;

/**
 * Wrapper for efficient access the view object properties 
 * 
 */
public class PartitionItemWrapper {

	private View row = null;
	
	public PartitionItemWrapper(View row) {
	   	this.row = row; 
	}
	
	public void populateFrom(final PartitionViewModel partition) {
		TextView title = (TextView) this.row.findViewById(R.id.partition_item_title);
		TextView status = (TextView) this.row.findViewById(R.id.partition_item_status);
		ImageView image = (ImageView) this.row.findViewById(R.id.partition_item_status_image);
		Button action = (Button) this.row.findViewById(R.id.partition_item_action_button);
		
		// Make seperator visible only if its not the last item
		View seperator = row.findViewById(R.id.separator);
		View backLayout = row.findViewById(R.id.partition_back_layout);
		// An audible or silent alarm tints the row semi-transparent red with white text; any other
		// alarm state gives a transparent background with gray text.
		if (isAlarmed(partition)) {
			backLayout.setBackgroundColor(0x8FFF0000);
			title.setTextColor(Color.WHITE);
			status.setTextColor(Color.WHITE);
		} else {
			backLayout.setBackgroundColor(Color.TRANSPARENT);
			title.setTextColor(Color.parseColor("#5B5B5B"));
			status.setTextColor(Color.parseColor("#707070"));
		}
		seperator.setVisibility(getSeperatorVisibility(partition));
		
		image.setImageResource(getStatusImage(partition));
		title.setText(partition.getDescription());
		status.setText(getStatusText(partition));
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records this partition as the selection in the parent model, then starts
				// PartitionActivity.
				partition.showPartitions();				
			}
		});
    }

	private int getSeperatorVisibility(PartitionViewModel partition) {
		return partition.isLast() ? View.GONE : View.VISIBLE;
	}
	
	private int getStatusImage(PartitionViewModel partition) {
		int imageId;
		// The armed state must have been set by an update, since a null state throws
		// NullPointerException here. Arm codes without their own case fall back to the disarm
		// icon.
		switch (partition.getArmedState().code) {
			case Disarm: {
				imageId = R.drawable.disarm;
				break;
			}
			case PartialArm: {
				imageId = R.drawable.arm_yellow;
				break;
			}
			case AwayArm: {
				imageId = R.drawable.arm;
				break;
			}
			default:
				imageId = R.drawable.disarm;
		}
		
		return imageId;
	}

	/**
	 * The alarm status must be set before a row is rendered.
	 */
	private boolean isAlarmed(PartitionViewModel partition) {
		return partition.getAlarmStatus().code.equals(PartAlarmState.PartAlarmStateCode.AudibleAlarm) ||
				partition.getAlarmStatus().code.equals(PartAlarmState.PartAlarmStateCode.SilentAlarm);
	}
	
	private String getStatusText(PartitionViewModel partition) {
		// Checks run in priority order: alarm, then away arm, then partial arm with any ready
		// state other than NotReady (the zone-off text is added after a comma), then plain partial
		// arm, then disarm. Disarm shows the disarmed text only when AwayReady and the not-ready
		// text otherwise, and any other arm code gives an empty string. Example: partial arm with
		// NotReady skips the third branch and shows only the partial-armed text.
		return isAlarmed(partition) ? row.getContext().getString(R.string.SystemPanelAlarmStatusText) :
				partition.getArmedState().code.equals(PartArmState.PartArmStateCode.AwayArm) ? row.getContext().getString(R.string.SystemPanelArmedStatusText) :
					partition.getArmedState().code.equals(PartArmState.PartArmStateCode.PartialArm) && partition.getReadyState().code != PartReadyState.PartReadyStateCode.NotReady ? String.format("%s, %s", row.getContext().getString(R.string.SystemPanelPartialArmButtonTextSystemPanelPartialArmedStatusText),  row.getContext().getString(R.string.ZoneStatusOffText)) :
						partition.getArmedState().code.equals(PartArmState.PartArmStateCode.PartialArm) ? row.getContext().getString(R.string.SystemPanelPartialArmButtonTextSystemPanelPartialArmedStatusText) :
							partition.getArmedState().code.equals(PartArmState.PartArmStateCode.Disarm) ? partition.getReadyState().code.equals(PartReadyState.PartReadyStateCode.AwayReady) ? row.getContext().getString(R.string.SystemPanelDisarmedStatusText) : row.getContext().getString(R.string.SystemPanelNotReadyStatusText) :
								"";
	}
}
