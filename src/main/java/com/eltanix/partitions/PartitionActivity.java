/*
 * Each start builds a new PartitionsViewModel. The selection comes from the intent extra or from
 * the previous screen's view model, and the screen finishes at once when nothing is selected.
 * initPartitionsView builds the layout's rows once: one for the selected partition and one per
 * partition. updateViews rebinds them on resume and on every system status broadcast. A group
 * click arms that group through a request built by armGroupRequest, unless the panel forbids
 * remote arming. A successful reply goes to RGSystem, whose broadcast redraws the screen.
 */
package com.eltanix.partitions;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.eltanix.HomeguardActivity;
import com.eltanix.R;
import com.eltanix.wurequest.client.ArrayOfGroupStsOrCtrl;
import com.eltanix.wurequest.client.ArrayOfPartStsOrCtrl;
import com.eltanix.wurequest.client.CPPartArmResponse;
import com.eltanix.wurequest.client.GroupState;
import com.eltanix.wurequest.client.GroupState.GroupStateCode;
import com.eltanix.wurequest.client.GroupStsOrCtrl;
import com.eltanix.wurequest.client.PartAlarmState;
import com.eltanix.wurequest.client.PartArmState;
import com.eltanix.wurequest.client.PartArmState.PartArmStateCode;
import com.eltanix.wurequest.client.PartReadyState;
import com.eltanix.wurequest.client.PartStsOrCtrl;
import com.eltanix.wurequest.client.TASError.TASErrorCode;
import com.eltanix.wurequest.client.WURequestClient;
import com.eltanix.wurequest.client.WURequestClientListener;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.module.RGUser;

import java.util.List;

/**
 * One partition: the partitions' rows, the selected partition and its groups. Started from Home
 * with the partition ID in "partitionNum", or by PartitionViewModel.showPartitions with no extra,
 * after it set the selection on the PartitionsViewModel held here.
 */
