/*
 * Shows the home-automation devices held by RGSystem as list rows and sends a status change to the
 * server when the user acts on one. getView builds each row as either a toggle (PGMToggle devices)
 * or an on button, storing the row's position as that control's tag. The listener then calls
 * setAutomationStatus, which reads the tag back to pick the device. The isPerformingAction flag
 * lets one request run at a time and is cleared by every outcome of that request, after which the
 * list is redrawn from the device list.
 */
package com.eltanix.automation;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.eltanix.R;
import com.eltanix.wurequest.client.ArrayOfTHADevice;
import com.eltanix.wurequest.client.CPSetHADeviceStatusResponse;
import com.eltanix.wurequest.client.HADevType;
import com.eltanix.wurequest.client.TASError;
import com.eltanix.wurequest.client.TBool;
import com.eltanix.wurequest.client.THADevice;
import com.eltanix.wurequest.client.WURequestClient;
import com.eltanix.wurequest.client.WURequestClientListener;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.module.RGUser;

import java.util.ArrayList;

public class AutomationListAdapter extends BaseAdapter {

	/**
	 * Starts as the list RGSystem returns; after a successful request it is replaced by the list
	 * RGSystem then returns.
	 */
	private ArrayList<THADevice> automations;
	private AutomationActivity mContext;
	private LayoutInflater inflater;
	/**
	 * Self-reference so the anonymous listeners and runnables can call notifyDataSetChanged on
	 * this adapter.
	 */
	private AutomationListAdapter adapter;
	/**
	 * Set when a listener starts a request and cleared by whichever callback ends it, always
	 * inside runOnUiThread; while it is set, further taps send nothing.
	 */
	private boolean isPerformingAction;

	public AutomationListAdapter(AutomationActivity context) {
		mContext = context;
		automations = RGSystem.getInstance().getDevices();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adapter = this;
		isPerformingAction = false;


	}

	@Override
	public int getCount() {
		return automations.size();
	}

	@Override
	public Object getItem(int posision) {
		return automations.get(posision);
	}

	@Override
	public long getItemId(int posision) {
		return posision;
	}

