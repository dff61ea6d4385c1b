/*
 * Runs the home screen of an alarm-panel client, which shows panel state held in the RGSystem
 * singleton and sends arm and disarm requests. onCreate builds the views once through the init
 * methods. While the screen is resumed, each system-status-changed broadcast redraws the same
 * views in place through updateAllViews, which matches children by index, so the partition and
 * group layout must stay the same as when it was built. Panel, partition and group commands share
 * one progress dialog and send a WURequestClient request; a successful reply is passed to
 * RGSystem.setSystemStateAfterSetRequests. Panel commands also share the isArmingDisarmingEnable
 * flag, which blocks a second tap.
 */
package com.eltanix.home;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltanix.GeneralFunction;
import com.eltanix.HomeguardActivity;
import com.eltanix.IPinCodeAuthorization;
import com.eltanix.PinCodeAlertDialog;
import com.eltanix.R;
import com.eltanix.automation.AutomationActivity;
import com.eltanix.cameras.CameraActivity;
import com.eltanix.cameras.CamerasActivity;
import com.eltanix.detectors.DetectorsActivity;
import com.eltanix.partitions.PartitionActivity;
import com.eltanix.settings.SettingsActivity;
import com.eltanix.wurequest.client.ArrayOfGroupStsOrCtrl;
import com.eltanix.wurequest.client.ArrayOfPartStsOrCtrl;
import com.eltanix.wurequest.client.CPArmResponse;
import com.eltanix.wurequest.client.CPPartArmResponse;
import com.eltanix.wurequest.client.GroupState;
import com.eltanix.wurequest.client.GroupState.GroupStateCode;
import com.eltanix.wurequest.client.GroupStsOrCtrl;
import com.eltanix.wurequest.client.PartAlarmState;
import com.eltanix.wurequest.client.PartAlarmState.PartAlarmStateCode;
import com.eltanix.wurequest.client.PartArmState;
import com.eltanix.wurequest.client.PartArmState.PartArmStateCode;
import com.eltanix.wurequest.client.PartReadyState;
import com.eltanix.wurequest.client.PartReadyState.PartReadyStateCode;
import com.eltanix.wurequest.client.PartStsOrCtrl;
import com.eltanix.wurequest.client.TASError.TASErrorCode;
import com.eltanix.wurequest.client.TCPLogRecord;
import com.eltanix.wurequest.client.TSysStatus;
import com.eltanix.wurequest.client.TSysStatus.TSysStatusCode;
import com.eltanix.wurequest.client.WURequestClient;
import com.eltanix.wurequest.client.WURequestClientListener;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.module.RGSystem.SystemStatusCode;
import com.fendavel.iriscomodulelib.module.RGUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends HomeguardActivity {
    /**
     * Each drawable array holds four entries and is indexed directly by group ID, so a group ID
     * must be 0 to 3. Any other ID throws ArrayIndexOutOfBoundsException. Green status images mark
     * a group that can be armed and red ones mark a group that cannot.
     */
    private final int[] drawablesIdsForRedGroupStatus = new int[] {R.drawable.red_a, R.drawable.red_b, R.drawable.red_c, R.drawable.red_d};
    private final int[] drawablesIdsForGreenGroupStatus = new int[] {R.drawable.green_a, R.drawable.green_b, R.drawable.green_c, R.drawable.green_d};
    /**
     * Red button images go on enabled, armable group buttons and gray ones on disabled buttons,
     * using the same group-ID index.
     */
    private final int[] drawablesIdsForRedGroupButton = new int[] {R.drawable.red_arm_a, R.drawable.red_arm_b, R.drawable.red_arm_c, R.drawable.red_arm_d};
    private final int[] drawablesIdsForGrayGroupButton = new int[] {R.drawable.gray_a, R.drawable.gray_b, R.drawable.gray_c, R.drawable.gray_d};
	/**
	 * Set to this activity in onCreate. The request callbacks cast it back to HomeActivity to post
	 * work with runOnUiThread and to check isFinishing.
	 */
	private Context context;
	private BroadcastReceiver broadcastReceiverSystemStatusChanged;
	/**
	 * Blocks repeated panel commands. disarm, arm and partialArm clear it when they start, and it
	 * is set back on a disallowed panel, a cancelled PIN entry, or when a panel request finishes
	 * or fails.
	 */
	private boolean isArmingDisarmingEnable = true;
	private static final String TAG = "Home";
	/**
	 * Intent extra key that carries a partition's ID when a partition row opens PartitionActivity.
	 */
	private static final String PARTITION_NUMBER = "partitionNum";
    /**
     * Holds one progress dialog at a time. onCreate and each command overwrite it, so a callback
     * dismisses whichever dialog was shown last.
     */
    private ProgressDialog dialog;
    /**
     * Records whether onResume registered the receiver, so onPause calls unregisterReceiver only
     * when it is registered. Unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean isRegistedToBroadcastReceiver = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate " + hashCode());
		// When the base-class check returns false, setup stops here and no layout, views or
		// receiver are created.
		if (!checkIfDataDoesNotExistAndGoBackToLastActivity()) {
		    Log.d(TAG, "finishing1, before return ");
			return;
		}
		SystemStatusCode systemStatusCode = RGSystem.getInstance().getSystemStatusCode();
		// With no status code, or UNKNOWN, the stored PIN is cleared and the activity finishes
		// before any views are built.
		if (RGSystem.getInstance() != null && (systemStatusCode == null || systemStatusCode == SystemStatusCode.UNKNOWN)) {
			RGSystem.getInstance().setPinCode("");
			Toast.makeText(this, "dana if you see this, a problem occurred", Toast.LENGTH_SHORT).show();
			Log.d(TAG, "finishing2, before return, PinCode=empty string ");
			finish();
			return;
		}
		// Must be set before any request can start, because every request callback casts this
		// field.
		this.context = this;
        
        // The dialog covers layout inflation and view building and is dismissed at the end of
        // onCreate.
        dialog = ProgressDialog.show(this, "", getString(R.string.ApplicationStartConnectingToServerMessageCameraImageButtonLoadingText));
		setContentView(R.layout.home_layout);
		initAllViews();
		// Only creates the receiver. onResume registers it and onPause unregisters it, so redraws
		// happen only while the screen is in the foreground.
		initBroadcastReceiver();
		dialog.dismiss();
	}
	
	private void initBroadcastReceiver() {
		broadcastReceiverSystemStatusChanged = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "broadcastReceiverSystemStatusChanged, intent Action: " + intent.getAction());
				// Skips the redraw once the activity is finishing, because its views are being
				// torn down.
				if (!HomeActivity.this.isFinishing()) {
					Log.d(TAG, "not finishing");
					updateAllViews();
				}
				else {
					Log.d(TAG, "finishing");
				}
			}
		};
	}
	
	/**
	 * Refresh path for onResume and the status broadcast. It first resets the banner buttons to
	 * disabled, then applies the current status, then recolors the partition rows and group
	 * buttons already in the layout. It repeats the branch structure of initAllViews, so the
	 * partition and group setup must match the one used at build time. Otherwise the getChildAt
	 * calls in the update methods return missing or mismatched children.
	 */
	protected void updateAllViews() {
		Log.d(TAG, "updateAll ");
		// The reset comes first so that updateViewPartitionStatusAndButtons re-enables only the
		// buttons valid for the new state.
		initViewPartitionStatusAndButtons();
		ActiveView systemStatus = convertToSystemStatus();
		if (systemStatus == null) Log.d(TAG, " updateAllViewssystemStatus1 == null");
		updateViewPartitionStatusAndButtons(systemStatus);
		
		// Same three cases as initAllViews: one partition with groups, several partitions, or no
		// partitions, in which case only the banner and bottom buttons refresh.
		if (isSystemSupportPartitions()) {
			if (isSystemHaveOnlyOnePartition()) {
				if (isPartitionHaveGroups(RGSystem.getInstance().getPartitions().get(0))) {
					updateGroupsViewForSinglePartition();
				}
			}
			else {
				updatePartitionsView();
				if (isSomePartitionsHaveGroups()) {
					updateGlobalGroupsView();
				}
			}	
		}
		checkIfLastAlarmImageButtonIsActive();	
		checkAlertsStatus();
	}
	
	/**
	 * True when RGSystem lists at least one partition; a null or empty list gives false.
	 * changePanelStatus uses this to choose between the per-partition CPPartArm request and the
	 * whole-system CPArm request.
	 */
	private boolean isSystemSupportPartitions() {
		ArrayList<PartStsOrCtrl> partitions = RGSystem.getInstance().getPartitions();
		return (partitions != null && partitions.size() > 0);
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		Log.d(TAG, "***** onResume *****");
		// When login is no longer allowed, the screen closes before the receiver is registered and
		// before auto refresh starts. onPause then finds the registration flag false and skips
		// unregistering.
		if (RGUser.getInstance() != null && !RGUser.getInstance().canLogin()) {
			Log.d(TAG, "onResume finishing, canLogin = false ");
			finish();
			return;
		}
		// Auto refresh runs only while the screen is visible; onPause stops it.
		RGSystem.getInstance().startAutoStatusRefresh();
		RGSystem.getInstance().setShouldGetStatusFromPanel(false);
		IntentFilter systemStatusChangedBroadcastIntentFilter = new IntentFilter(RGSystem.SYSTEM_STATUS_CHANGED_BROADCAST);
		// Registered on every resume and paired with the unregister call in onPause.
		registerReceiver(broadcastReceiverSystemStatusChanged, systemStatusChangedBroadcastIntentFilter);
		isRegistedToBroadcastReceiver = true;
		// Redraws right away so changes made while the screen was paused appear without waiting
		// for the next broadcast.
		updateAllViews();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "***** onPause *****");
		// onPause can run after an onResume that returned early without registering, so the flag
		// decides whether to unregister.
		if (isRegistedToBroadcastReceiver) {
			unregisterReceiver(broadcastReceiverSystemStatusChanged);
			isRegistedToBroadcastReceiver = false;
		}
		else {
			Log.d(TAG, "in else");
		}
		// Paired with startAutoStatusRefresh in onResume.
		RGSystem.getInstance().stopAutoStatusRefresh();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "***** onStop *****");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "***** onStart *****");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "***** onRestart *****");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "***** onDestroy *****");
		// A dialog still showing when the activity is destroyed would outlive its window, so it is
		// dismissed here. This also covers callbacks that skipped dismissal because the activity
		// was finishing.
		if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
	}
	
	/**
	 * Shows and enables the last-alarm images button when the last alarm event has a non-empty
	 * ViUID. This method only turns the button on and never hides or disables it.
	 */
	private void checkIfLastAlarmImageButtonIsActive() {
		// Without an event log there is no alarm record to inspect, so the button is left as the
		// layout defines it.
		if (RGSystem.getInstance().getEventLog() == null) {
			Log.d(TAG, "*************");
			Log.d(TAG, "*** PROBLEM: getEventLog() == null ***");
			return;
		}
		TCPLogRecord tCPLogRecord = RGSystem.getInstance().getLastAlarmEvent();
		if (tCPLogRecord != null) {
			// Both a null ViUID and an empty one leave the button unchanged.
			if (tCPLogRecord.ViUID != null && !tCPLogRecord.ViUID.equals("")) {
				findViewById(R.id.home_last_alarm_images_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.home_last_alarm_images_btn).setEnabled(true);
			}
		}
	}
	
	/**
	 * Builds the screen once. With exactly one partition that has groups, it adds that partition's
	 * group row. With several partitions, it adds one row per partition and, if any partition has
	 * groups, a merged group row keyed by group ID. With no partitions, only the banner and bottom
	 * buttons are set. A single partition without groups shows neither rows nor groups.
	 */
	private void initAllViews() {
		Log.d(TAG, "***** initAll() *****");
		initSystemStatusView();
		Log.d(TAG, "A");
		if (isSystemSupportPartitions()) {
			Log.d(TAG, "B");
			if (isSystemHaveOnlyOnePartition()) {
				Log.d(TAG, "C");
				if (isPartitionHaveGroups(RGSystem.getInstance().getPartitions().get(0))) {
					Log.d(TAG, "D");
					int partitionNum = 0;
					initGroupsViewForSinglePartition(partitionNum);
				}
			}
			else {
				Log.d(TAG, "E");
				// The partition list container becomes visible only when there are several
				// partitions.
				findViewById(R.id.linearLayoutPartitionsParent).setVisibility(View.VISIBLE);
				initPartitionsView();
				Log.d(TAG, "F");
				if (isSomePartitionsHaveGroups()) {
					Log.d(TAG, "G");
					initGlobalGroupsView();
				}
			}
		}
		Log.d(TAG, "H");
		initBottomButtons();
	}
	
	/**
	 * Fills the single-partition group area in two passes: first one status image per group, then
	 * one button per group. Both rows follow the order of partition.Groups, which
	 * updateGroupsViewForSinglePartition relies on when it matches children by index. The group
	 * data always comes from the first partition.
	 */
	private void initGroupsViewForSinglePartition(int partitionNum) {
		findViewById(R.id.linearLayoutGroupsParent).setVisibility(View.VISIBLE);
		LayoutInflater inflater = getLayoutInflater();
		final LinearLayout linearLayoutGroupsStatus = (LinearLayout) findViewById(R.id.linearLayoutGroupsStatusss);
		LinearLayout linearLayoutGroupsButtons  = (LinearLayout) findViewById(R.id.linearLayoutGroupButtons);
		PartStsOrCtrl partition = RGSystem.getInstance().getPartitions().get(0);
		ArrayOfGroupStsOrCtrl groups = partition.Groups;
		for (int i = 0; i < groups.size(); i++) {
			GroupStsOrCtrl groupStsOrCtrl = groups.get(i);
			Log.d("PartitionActivity", "groupStsOrCtrl.ID : " + String.valueOf(groupStsOrCtrl.ID));
			LinearLayout linearLayoutGroupStatus = (LinearLayout) inflater.inflate(R.layout.group_status, null);
			ImageView imageViewGroupStatus = (ImageView) linearLayoutGroupStatus.findViewById(R.id.groupStatusImage);
			boolean isReadyToArm;
			// Status color rule: an away-armed partition gives red. Otherwise a Ready group gives
			// green and any other group gives red. The NotReady check below then overrides to
			// green.
			if (partition.ArmedState.code == PartArmStateCode.AwayArm) {
				isReadyToArm = false;
			}
			else if (groupStsOrCtrl.State.code == GroupStateCode.Ready) {
				isReadyToArm = true;
			}
			else {
				isReadyToArm = false;
			}
			// This override appears only in the status loop. Example: for a disarmed NotReady
			// partition with a group that is not Ready, the first rule gives false, the override
			// turns the image green, and the button loop still leaves that button gray and
			// disabled.
			if (partition.ReadyState.code == PartReadyStateCode.NotReady) {
				isReadyToArm = true;
			}
			imageViewGroupStatus.setImageResource(isReadyToArm ? drawablesIdsForGreenGroupStatus[groupStsOrCtrl.ID] : drawablesIdsForRedGroupStatus[groupStsOrCtrl.ID]);
			linearLayoutGroupsStatus.addView(linearLayoutGroupStatus);
			
			// Equal weight of 1.0 makes the status images share the row width evenly.
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;     
			linearLayoutGroupStatus.setLayoutParams( params);
		}

		for (int i = 0; i < groups.size(); i++) {
			final GroupStsOrCtrl groupStsOrCtrl = groups.get(i);
			LinearLayout linearLayoutGroupButtons = (LinearLayout) inflater.inflate(R.layout.group_button, null);
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;
			linearLayoutGroupButtons.setLayoutParams(params);
			// The same params are passed to addView, which applies them as the child's layout
			// parameters.
			linearLayoutGroupsButtons.addView(linearLayoutGroupButtons, params);
			
			boolean isReadyToArm;
			// The button uses the status rule without the NotReady override. It is red and enabled
			// only when the partition is not away-armed and the group is Ready.
			if (partition.ArmedState.code == PartArmStateCode.AwayArm) {
				isReadyToArm = false;
			}
			else if (groupStsOrCtrl.State.code == GroupStateCode.Ready) {
				isReadyToArm = true;
			}
			else {
				isReadyToArm = false;
			}
			ImageView imageViewGroupButton = (ImageView) linearLayoutGroupButtons.findViewById(R.id.groupButton);
			imageViewGroupButton.setImageResource(isReadyToArm ? drawablesIdsForRedGroupButton[groupStsOrCtrl.ID] : drawablesIdsForGrayGroupButton[groupStsOrCtrl.ID]);
			imageViewGroupButton.setEnabled(isReadyToArm);
			Log.d("PartitionActivity", "setEnabled : " + String.valueOf(isReadyToArm));
			imageViewGroupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("PartitionActivity", "onClick");
					// The panel's remote-arming flag is read when the button is tapped, from the
					// latest system status rather than the status at build time.
					if (RGSystem.getInstance().getSystemStatus().ECReply.ArmNotAllowed) {
						showAlertDialog(getString(R.string.Error), getString(R.string.ThePanelDoesNotAllowRemoteArming));
						return;
					}
					// groupStsOrCtrl is a final variable per iteration, so each listener arms its
					// own group's ID.
					armGroupForSinglePartition(groupStsOrCtrl.ID);
				}
			});
		}
	}
	
	/**
	 * Recolors the group views built by initGroupsViewForSinglePartition, matching child i to
	 * group i. This assumes the first partition still has the same groups in the same order; if
	 * there are more groups than children, getChildAt returns null and the cast view throws.
	 */
	private void updateGroupsViewForSinglePartition() {
		final LinearLayout linearLayoutGroupsStatus = (LinearLayout) findViewById(R.id.linearLayoutGroupsStatusss);
		LinearLayout linearLayoutGroupsButtons  = (LinearLayout) findViewById(R.id.linearLayoutGroupButtons);
		PartStsOrCtrl partition = RGSystem.getInstance().getPartitions().get(0);
		ArrayOfGroupStsOrCtrl groups = partition.Groups;
		for (int i = 0; i < groups.size(); i++) {
			GroupStsOrCtrl groupStsOrCtrl = groups.get(i);
			Log.d("updateGroupsView", "groupStsOrCtrl.ID : " + String.valueOf(groupStsOrCtrl.ID));
			// Child i holds group i because the init loops added the views in the same order as
			// partition.Groups.
			LinearLayout linearLayoutGroupStatus = (LinearLayout) linearLayoutGroupsStatus.getChildAt(i);
			ImageView imageViewGroupStatus = (ImageView) linearLayoutGroupStatus.findViewById(R.id.groupStatusImage);
			boolean isReadyToArm;
			if (partition.ArmedState.code == PartArmStateCode.AwayArm) {
				isReadyToArm = false;
			}
			else if (groupStsOrCtrl.State.code == GroupStateCode.Ready) {
				isReadyToArm = true;
			}
			else {
				isReadyToArm = false;
			}
			// Same NotReady override as in the init pass, so status colors agree between build and
			// refresh.
			if (partition.ReadyState.code == PartReadyStateCode.NotReady) {
				isReadyToArm = true;
			}
			imageViewGroupStatus.setImageResource(isReadyToArm ? drawablesIdsForGreenGroupStatus[groupStsOrCtrl.ID] : drawablesIdsForRedGroupStatus[groupStsOrCtrl.ID]);
		}

		for (int i = 0; i < groups.size(); i++) {
			GroupStsOrCtrl groupStsOrCtrl = groups.get(i);
			LinearLayout linearLayoutGroupButtons = (LinearLayout) linearLayoutGroupsButtons.getChildAt(i);
			boolean isReadyToArm;
			if (partition.ArmedState.code == PartArmStateCode.AwayArm) {
				isReadyToArm = false;
			}
			else if (groupStsOrCtrl.State.code == GroupStateCode.Ready) {
				isReadyToArm = true;
			}
			else {
				isReadyToArm = false;
			}
			// No listener is set here; the one added at build time stays and captures that group's
			// ID.
			ImageView imageViewGroupButton = (ImageView) linearLayoutGroupButtons.findViewById(R.id.groupButton);
			imageViewGroupButton.setImageResource(isReadyToArm ? drawablesIdsForRedGroupButton[groupStsOrCtrl.ID] : drawablesIdsForGrayGroupButton[groupStsOrCtrl.ID]);
			imageViewGroupButton.setEnabled(isReadyToArm);
			Log.d("updateGroupsView", "setEnabled : " + String.valueOf(isReadyToArm));
		}
	}
	
	private boolean isSystemHaveOnlyOnePartition() {
		// Throws when getPartitions returns null, so callers call it only after
		// isSystemSupportPartitions is true.
		return RGSystem.getInstance().getPartitions().size() == 1;
	}
	
	/**
	 * Sets the initial state of the last-alarm and alerts buttons; updateAllViews repeats both
	 * checks on each refresh.
	 */
	private void initBottomButtons() {
		checkIfLastAlarmImageButtonIsActive();
		checkAlertsStatus();
	}
	
	/**
	 * Builds one status image and one button for each distinct group ID across all partitions,
	 * using the merged readiness from getGroupsReadyToArm. Views are added in the map's iteration
	 * order. updateGlobalGroupsView walks a freshly built map and matches by position, so it
	 * relies on the same ID set giving the same order.
	 */
	private void initGlobalGroupsView() {
		Log.d(TAG, "initGlobalGroupsView ");
		findViewById(R.id.linearLayoutGlobalGroupsParent).setVisibility(View.VISIBLE);
		HashMap<Integer, Boolean> groupsReadyToArm = getGroupsReadyToArm();
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout linearLayoutGlobalGroupsStatus = (LinearLayout) findViewById(R.id.linearLayoutGlobalGroupsStatus);
		LinearLayout linearLayoutGlobalGroupsButtons  = (LinearLayout) findViewById(R.id.linearLayoutGlobalGroupsButtons);
		for (final Map.Entry<Integer, Boolean> entry : groupsReadyToArm.entrySet()) {
			int groupId = entry.getKey();
			LinearLayout linearLayoutGroupStatus = (LinearLayout) inflater.inflate(R.layout.group_status, null);
			ImageView imageViewGroupStatus = (ImageView) linearLayoutGroupStatus.findViewById(R.id.groupStatusImage);
			// Green means at least one partition that contains this group can arm it.
			imageViewGroupStatus.setImageResource(entry.getValue() ? drawablesIdsForGreenGroupStatus[groupId] : drawablesIdsForRedGroupStatus[groupId]);
			linearLayoutGlobalGroupsStatus.addView(linearLayoutGroupStatus);
			
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;     
			linearLayoutGroupStatus.setLayoutParams( params);
		}
		
		for (final Map.Entry<Integer, Boolean> entry : groupsReadyToArm.entrySet()) {
			// Made final so the click listener captures this entry's group ID.
			final int groupId = entry.getKey();
			LinearLayout linearLayoutGroupButtons = (LinearLayout) inflater.inflate(R.layout.group_button, null);
			ImageView imageViewGroupButtons = (ImageView) linearLayoutGroupButtons.findViewById(R.id.groupButton);
			imageViewGroupButtons.setImageResource(entry.getValue() ? drawablesIdsForRedGroupButton[groupId] : drawablesIdsForGrayGroupButton[groupId]);
			// The button is enabled only when the merged value is true.
			imageViewGroupButtons.setEnabled(entry.getValue());
			linearLayoutGlobalGroupsButtons.addView(linearLayoutGroupButtons);
			
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;     
			linearLayoutGroupButtons.setLayoutParams(params);
			
			imageViewGroupButtons.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("PartitionActivity", "imageViewGroupButtons onClick");
					if (RGSystem.getInstance().getSystemStatus().ECReply.ArmNotAllowed) {
						showAlertDialog(getString(R.string.Error), getString(R.string.ThePanelDoesNotAllowRemoteArming));
						return;
					}
					// armGlobalGroup sends the arm command to every partition that contains this
					// group ID.
					armGlobalGroup(groupId);
				}
			});
		}
		Log.d(TAG, "linearLayoutGlobalGroupsStatus size: " + linearLayoutGlobalGroupsStatus.getChildCount());
	}
	
	/**
	 * Recolors the global group row in place from a freshly merged readiness map. Position i of
	 * the map iteration is paired with child i in both rows, so the set of group IDs must match
	 * the one used in initGlobalGroupsView.
	 */
	private void updateGlobalGroupsView() {
		Log.d(TAG, "updateGlobalGroupsView()");
		HashMap<Integer, Boolean> groupsReadyToArm = getGroupsReadyToArm();
		LinearLayout linearLayoutGlobalGroupsStatus = (LinearLayout) findViewById(R.id.linearLayoutGlobalGroupsStatus);
		Log.d(TAG, "linearLayoutGlobalGroupsStatus size: " + linearLayoutGlobalGroupsStatus.getChildCount());
		int i = 0;
		for (Map.Entry<Integer, Boolean> entry : groupsReadyToArm.entrySet()) {
			int groupId = entry.getKey();
			// Example: when the map iterates IDs 0, 2 and 3, child 1 of the row is recolored with
			// group 2's readiness.
			LinearLayout linearLayoutGroupStatus = (LinearLayout) linearLayoutGlobalGroupsStatus.getChildAt(i);
			ImageView imageViewGroupStatus = (ImageView) linearLayoutGroupStatus.findViewById(R.id.groupStatusImage);
			imageViewGroupStatus.setImageResource(entry.getValue() ? drawablesIdsForGreenGroupStatus[groupId] : drawablesIdsForRedGroupStatus[groupId]);
			i++;
		}

		LinearLayout linearLayoutGlobalGroupsButtons  = (LinearLayout) findViewById(R.id.linearLayoutGlobalGroupsButtons);
		i = 0;
		for (Map.Entry<Integer, Boolean> entry : groupsReadyToArm.entrySet()) {
			int groupId = entry.getKey();
			LinearLayout linearLayoutGroupButtons = (LinearLayout) linearLayoutGlobalGroupsButtons.getChildAt(i);
			ImageView imageViewGroupButtons = (ImageView) linearLayoutGroupButtons.findViewById(R.id.groupButton);
			imageViewGroupButtons.setImageResource(entry.getValue() ? drawablesIdsForRedGroupButton[groupId] : drawablesIdsForGrayGroupButton[groupId]);
			imageViewGroupButtons.setEnabled(entry.getValue());
			i++;
		}
	}
	
	/**
	 * Builds the CPPartArm payload for arming one group across partitions. Each partition that
	 * contains groupId gets a new entry with its ID and its alarm and ready states, ArmedState
	 * NotSet, and a single group set to Arm; partitions without the group are left out. Example:
	 * for groupId 1, with partition 1 holding groups 0 and 1, partition 2 holding group 1 and
	 * partition 3 holding none, the result has two entries, for partitions 1 and 2.
	 */
	protected ArrayList<PartStsOrCtrl> getPartitionArrayForGlobalGroupArm(int groupId) {
		ArrayList<PartStsOrCtrl> retValNewPartitionArray = new ArrayList<PartStsOrCtrl>();
		for (PartStsOrCtrl partition : RGSystem.getInstance().getPartitions()) {
			ArrayOfGroupStsOrCtrl groups = partition.Groups;
			if (groups != null && groups.size() > 0) {
				for (GroupStsOrCtrl group : groups) {
					if (group.ID == groupId) {
						PartStsOrCtrl newPartition = new PartStsOrCtrl();
						newPartition.ID = partition.ID;
						newPartition.AlarmState = partition.AlarmState;
						newPartition.ReadyState = partition.ReadyState;
						newPartition.Groups = new ArrayOfGroupStsOrCtrl();
						newPartition.ArmedState = new PartArmState();
						newPartition.ArmedState.code = PartArmStateCode.NotSet;
						GroupStsOrCtrl newGroup = new GroupStsOrCtrl();
						newGroup.ID = groupId;
						newGroup.State = new GroupState();
						newGroup.State.code = GroupStateCode.Arm;
						newPartition.Groups.add(newGroup);
						retValNewPartitionArray.add(newPartition);
						// Stops after the first match, so one partition yields at most one entry
						// even when its list repeats the ID.
						break;
					}
				}
			}
		}
		return retValNewPartitionArray;
	}
	
	/**
	 * Maps each group ID to whether any partition holding that group can arm it, combining results
	 * with a logical OR. Example: group 2 is Ready in a disarmed partition and also present in an
	 * away-armed one, giving true OR false, which is true, so the global button is enabled.
	 * Partitions with null or empty group lists add nothing.
	 */
	private HashMap<Integer, Boolean> getGroupsReadyToArm() {
		HashMap<Integer, Boolean> retValGroupsReadyToArm = new HashMap<Integer, Boolean>();
		for (PartStsOrCtrl partition : RGSystem.getInstance().getPartitions()) {
			if (partition.Groups != null && partition.Groups.size() > 0) {
				for (Object groupObj : partition.Groups) {
					// The group list is walked as plain objects, and any element that is not a
					// GroupStsOrCtrl is skipped.
					if (!(groupObj instanceof GroupStsOrCtrl)) {
						continue;
					}
					GroupStsOrCtrl group = (GroupStsOrCtrl) groupObj; 
					if (retValGroupsReadyToArm.containsKey(group.ID)) {
						retValGroupsReadyToArm.put(group.ID, retValGroupsReadyToArm.get(group.ID) || isGroupCanBeArmed(partition, group));
					}
					else {
						retValGroupsReadyToArm.put(group.ID, isGroupCanBeArmed(partition, group));
					}
				}
			}
		}
		return retValGroupsReadyToArm;
	}
	
	/**
	 * Returns false when the partition is away-armed, and otherwise true only for a Ready group.
	 * Unlike the single-partition status image, a NotReady partition does not turn the result
	 * green.
	 */
	private Boolean isGroupCanBeArmed(PartStsOrCtrl partition, GroupStsOrCtrl group) {
		Boolean retValIsGroupReadyToArm;
		if (partition.ArmedState.code == PartArmStateCode.AwayArm) {
			retValIsGroupReadyToArm = false;
		}
		else {
			retValIsGroupReadyToArm = (group.State.code == GroupStateCode.Ready);
		}
		return retValIsGroupReadyToArm;
	}
	
	private boolean isPartitionHaveGroups(PartStsOrCtrl partition) {
		ArrayOfGroupStsOrCtrl groups = partition.Groups;
		Log.d(TAG, "partition id: " + partition.ID + ", has groups: " + String.valueOf(groups != null && groups.size() > 0));
		// Null and empty group lists both count as having no groups.
		return (groups != null && groups.size() > 0);
	}
	
	/**
	 * Returns as soon as one partition has groups; an empty partition list gives false.
	 */
	private boolean isSomePartitionsHaveGroups() {
		boolean retValIsSomePartitionsHaveGroups = false;
		for (PartStsOrCtrl partition : RGSystem.getInstance().getPartitions()) {
			if (isPartitionHaveGroups(partition)) {
				retValIsSomePartitionsHaveGroups = true;
				break;
			}
		}
		return retValIsSomePartitionsHaveGroups;
	}
	
	/**
	 * First build of the banner, using the same reset, convert and apply steps that updateAllViews
	 * repeats on each refresh.
	 */
	private void initSystemStatusView() {
		initViewPartitionStatusAndButtons();
		ActiveView systemStatus = convertToSystemStatus();
		if (systemStatus == null) {
			Log.d(TAG, "systemStatus == null");
		}
		updateViewPartitionStatusAndButtons(systemStatus);
	}
	
	/**
	 * Rewrites each existing partition row from the partition at the same list index. Any
	 * exception is caught and printed; for example, if there are fewer partitions than rows,
	 * get(i) throws and the remaining rows keep their old content.
	 */
	private void updatePartitionsView() {
		try {
			LinearLayout linearPartitions = (LinearLayout) findViewById(R.id.linearLayoutPartitions);
			
			for (int i = 0; i <	linearPartitions.getChildCount(); i++) {
				LinearLayout linearLayoutPartitionItemView = (LinearLayout) linearPartitions.getChildAt(i);
				setPartitionItemView(linearLayoutPartitionItemView, RGSystem.getInstance().getPartitions().get(i));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inflates one row per partition in list order, which updatePartitionsView later relies on
	 * when it matches rows by index.
	 */
	private void initPartitionsView() {
		LinearLayout linearPartitions = (LinearLayout) findViewById(R.id.linearLayoutPartitions);
		LayoutInflater inflater = getLayoutInflater();
		List<PartStsOrCtrl> partitions = RGSystem.getInstance().getPartitions();
		for (final PartStsOrCtrl singlePartition : partitions) {
			LinearLayout linearLayoutPartitionItemView = (LinearLayout) inflater.inflate(R.layout.home_partition_item_view, null);
			setPartitionItemView(linearLayoutPartitionItemView, singlePartition);
			
			Button buttonOpenPartition = (Button) linearLayoutPartitionItemView.findViewById(R.id.partition_item_action_button);
			buttonOpenPartition.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HomeActivity.this, PartitionActivity.class);
					// Sends the partition's ID, not its position in the list.
					intent.putExtra(HomeActivity.PARTITION_NUMBER, singlePartition.ID);
					Log.d(TAG, HomeActivity.PARTITION_NUMBER + ": " + String.valueOf(singlePartition.ID));
					HomeActivity.this.startActivity(intent);
				}
			});
			linearPartitions.addView(linearLayoutPartitionItemView);
		}
	}
	
	/**
	 * Fills one partition row. During an audible or silent alarm the row gets a translucent red
	 * background and white text; otherwise it gets a transparent background and gray text. The
	 * icon comes from the arm state, the title from RGSystem by partition ID, and the status line
	 * from getStatusText.
	 */
	private void setPartitionItemView(LinearLayout linearLayoutPartitionItemView, PartStsOrCtrl partition) {
		TextView textViewTitle = (TextView) linearLayoutPartitionItemView.findViewById(R.id.partition_item_title);
		TextView textViewStatus = (TextView) linearLayoutPartitionItemView.findViewById(R.id.partition_item_status);
		ImageView imageViewStatus = (ImageView) linearLayoutPartitionItemView.findViewById(R.id.partition_item_status_image);
		View seperator = linearLayoutPartitionItemView.findViewById(R.id.separator);
		RelativeLayout backLayout = (RelativeLayout) linearLayoutPartitionItemView.findViewById(R.id.partition_back_layout);
		
		if (partition.AlarmState.code == PartAlarmStateCode.AudibleAlarm || partition.AlarmState.code == PartAlarmStateCode.SilentAlarm) {
			// The int is an ARGB color: alpha 0x8F, about 56% opacity, over full red.
			backLayout.setBackgroundColor(0x8FFF0000);
			textViewTitle.setTextColor(Color.WHITE);
			textViewStatus.setTextColor(Color.WHITE);
		}
		else {
			backLayout.setBackgroundColor(Color.TRANSPARENT);
			textViewTitle.setTextColor(Color.parseColor("#5B5B5B"));
			textViewStatus.setTextColor(Color.parseColor("#707070"));
		}
		
		seperator.setVisibility(View.VISIBLE);
		imageViewStatus.setImageResource(getStatusImage(partition.ArmedState.code));
		textViewTitle.setText(RGSystem.getInstance().getPartitionName(partition.ID));
		textViewStatus.setText(getStatusText(partition));
	}
	
	/**
	 * PartialArm maps to the yellow arm icon and AwayArm to the armed icon; Disarm and every other
	 * code map to the disarm icon.
	 */
	private int getStatusImage(PartArmStateCode code) {
		int imageId;
		switch (code) {
		case Disarm:
			imageId = R.drawable.disarm;
			break;
		case PartialArm:
			imageId = R.drawable.arm_yellow;
			break;
		case AwayArm:
			imageId = R.drawable.arm;
			break;
		default:
			imageId = R.drawable.disarm;
			break;
		}
		return imageId;
	}
	
	/**
	 * Picks the row text in order of precedence: an alarm state first, then away armed, then
	 * partial armed, then disarmed. Partial arm with any ready state other than NotReady appends
	 * the zone-off text to the partial-armed text, joined by a comma and space. A disarmed
	 * partition shows the disarmed text only when AwayReady and the not-ready text otherwise. Any
	 * other arm code leaves the text empty.
	 */
	private String getStatusText(PartStsOrCtrl partition) {
		String retValStatusText = "";
		if (partition.AlarmState.code == PartAlarmStateCode.AudibleAlarm || partition.AlarmState.code == PartAlarmStateCode.SilentAlarm) {
			retValStatusText = getString(R.string.SystemPanelAlarmStatusText);
		}
		else {
			if (partition.ArmedState.code == PartArmStateCode.AwayArm) {
				retValStatusText = getString(R.string.SystemPanelArmedStatusText);
			}
			else if (partition.ArmedState.code == PartArmStateCode.PartialArm && partition.ReadyState.code != PartReadyStateCode.NotReady){
				retValStatusText = String.format("%s, %s", getString(R.string.SystemPanelPartialArmButtonTextSystemPanelPartialArmedStatusText), getString(R.string.ZoneStatusOffText));				
			}
			else if (partition.ArmedState.code == PartArmStateCode.PartialArm){
				retValStatusText = getString(R.string.SystemPanelPartialArmButtonTextSystemPanelPartialArmedStatusText);				
			}
			else if (partition.ArmedState.code == PartArmStateCode.Disarm) {
				if (partition.ReadyState.code == PartReadyStateCode.AwayReady) {
					retValStatusText = getString(R.string.SystemPanelDisarmedStatusText);
				}
				else {
					retValStatusText = getString(R.string.SystemPanelNotReadyStatusText);					
				}
			}
		}
		return retValStatusText;
	}
	
	/**
	 * Converts the panel-wide status code into the banner state. UNKNOWN is shown as not ready,
	 * and a null code or any unlisted code gives NONE. NONE matches no case in
	 * updateViewPartitionStatusAndButtons, so all three buttons stay disabled after the reset. The
	 * method never returns null, because the result starts as NONE.
	 */
	private ActiveView convertToSystemStatus() {
		if (RGSystem.getInstance() == null) {
			Log.d(TAG, "RGSystem.getInstance() == null");
		}
		SystemStatusCode systemStatusCode = RGSystem.getInstance().getSystemStatusCode();
		if (systemStatusCode == null) {
			Log.d(TAG, "systemStatusCode == null");
		}else {
			Log.d(TAG, "systemStatusCode = " + systemStatusCode.toString());
		}
		ActiveView retValActiveView = ActiveView.NONE;
		if (systemStatusCode == SystemStatusCode.ALARM) {
			retValActiveView = ActiveView.ALARM;
		}
		else if (systemStatusCode == SystemStatusCode.ARMED) {
			retValActiveView = ActiveView.ARMED;
		}
		else if (systemStatusCode == SystemStatusCode.PARTIAL_ARMED) {
			retValActiveView = ActiveView.PARTIAL_ARMED;
		}
		else if (systemStatusCode == SystemStatusCode.NOT_READY || systemStatusCode == SystemStatusCode.UNKNOWN){
			retValActiveView =  ActiveView.DISARMED_NOTREADY;
		}
		else if (systemStatusCode == SystemStatusCode.DISARMED){
			retValActiveView =  ActiveView.DISARMED;
		}
		return retValActiveView;
	}
	
	/**
	 * Disables the disarm, arm and partial-arm buttons, turns their text gray, and hides the alarm
	 * location and time. The following update enables only what the new state allows.
	 */
	private void initViewPartitionStatusAndButtons() {		
		Button disarmButton = (Button) findViewById(R.id.home_disarm_btn);
		Button armButton = (Button) findViewById(R.id.home_arm_btn);
		Button partArmButton = (Button) findViewById(R.id.home_partial_arm_btn);
		
		disarmButton.setEnabled(false);
		disarmButton.setTextColor(Color.GRAY);
		armButton.setEnabled(false);
		armButton.setTextColor(Color.GRAY);
		partArmButton.setEnabled(false);
		partArmButton.setTextColor(Color.GRAY);
		TextView locationTextView = (TextView) findViewById(R.id.home_alarm_location);
		TextView hourTextView = (TextView) findViewById(R.id.home_alarm_hour);
		locationTextView.setVisibility(View.INVISIBLE);
		hourTextView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Applies one banner state. ARMED, PARTIAL_ARMED and ALARM enable only disarm; DISARMED
	 * enables arm and partial arm; DISARMED_NOTREADY enables none; NONE changes nothing. The
	 * background, title text and title color change per state.
	 */
	private void updateViewPartitionStatusAndButtons(ActiveView newActiveView) {
		Log.d(TAG, "updateViewPartitionStatusAndButtons, newActiveView: " + newActiveView.toString());
		RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.relativeLayoutPartitionStatus);
		// This activity-level lookup returns the first view with this id in the tree, and the
		// partition rows inflated by initPartitionsView carry the same id.
		TextView titleTextView = (TextView) findViewById(R.id.partition_item_title);
		Button disarmButton = (Button) findViewById(R.id.home_disarm_btn);
		Button armButton = (Button) findViewById(R.id.home_arm_btn);
		Button partArmButton = (Button) findViewById(R.id.home_partial_arm_btn);
		TextView locationTextView = (TextView) findViewById(R.id.home_alarm_location);
		TextView hourTextView = (TextView) findViewById(R.id.home_alarm_hour);

        Drawable background;
		
		switch (newActiveView) {
			case ARMED:
				background = getResources().getDrawable(R.drawable.ic_home_armed);
				relLayout.setBackgroundDrawable(background);
				titleTextView.setTextColor(Color.parseColor("#CF2929"));

				disarmButton.setEnabled(true);
				disarmButton.setTextColor(Color.parseColor("#176D0A"));
				
				titleTextView.setText(R.string.SystemPanelArmedStatusText);
				locationTextView.setVisibility(View.INVISIBLE);
				hourTextView.setVisibility(View.INVISIBLE);
				locationTextView.setText("");
				hourTextView.setText("");
				break;
			case PARTIAL_ARMED:
				background = getResources().getDrawable(R.drawable.ic_home_partial_armed);
				relLayout.setBackgroundDrawable(background);
				titleTextView.setTextColor(Color.parseColor("#DB7300"));

				disarmButton.setEnabled(true);
				disarmButton.setTextColor(Color.parseColor("#176D0A"));
				
				titleTextView.setText(R.string.SystemPanelPartialArmButtonTextSystemPanelPartialArmedStatusText);
				locationTextView.setText("");
				hourTextView.setText("");
				break;
			case DISARMED:
				background = getResources().getDrawable(R.drawable.ic_home_disarmed);
				relLayout.setBackgroundDrawable(background);
				titleTextView.setTextColor(Color.parseColor("#176D0A"));

				
				armButton.setEnabled(true);
				partArmButton.setEnabled(true);
				armButton.setTextColor(Color.parseColor("#CF2929"));
				partArmButton.setTextColor(Color.parseColor("#CD8319"));

				titleTextView.setText(R.string.SystemPanelDisarmedStatusText);
				// DISARMED uses GONE rather than INVISIBLE, so the location and time views also
				// give up their layout space.
				locationTextView.setVisibility(View.GONE);
				hourTextView.setVisibility(View.GONE);
				locationTextView.setText("");
				hourTextView.setText("");
				
				break;
			case DISARMED_NOTREADY: 
				background = getResources().getDrawable(R.drawable.ic_home_disarmed);
				relLayout.setBackgroundDrawable(background);
				titleTextView.setTextColor(Color.parseColor("#CF2929"));
				
				titleTextView.setText(R.string.SystemPanelNotReadyStatusText);
				locationTextView.setText("");
				hourTextView.setText("");
				break;
			case ALARM:
				Log.d(TAG, "case ALARM: ");
				background = getResources().getDrawable(R.drawable.ic_home_intruder_alarm);
				relLayout.setBackgroundDrawable(background);
				titleTextView.setTextColor(Color.parseColor("#ffffff"));
				
				disarmButton.setEnabled(true);
				disarmButton.setTextColor(Color.parseColor("#176D0A"));

				titleTextView.setText(R.string.SystemPanelAlarmStatusTextInsteadOfIntruderAlarm);
				locationTextView.setVisibility(View.VISIBLE);
				// The location line is filled from the last alarm event held by RGSystem, which
				// can be absent.
				TCPLogRecord lastAlarmEvent = RGSystem.getInstance().getLastAlarmEvent();
				
				if (lastAlarmEvent != null) {
					String locationName;
					// Source type 1 resolves the name through getZone with SourceID minus one; for
					// example, SourceID 5 reads zone index 4. Other source types use
					// GeneralFunction.getNonZoneLocalizedName.
					if (lastAlarmEvent.SourceType == 1) {
						locationName = RGSystem.getInstance().getZone(lastAlarmEvent.SourceID - 1).Name;
					}
					else {
						locationName = GeneralFunction.getNonZoneLocalizedName(lastAlarmEvent);
					}
					locationTextView.setText(locationName + ",");
					hourTextView.setVisibility(View.VISIBLE);
					// The pattern hh gives a zero-padded 12-hour clock with no AM or PM marker, so
					// an event at 14:05 shows as 02:05.
					CharSequence time = DateFormat.format("hh:mm", lastAlarmEvent.LogTime.getTime());
					hourTextView.setText(time);

				}
				else {
					locationTextView.setText("");
					hourTextView.setText("");
				}
				break;
		}
	}
   
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared before inflating, because this runs every time the menu is shown and
        // would otherwise add the items again.
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The logout item and the back key both lead to exitAppWithDialog.
        if (item.getItemId() == R.id.home_menu_setting)
            openSettingActivity();
        else if (item.getItemId() == R.id.home_menu_logout)
        	exitAppWithDialog();
        else if (item.getItemId() == R.id.home_menu_automation)
        	startActivity(new Intent(this, AutomationActivity.class));
        else if (item.getItemId() == R.id.home_menu_cameras)
        	startActivity(new Intent(this, CamerasActivity.class));
        // Returns true even for items that match no branch, which marks them as handled.
        return true;
    }
    
    private void openSettingActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }
    
    /**
     * Disarm handler; its single View parameter fits a layout onClick hook. It clears the guard
     * flag, stops if the panel forbids remote disarming, then either asks for the PIN or sends the
     * request directly. The flag stays cleared while the PIN dialog is open.
     */
    public void disarm(View v)
    {
    	Log.d(TAG, "disarm()");
    	if (isArmingDisarmingEnable) {
    		Log.d(TAG, "disarm() 2 ");
	    	isArmingDisarmingEnable = false;
	    	if (RGSystem.getInstance().getSystemStatus().ECReply.DisarmNotAllowed) {
	    		showAlertDialog(getString(R.string.Error), getString(R.string.ThePanelDoesNotAllowRemoteDisarming));
	    		isArmingDisarmingEnable = true;
	    		return;
	    	}
	    	if(RGSystem.getInstance().shouldEnterPinCode())
	    	{
	    		// A correct PIN starts the disarm request; cancelling restores the flag so the
	    		// buttons work again.
	    		PinCodeAlertDialog pinCodeAlertDialog = new PinCodeAlertDialog(this, new IPinCodeAuthorization() {
					@Override
					public void onPinCodeAuthorizationSuccess() {
						changePanelStatus(ActiveView.DISARMED);
					}
					
					@Override
					public void onPinCodeAuthorizationCanceled() {
						isArmingDisarmingEnable = true;
					}
				});
				pinCodeAlertDialog.create();
	    	}
	    	else
	    		changePanelStatus(ActiveView.DISARMED);
	    	Log.d(TAG, "after if shouldEnterPinCode()");
    	}
    }
    
    /**
     * Arm handler. Unlike disarm, it sends the request without asking for a PIN.
     */
    public void arm(View v)
    {
    	Log.d(TAG, "arm()");
    	if (isArmingDisarmingEnable) {
	    	isArmingDisarmingEnable = false;
	    	if (RGSystem.getInstance().getSystemStatus().ECReply.ArmNotAllowed) {
	    		showAlertDialog(getString(R.string.Error), getString(R.string.ThePanelDoesNotAllowRemoteArming));
	    		isArmingDisarmingEnable = true;
	    		return;
	    	}
	    	changePanelStatus(ActiveView.ARMED);
    	}
    }
    
    /**
     * Partial-arm handler, with the same guard and panel check as arm.
     */
    public void partialArm(View v) 
    {
		Log.d(TAG, "partialArm()");
		if (isArmingDisarmingEnable) {		
	    	isArmingDisarmingEnable = false;
	    	if (RGSystem.getInstance().getSystemStatus().ECReply.ArmNotAllowed) {
	    		showAlertDialog(getString(R.string.Error), getString(R.string.ThePanelDoesNotAllowRemoteArming));
	    		isArmingDisarmingEnable = true;
	    		return;
	    	}
	    	changePanelStatus(ActiveView.PARTIAL_ARMED);
		}
    } 
    
    /**
     * Opens CameraActivity in event-log mode for the last alarm's ViUID. It does nothing when
     * there is no last alarm event.
     */
    public void lastAlarmImages(View v) {
    	TCPLogRecord logRecord = RGSystem.getInstance().getLastAlarmEvent();
    	if (logRecord != null) {
    		Intent intent = new Intent(this, CameraActivity.class);
    		intent.putExtra("isEventLog", true);
    		CameraActivity.CameraScreenType cameraScreenType = CameraActivity.CameraScreenType.EVENT_LOG_TYPE;
    		intent.putExtra("cameraScreenType", cameraScreenType);
    		intent.putExtra("logRecordViUID", logRecord.ViUID);
    		startActivity(intent);
    	}
    }
  
    /**
     * Opens the detectors screen with PartitionIndex set to -1. If starting the activity throws, a
     * toast is shown instead.
     */
    public void detectors(View v)
    {
    	try
    	{
	    	Intent intent = new Intent(this, DetectorsActivity.class);
	    	intent.putExtra("PartitionIndex", -1);
	    	startActivity(intent);
    	}	
    	catch(Exception ex)
    	{
    		Toast.makeText(this, "Error occured, please try again", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * The alerts button is enabled only while the panel reports AC lost or battery low.
     */
    private void checkAlertsStatus() {
    	Button btnAlerts = (Button) findViewById(R.id.home_alerts_btn);
    	btnAlerts.setEnabled(isCPHasAlerts());
    }
    
    /**
     * A missing system status or missing ECReply counts as having no alerts, so the button is
     * disabled rather than throwing.
     */
    private boolean isCPHasAlerts() {
    	boolean retValIsCpHasAlerts = false;
    	if (RGSystem.getInstance().getSystemStatus() == null) {
    		Log.d(TAG, " DATA MISSING!! getSystemStatus() == null");
    	}
    	else if (RGSystem.getInstance().getSystemStatus().ECReply == null) {
    		Log.d(TAG, " DATA MISSING!! ECReply == null");
    	}
    	else if (RGSystem.getInstance().getSystemStatus().ECReply.AcLost || RGSystem.getInstance().getSystemStatus().ECReply.BatLow){
    		retValIsCpHasAlerts = true;
    	}
    	return retValIsCpHasAlerts;
    }
    
    /**
     * Banner states for the home screen. The three command values, ARMED, PARTIAL_ARMED and
     * DISARMED, are also used to say which arm command to send.
     */
    public enum ActiveView{ NONE, ARMED, PARTIAL_ARMED, DISARMED, DISARMED_NOTREADY, ALARM };
    
    /**
     * Shows the progress dialog, then sends a per-partition CPPartArm request when partitions
     * exist and a whole-system CPArm request otherwise. Only the request callbacks dismiss the
     * dialog.
     */
    private void changePanelStatus(ActiveView newActiveView) {
    	dialog = ProgressDialog.show(this, "", getString(R.string.DetectorsStatusScreenWaitAlertMessageNotificationContactScreenSaveWaitMessageSystemPanelSettingStatusMessageText));
    	if (isSystemSupportPartitions()) {
    		PartArmStateCode newPartitionStateCode = convertActiveViewToPartArmStateCode(newActiveView);
        	changeStatusOfPanelWithPartitions(newPartitionStateCode);
    	}
    	else {
    		TSysStatusCode newSysStatusCode = convertActiveViewToSysStatusCode(newActiveView);
    		changeStatusOfPanelWithOutPartitions(newSysStatusCode);
    	}
    }
    
    /**
     * Example: PARTIAL_ARMED gives PartialArm. NONE, DISARMED_NOTREADY and ALARM have no case and
     * give NotSet.
     */
    private PartArmStateCode convertActiveViewToPartArmStateCode(ActiveView newActiveView) {
    	PartArmStateCode retValStateCode = PartArmStateCode.NotSet;
    	switch (newActiveView) {
		case ARMED:
			retValStateCode = PartArmStateCode.AwayArm;
			break;
		case PARTIAL_ARMED:
			retValStateCode = PartArmStateCode.PartialArm;
			break;
		case DISARMED:
			retValStateCode = PartArmStateCode.Disarm;
			break;
		}
		return retValStateCode;
	}
    
    /**
     * Example: ARMED gives FullArm. Values without a case give Undefined.
     */
    private TSysStatusCode convertActiveViewToSysStatusCode(ActiveView newActiveView) {
    	TSysStatusCode retValSysStatusCode = TSysStatusCode.Undefined;
    	switch (newActiveView) {
		case ARMED:
			retValSysStatusCode = TSysStatusCode.FullArm;
			break;
		case PARTIAL_ARMED:
			retValSysStatusCode = TSysStatusCode.PartArm;
			break;
		case DISARMED:
			retValSysStatusCode = TSysStatusCode.Disarmed;
			break;
		}
		return retValSysStatusCode;
	}
    
	/**
	 * Sends a whole-system arm-state change with the user's stored credentials, the server URL and
	 * the stored PIN. On success the reply's Rep goes to RGSystem. A non-zero TASErrorCode shows
	 * its name in an error dialog, an unexpected response type shows a generic error, and a
	 * transport failure shows its message.
	 */
	private void changeStatusOfPanelWithOutPartitions(TSysStatusCode newSysStatusCode) {
		Log.d("yyy", "changeStatusOfPanelWithOutPartitions, newSysStatusCode: " + newSysStatusCode.toString());
		TSysStatus newSysStatus = new TSysStatus();
		newSysStatus.code = newSysStatusCode;
		
		WURequestClient wuRequestClient = new WURequestClient(RGUser.getInstance().getUserName(),
                RGUser.getInstance().getPassword(), RGSystem.getInstance().getElasURL());

        // The failure callback restores the guard flag inside the UI runnable, while the done
        // callback restores it directly on the thread that delivers the response.
        wuRequestClient.CPArm(RGSystem.getInstance().getPinCode(), newSysStatus, new WURequestClientListener() {
        	
        	@Override
          public void onRequestFaild(final String errorMessage) {
                ((HomeActivity)context).runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                	  isArmingDisarmingEnable = true;
                      if (!((HomeActivity)context).isFinishing()) {
						showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), errorMessage);
                  	  	dialog.dismiss();
					  }
                  }
                });
          }

          @Override
          public void onRequestDone(final Object response) {
				isArmingDisarmingEnable = true;
					if (response instanceof CPArmResponse) {
						final TASErrorCode tasErrorCode = ((CPArmResponse) response).CPArmResult.code;
						if (tasErrorCode == TASErrorCode.ASNoError) {
							((HomeActivity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// When the activity is finishing, dismissal is left to
									// onDestroy, but the new state is still passed to RGSystem.
									if (!((HomeActivity) context).isFinishing()) {
										dialog.dismiss();
									}
									RGSystem.getInstance().setSystemStateAfterSetRequests(((CPArmResponse) response).Rep);
								}
							});
						} else {
							((HomeActivity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!((HomeActivity) context).isFinishing()) {
										showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), tasErrorCode.toString());
										dialog.dismiss();
									}
								}
							});
						}
					} else {
						(HomeActivity.this).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!((HomeActivity) context).isFinishing()) {
									showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), getString(R.string.OccuredErrorMsg));
									dialog.dismiss();
								}
							}
						});
					}
				}
			});
	}
    
    /**
     * Builds one entry per known partition that copies its ID and its alarm and ready codes, and
     * sets every entry's arm state to the requested code. Example: with two disarmed partitions
     * and ARMED requested, both entries carry AwayArm. The outcome handling matches
     * changeStatusOfPanelWithOutPartitions.
     */
    private void changeStatusOfPanelWithPartitions(PartArmStateCode newPartArmStateCode) {
    	Log.d("yyy", "changeStatusOfPanelWithPartitions, newPartArmStateCode: " + newPartArmStateCode.toString());
    	ArrayOfPartStsOrCtrl arrayOfPartStsOrCtrl = new ArrayOfPartStsOrCtrl();
    	for (PartStsOrCtrl oldPartition : RGSystem.getInstance().getPartitions()) {
    		PartStsOrCtrl newPartition = new PartStsOrCtrl();
			newPartition.AlarmState = new PartAlarmState();
			newPartition.AlarmState.code = oldPartition.AlarmState.code;
			newPartition.ArmedState = new PartArmState();
			newPartition.ArmedState.code = newPartArmStateCode;
			// Groups stay null so the request carries partition arm states only.
			newPartition.Groups = null;
			newPartition.ID = oldPartition.ID;
			newPartition.ReadyState = new PartReadyState();
			newPartition.ReadyState.code = oldPartition.ReadyState.code;
			
			arrayOfPartStsOrCtrl.add(newPartition);
    	}
    		
      WURequestClient wuRequestClient = new WURequestClient(RGUser.getInstance().getUserName(),
              RGUser.getInstance().getPassword(), RGSystem.getInstance().getElasURL());

        wuRequestClient.CPPartArm(RGSystem.getInstance().getPinCode(), arrayOfPartStsOrCtrl, new WURequestClientListener() {
          @Override
          public void onRequestFaild(final String errorMessage) {
              ((HomeActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
              	  isArmingDisarmingEnable = true;
                    if (!((HomeActivity)context).isFinishing()) {
						showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), errorMessage);
                	  	dialog.dismiss();
					}
              	  
                }
              });
          }

          @Override
          public void onRequestDone(final Object response) {
        	  Log.d("yyy", "changeStatusOfPanelWithPartitions, CPArm: onRequestDone, line 1393");
    			  // The flag is restored before the response type is checked, so every reply,
    			  // including errors, re-enables the buttons.
    			  isArmingDisarmingEnable = true;
    			  if (response instanceof CPPartArmResponse){
    				  final TASErrorCode tasErrorCode = ((CPPartArmResponse)response).CPPartArmResult.code;
					  if (tasErrorCode == TASErrorCode.ASNoError) {
						  (HomeActivity.this).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!((HomeActivity)context).isFinishing()) {
										dialog.dismiss();
									}
									RGSystem.getInstance().setSystemStateAfterSetRequests(((CPPartArmResponse)response).Rep);
								}
						  });
					  }
					  else {
						  (HomeActivity.this).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!((HomeActivity)context).isFinishing()) {
										showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), tasErrorCode.toString());
										dialog.dismiss();
									}
								}
						  });
					  }
				  }
				  else {
					  (HomeActivity.this).runOnUiThread(new Runnable() {
						  @Override
						  public void run() {
							  if (!((HomeActivity)context).isFinishing()) {
								  showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), getString(R.string.OccuredErrorMsg));
								  dialog.dismiss();
							  }
						  }
					  });
				  }
          }
        });		
	}
    
    /**
     * Arms one group of the first partition using the payload built by
     * PartitionActivity.armGroupRequest. This path neither checks nor changes
     * isArmingDisarmingEnable, and its outcome handling matches the panel requests.
     */
    private void armGroupForSinglePartition(final int groupId) {
    	dialog = ProgressDialog.show(this, "", getString(R.string.DetectorsStatusScreenWaitAlertMessageNotificationContactScreenSaveWaitMessageSystemPanelSettingStatusMessageText));
    	PartStsOrCtrl currentPartition = RGSystem.getInstance().getPartitions().get(0);
    	ArrayOfPartStsOrCtrl arrayOfPartStsOrCtrl = PartitionActivity.armGroupRequest(currentPartition, groupId);
    	
    	WURequestClient wuRequestClient = new WURequestClient(RGUser.getInstance().getUserName(),
                RGUser.getInstance().getPassword(), RGSystem.getInstance().getElasURL());

          wuRequestClient.CPPartArm(RGSystem.getInstance().getPinCode(), arrayOfPartStsOrCtrl, new WURequestClientListener() {
            @Override
            public void onRequestFaild(final String errorMessage) {
                Log.d("HomeguardActivity", "changeToArm: onRequestFaild, error: " + errorMessage);
                ((HomeActivity)context).runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      if (!((HomeActivity)context).isFinishing()) {
						  showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), errorMessage);
                    	  dialog.dismiss();
					  }
                  }
                });
            }

            @Override
            public void onRequestDone(final Object response) {
             	 if (response instanceof CPPartArmResponse){
    				  final TASErrorCode tasErrorCode = ((CPPartArmResponse)response).CPPartArmResult.code;
    				  if (tasErrorCode == TASErrorCode.ASNoError) {
    					  (HomeActivity.this).runOnUiThread(new Runnable() {
    							@Override
    			          public void run() {
									if (!((HomeActivity)context).isFinishing()) {
										dialog.dismiss();
									}
    								RGSystem.getInstance().setSystemStateAfterSetRequests(((CPPartArmResponse)response).Rep);
    			          }
    					  });
    				  }
    				  else {
    					  (HomeActivity.this).runOnUiThread(new Runnable() {
    							@Override
    			          public void run() {
									if (!((HomeActivity)context).isFinishing()) {
										showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), tasErrorCode.toString());
										dialog.dismiss();
									}
    			          } 
    					  });
    				  }
    			  }
    			  else {
    				  (HomeActivity.this).runOnUiThread(new Runnable() {
    					  @Override
    					  public void run() {
    						  if (!((HomeActivity)context).isFinishing()) {
								  showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), getString(R.string.OccuredErrorMsg));
    				  			  dialog.dismiss();
							  }
    					  }
    				  });
    			  }
            }
          });
	}
    
    /**
     * Arms one group ID in every partition that holds it. When no partition has the group, the
     * payload is empty and is still sent. Like the single-partition group path, it leaves
     * isArmingDisarmingEnable alone.
     */
    private void armGlobalGroup(final int groupId) {
    	dialog = ProgressDialog.show(this, "", getString(R.string.DetectorsStatusScreenWaitAlertMessageNotificationContactScreenSaveWaitMessageSystemPanelSettingStatusMessageText));
    	ArrayList<PartStsOrCtrl> newPartitionArray = getPartitionArrayForGlobalGroupArm(groupId);
    	ArrayOfPartStsOrCtrl arrayOfPartStsOrCtrl = new ArrayOfPartStsOrCtrl();
    	// CPPartArm takes an ArrayOfPartStsOrCtrl, so the ArrayList entries are copied into one.
    	for (PartStsOrCtrl partStsOrCtrl : newPartitionArray) {
    		arrayOfPartStsOrCtrl.add(partStsOrCtrl);
    	}
    	    	
    	WURequestClient wuRequestClient = new WURequestClient(RGUser.getInstance().getUserName(),
                RGUser.getInstance().getPassword(), RGSystem.getInstance().getElasURL());

          wuRequestClient.CPPartArm(RGSystem.getInstance().getPinCode(), arrayOfPartStsOrCtrl, new WURequestClientListener() {
            @Override
            public void onRequestFaild(final String errorMessage) {
                ((HomeActivity)context).runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                	  if (!((HomeActivity)context).isFinishing()) {
						  showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), errorMessage);
                    	  dialog.dismiss();
					  }
                  }
                });
            }

            @Override
            public void onRequestDone(final Object response) {
              	 if (response instanceof CPPartArmResponse){
        				  final TASErrorCode tasErrorCode = ((CPPartArmResponse)response).CPPartArmResult.code;
        				  if (tasErrorCode == TASErrorCode.ASNoError) {
        					  (HomeActivity.this).runOnUiThread(new Runnable() {
        							@Override
        			          public void run() {
										if (!((HomeActivity)context).isFinishing()) {
											dialog.dismiss();
										}
        								RGSystem.getInstance().setSystemStateAfterSetRequests(((CPPartArmResponse)response).Rep);
        			          }
        					  });
        				  }
        				  else {
        					  (HomeActivity.this).runOnUiThread(new Runnable() {
        							@Override
        			          public void run() {
										if (!((HomeActivity)context).isFinishing()) {
											showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), tasErrorCode.toString());
        			          
											dialog.dismiss();
        								}
        			          } 
        					  });
        				  }
        			  }
        			  else {
        				  (HomeActivity.this).runOnUiThread(new Runnable() {
        					  @Override
        					  public void run() {
									if (!((HomeActivity)context).isFinishing()) {
										showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), getString(R.string.OccuredErrorMsg));
        				  			  dialog.dismiss();
									}
        					  }
        				  });
        			  }
            }
          });  	
	}

    /**
     * Builds the alert text only when the panel reports an alert. Example: with AC lost and
     * battery low, the message is the AC-loss line, the low-battery line, a blank line, then the
     * general info text. The dialog cannot be cancelled by back or outside taps, and its positive
     * button just closes it.
     */
    public void OnAlertsButtonClick(View v) {
		Log.d("noa", "OnAlertsButtonClick1");
    	if (isCPHasAlerts()) {
    		String message = "";
        	Log.d("noa", "OnAlertsButtonClick2");
    		if (RGSystem.getInstance().getSystemStatus().ECReply.AcLost) {
    			message = message + getString(R.string.SystemAlertsACLossMessage) + "\n";
    		}
    		if (RGSystem.getInstance().getSystemStatus().ECReply.BatLow) {
    			message = message + getString(R.string.SystemAlertsLowBattery) + "\n";
    		}
    		message = message + "\n";
    		message = message + getString(R.string.SystemAlertsGeneralInfo);
    	    AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
    	    alt_bld.setTitle(  R.string.AlertsTitleMainScreenAlertsButton);
    	    alt_bld.setMessage(message).setCancelable(false);
    	    alt_bld.setPositiveButton(R.string.AlertDismissCommandGeneralAlertDismissCommandLogoutAlertConfirmCommandNotificationContactScreenDeleteAlertConfirmCommand, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int id) {
    	        }  
    	    });
    	    AlertDialog alert = alt_bld.create();
    	    alert.show();
    	}
	}
    
    /**
     * Back goes through the same exit dialog as the logout menu item instead of simply finishing.
     */
    @Override
	public void onBackPressed() {
		exitAppWithDialog();
	}
}