public class PartitionActivity extends HomeguardActivity implements OnGroupClickListener {
	private static final String TAG = "PartitionActivity";
	/**
	 * Intent extra key for the ID of the partition to select.
	 */
	private static final String PARTITION_NUMBER = "partitionNum";
	/**
	 * The view model the rows of the shown screen belong to, so showPartitions selects on the one
	 * the next screen reads. Each screen builds a new one bound to itself, keeping the selection.
	 */
	private static PartitionsViewModel partitionsViewModel;
	/**
	 * Built once per screen and reused by every updateViews call.
	 */
	private GroupsAdapter groupsAdapter;
	private BroadcastReceiver broadcastReceiverSystemStatusChanged;
	/**
	 * Lets onPause unregister and stop the refresh only after onResume started them.
	 */
	private boolean isRegistedToBroadcastReceiver = false;
	/**
	 * Progress dialog of the last arm request; onDestroy dismisses it if it is still showing.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkIfDataDoesNotExistAndGoBackToLastActivity()) {
			return;
		}
		PartitionsViewModel viewModel = new PartitionsViewModel();
		viewModel.init(this);
		// The extra wins over the earlier screen's selection. For example, Home passing 2 selects
		// partition 2 even if the last screen showed 1. With neither, the view model's own default
		// stands.
		if (getIntent().hasExtra(PARTITION_NUMBER)) {
			viewModel.setSelectedPartitionId(getIntent().getIntExtra(PARTITION_NUMBER, 0));
		}
		else if (partitionsViewModel != null) {
			viewModel.setSelectedPartitionId(partitionsViewModel.getSelectedPartitionId());
		}
		// Replaced only after the old one's selection has been copied.
		partitionsViewModel = viewModel;
		partitionsViewModel.update();
		if (partitionsViewModel.getSelected() == null) {
			// With no selected partition the screen closes before setting a layout. The receiver
			// stays null, so onResume does nothing.
			finish();
			return;
		}
		setContentView(R.layout.partitions);
		groupsAdapter = new GroupsAdapter(this, this);
		initPartitionsView();
		broadcastReceiverSystemStatusChanged = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!PartitionActivity.this.isFinishing()) {
					updateViews();
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (broadcastReceiverSystemStatusChanged == null) {
			return;
		}
		RGSystem.getInstance().startAutoStatusRefresh();
		// False here, unlike the detectors screen, which asks for the panel's own status.
		RGSystem.getInstance().setShouldGetStatusFromPanel(false);
		registerReceiver(broadcastReceiverSystemStatusChanged, new IntentFilter(RGSystem.SYSTEM_STATUS_CHANGED_BROADCAST));
		isRegistedToBroadcastReceiver = true;
		// Draws at once, since broadcasts sent while paused were missed.
		updateViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isRegistedToBroadcastReceiver) {
			unregisterReceiver(broadcastReceiverSystemStatusChanged);
			isRegistedToBroadcastReceiver = false;
			// Stopped only when registered, pairing with the start in onResume.
			RGSystem.getInstance().stopAutoStatusRefresh();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * showPartitions starts this screen again from this one; the new screen takes this one's place,
	 * so back returns to Home.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		ComponentName component = intent.getComponent();
		// Only explicit intents for this class finish the screen. An intent with no component
		// never does, and other screens leave this one in the back stack.
		if (component != null && component.getClassName().equals(PartitionActivity.class.getName())) {
			finish();
		}
	}

	private void initPartitionsView() {
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup selectedRow = (ViewGroup) findViewById(R.id.relativeLayoutPartitionRow);
		// The selected partition's row is child 0 of its own container, where updateViews looks
		// for it.
		View selectedItemView = inflater.inflate(R.layout.home_partition_item_view, selectedRow, false);
		// The wrapper is kept as the tag so updateViews can rebind a row without looking up its
		// views again.
		selectedItemView.setTag(new PartitionItemWrapper(selectedItemView));
		selectedItemView.findViewById(R.id.partition_item_action_button).setVisibility(View.GONE);
		selectedRow.addView(selectedItemView);

		LinearLayout linearPartitions = (LinearLayout) findViewById(R.id.linearLayoutPartitions);
		// Rows are added in list order, and updateViews relies on child i matching
		// partitions.get(i).
		for (PartitionViewModel partition : partitionsViewModel.getPartitions()) {
			View itemView = inflater.inflate(R.layout.home_partition_item_view, linearPartitions, false);
			itemView.setTag(new PartitionItemWrapper(itemView));
			// The shown partition's row has no button: only the others can be opened from here.
			if (partition == partitionsViewModel.getSelected()) {
				itemView.findViewById(R.id.partition_item_action_button).setVisibility(View.GONE);
			}
			linearPartitions.addView(itemView);
		}
	}

	/**
	 * Reads the latest states into the view models and rebinds the rows, the selected partition
	 * and its groups.
	 */
	private void updateViews() {
		// Reads the latest states from RGSystem before any row is rebound.
		partitionsViewModel.update();
		PartitionViewModel selected = partitionsViewModel.getSelected();

		View selectedItemView = ((ViewGroup) findViewById(R.id.relativeLayoutPartitionRow)).getChildAt(0);
		((PartitionItemWrapper) selectedItemView.getTag()).populateFrom(selected);

		LinearLayout linearPartitions = (LinearLayout) findViewById(R.id.linearLayoutPartitions);
		List<PartitionViewModel> partitions = partitionsViewModel.getPartitions();
		for (int i = 0; i < partitions.size(); i++) {
			((PartitionItemWrapper) linearPartitions.getChildAt(i).getTag()).populateFrom(partitions.get(i));
		}

		List<GroupViewModel> groups = selected.getGroups();
		View groupsParent = findViewById(R.id.linearLayoutGroupsParent);
		// A partition with no groups hides the whole group section, and the adapter is not called.
		groupsParent.setVisibility(groups.size() > 0 ? View.VISIBLE : View.GONE);
		if (groups.size() > 0) {
			groupsAdapter.updateView(groupsParent, groups);
		}
	}

	@Override
	public void onClick(int groupId) {
		// Checked before any request is sent, against the latest reply RGSystem holds.
		if (RGSystem.getInstance().getSystemStatus().ECReply.ArmNotAllowed) {
			showAlertDialog(getString(R.string.Error), getString(R.string.ThePanelDoesNotAllowRemoteArming));
			return;
		}
		// Arms the group within the partition currently shown.
		armGroup(partitionsViewModel.getSelected().getId(), groupId);
	}