	@Override
	public View getView(final int posision, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is not used, so no listener or tag
		// from another position carries over.
		View row = inflater.inflate(R.layout.automation_row2, null);
		
		TextView textViewAutomationName = (TextView) row
				.findViewById(R.id.automation_name);
		ToggleButton toggleButtonAutomation = (ToggleButton) row
				.findViewById(R.id.toggleButtonAutomation);

		Button buttonOn = (Button) row.findViewById(R.id.automation_on_btn);
		
		textViewAutomationName.setText(automations.get(posision).Name);


		if (automations.get(posision).DeviceType.code == HADevType.HADevTypeCode.PGMToggle) {
			buttonOn.setVisibility(View.GONE);
			toggleButtonAutomation.setVisibility(View.VISIBLE);

			boolean isToggleButtonOn = false;
			// Only TBool True counts as on; any other LastCmd code leaves the toggle unchecked.
			if (automations.get(posision).LastCmd.code == TBool.TBoolCode.True) {
				isToggleButtonOn = true;
			}

			// The checked state is set before the listener is attached, so showing the device's
			// current state does not itself send a request.
			toggleButtonAutomation.setChecked(isToggleButtonOn);
			// setAutomationStatus parses this position tag to find the device.
			toggleButtonAutomation.setTag(posision);
			toggleButtonAutomation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Log.d("onCheckedChanged: ", "onCheckedChanged,isChecked: "+String.valueOf(isChecked)+ " , posisionnnn: "+String.valueOf(posision));
					
					// While a request is running no request is sent for the toggle, and the list is
					// redrawn so that it shows the device's state again.
					if (!isPerformingAction) {
						isPerformingAction = true;
						Log.d("onCheckedChanged: ", "in if, posision: "+String.valueOf(posision));
						setAutomationStatus(buttonView, isChecked);
					} else {
						adapter.notifyDataSetChanged();
					}

				}
			});

		} else {

			toggleButtonAutomation.setVisibility(View.GONE);
			buttonOn.setVisibility(View.VISIBLE);
			// A non-toggle device has no off action, so each tap sends LastCmd True. A tap during
			// a running request is dropped without a redraw.
			buttonOn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d("onCheckedChanged: ", "onClick, posisionnnn: "+String.valueOf(posision));
					if (!isPerformingAction) {
						isPerformingAction = true;
						Log.d("onCheckedChanged: ", "in if, posision: "+String.valueOf(posision));
						setAutomationStatus(view, true);
					}
				}
			});

			buttonOn.setTag(posision);
		}


		return row;
	}

	/**
	 * Expects the view's tag to hold the row position set in getView. It sends a one-element array
	 * with a new THADevice that copies only ID and DeviceType from the listed device and carries
	 * the requested state in LastCmd. For example, unchecking the toggle of a device whose LastCmd
	 * is True sends that device's ID with LastCmd False. The progress dialog shown here is
	 * dismissed by each callback unless the activity is finishing.
	 */
	protected void setAutomationStatus(View view, final boolean isChecked) {
		Log.d("AutomationListAdapter", "***************************");
		mContext.showProgressDialog();

		int selectedAutomationIndex = Integer.parseInt(view.getTag()
				.toString());

		ArrayOfTHADevice arrayOfTHADevice = new ArrayOfTHADevice();

		THADevice currentDevice = automations
				.get(selectedAutomationIndex);
		THADevice tHADevice = new THADevice();

		tHADevice.ID = currentDevice.ID;
		tHADevice.DeviceType = currentDevice.DeviceType;
		tHADevice.LastCmd = new TBool();
		tHADevice.LastCmd.code = isChecked ? TBool.TBoolCode.True : TBool.TBoolCode.False;

		arrayOfTHADevice.add(tHADevice);


		// A client is built for each request from the current user's name and password and the
		// system URL; the PIN code is passed with the call.
		WURequestClient wuRequestClient = new WURequestClient(RGUser
				.getInstance().getUserName(), RGUser.getInstance()
				.getPassword(), RGSystem.getInstance().getElasURL());

		wuRequestClient.CPSetHADeviceStatus(
				RGSystem.getInstance().getPinCode(), arrayOfTHADevice,
				new WURequestClientListener() {

					


					@Override
					public void onRequestDone(final Object response) {
						Log.d("AutomationListAdapter2", "onRequestDone: ");

						// Three outcomes are handled here: a response of the expected type with
						// ASNoError, one of that type with another error code, and any other
						// object. The failure callback is a fourth.
						if (response instanceof CPSetHADeviceStatusResponse) {
							final TASError.TASErrorCode tasErrorCode = ((CPSetHADeviceStatusResponse) response).CPSetHADeviceStatusResult.code;
							if (tasErrorCode == TASError.TASErrorCode.ASNoError) {

								mContext.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// The response's Rep updates RGSystem first, so the device
										// list fetched next reflects the new status.
										RGSystem.getInstance()
												.setSystemStateAfterSetRequests(
														((CPSetHADeviceStatusResponse) response).Rep);

										automations = RGSystem
												.getInstance().getDevices();
										adapter.notifyDataSetChanged();
										isPerformingAction = false;
										// The dialog is touched only while the activity is not
										// finishing.
										if (!mContext.isFinishing()) {
											mContext.dismissProgressDialog();
										}
									}
								});
							} else {
								Log.d("AutomationListAdapter2", "else: ");
								mContext.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										isPerformingAction = false;
										// The list is redrawn from the unchanged devices, so a flipped toggle turns back.
										adapter.notifyDataSetChanged();
										if (!mContext.isFinishing()) {
											mContext.dismissProgressDialog();
											// The alert shows the error code's name as its
											// message.
											mContext
													.showAlertDialog(
															mContext.getString(R.string.ConnectionErrorAlertTitle),
															tasErrorCode.toString());
										}										
									}
								});
							}

						} else {
							mContext.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									isPerformingAction = false;
									adapter.notifyDataSetChanged();
									if (!mContext.isFinishing()) {
										mContext.dismissProgressDialog();
										// A response of an unexpected type gets the generic error
										// message.
										mContext.showAlertDialog(
												mContext.getString(R.string.ConnectionErrorAlertTitle),
												mContext.getString(R.string.OccuredErrorMsg));
									}	
									
								}
							});

						}

					}

					@Override
					public void onRequestFaild(final String errorMessage) {

						Log.d("AutomationListAdapter", "onRequestFaild: ");
						mContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Same cleanup as the error branches, with the client's message as
								// the alert text.
								isPerformingAction = false;
								adapter.notifyDataSetChanged();
								if (!mContext.isFinishing()) {
									mContext.dismissProgressDialog();
									mContext.showAlertDialog(
											mContext.getString(R.string.ConnectionErrorAlertTitle),
											errorMessage);
								}								
							}
						});
					}
				});

	}

}