	/**
	 * The CPPartArm request that sends the partition with ArmedState NotSet and one group set to
	 * Arm, so only that group is asked to arm. Home's group buttons send it too.
	 */
	public static ArrayOfPartStsOrCtrl armGroupRequest(PartStsOrCtrl currentPartition, int groupId) {
		ArrayOfPartStsOrCtrl arrayOfPartStsOrCtrl = new ArrayOfPartStsOrCtrl();
		PartStsOrCtrl newPartition = new PartStsOrCtrl();
		// Only the ID and the alarm and ready codes are copied from the current partition. Its
		// other groups are left out of the request.
		newPartition.ID = currentPartition.ID;
		newPartition.ArmedState = new PartArmState();
		newPartition.ArmedState.code = PartArmStateCode.NotSet;
		newPartition.AlarmState = new PartAlarmState();
		newPartition.AlarmState.code = currentPartition.AlarmState.code;
		newPartition.ReadyState = new PartReadyState();
		newPartition.ReadyState.code = currentPartition.ReadyState.code;
		newPartition.Groups = new ArrayOfGroupStsOrCtrl();
		GroupStsOrCtrl group = new GroupStsOrCtrl();
		group.ID = groupId;
		group.State = new GroupState();
		group.State.code = GroupStateCode.Arm;
		newPartition.Groups.add(group);
		// Example: partition 1 and group 2 give a one-entry array holding partition 1 with a
		// single group, ID 2, set to Arm.
		arrayOfPartStsOrCtrl.add(newPartition);
		return arrayOfPartStsOrCtrl;
	}

	private void armGroup(int partitionId, int groupId) {
		PartStsOrCtrl currentPartition = RGSystem.getInstance().getPartition(partitionId);
		// An unknown partition sends nothing and shows no dialog.
		if (currentPartition == null) {
			return;
		}
		dialog = ProgressDialog.show(this, "", getString(R.string.DetectorsStatusScreenWaitAlertMessageNotificationContactScreenSaveWaitMessageSystemPanelSettingStatusMessageText));
		ArrayOfPartStsOrCtrl arrayOfPartStsOrCtrl = armGroupRequest(currentPartition, groupId);

		// A new client per request, built from RGUser's stored credentials and RGSystem's ELAS
		// URL.
		WURequestClient wuRequestClient = new WURequestClient(RGUser.getInstance().getUserName(),
				RGUser.getInstance().getPassword(), RGSystem.getInstance().getElasURL());

		// The listener runs off the main thread, so both outcomes move to it with runOnUiThread.
		wuRequestClient.CPPartArm(RGSystem.getInstance().getPinCode(), arrayOfPartStsOrCtrl, new WURequestClientListener() {
			@Override
			public void onRequestFaild(final String errorMessage) {
				Log.d(TAG, "armGroup: onRequestFaild, error: " + errorMessage);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Once the screen is finishing, neither the dialog nor the alert is
						// touched.
						if (!isFinishing()) {
							dialog.dismiss();
							showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), errorMessage);
						}
					}
				});
			}

			@Override
			public void onRequestDone(final Object response) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Success needs both a CPPartArmResponse and an ASNoError result; anything
						// else takes the error branch.
						if (response instanceof CPPartArmResponse && ((CPPartArmResponse) response).CPPartArmResult.code == TASErrorCode.ASNoError) {
							// The status broadcast sent from here updates the screen.
							RGSystem.getInstance().setSystemStateAfterSetRequests(((CPPartArmResponse) response).Rep);
							if (!isFinishing()) {
								dialog.dismiss();
							}
						}
						else if (!isFinishing()) {
							dialog.dismiss();
							// The message is the result code's name when a CPPartArmResponse came
							// back, and the general error text otherwise.
							showAlertDialog(getString(R.string.ConnectionErrorAlertTitle), response instanceof CPPartArmResponse
									? ((CPPartArmResponse) response).CPPartArmResult.code.toString() : getString(R.string.OccuredErrorMsg));
						}
					}
				});
			}
		});
	}
}
