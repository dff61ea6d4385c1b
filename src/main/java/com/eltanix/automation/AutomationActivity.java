/*
 * Sets up the home-automation screen after the data check. The list gets an adapter and is shown
 * only when RGSystem has devices; otherwise the empty view is shown instead. The menu opens
 * settings or asks to log out. The progress dialog methods are public for other code to call, and
 * onDestroy dismisses a dialog still showing.
 */
package com.eltanix.automation;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.eltanix.HomeguardActivity;
import com.eltanix.R;
import com.eltanix.settings.SettingsActivity;
import com.fendavel.iriscomodulelib.module.RGSystem;

/**
 * The home-automation devices in AutomationListAdapter's list, or the empty view when the panel
 * has none.
 */
public class AutomationActivity extends HomeguardActivity {
	/**
	 * The last dialog from showProgressDialog; null until one is shown.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without system data the base class has already opened login and finished this screen, so
		// no layout is set.
		if (!checkIfDataDoesNotExistAndGoBackToLastActivity()) {
			return;
		}
		setContentView(R.layout.automation);
		ListView automationList = (ListView) findViewById(R.id.automation_list);
		// A null device list counts as empty.
		boolean hasDevices = RGSystem.getInstance().getDevices() != null && RGSystem.getInstance().getDevices().size() > 0;
		if (hasDevices) {
			automationList.setAdapter(new AutomationListAdapter(this));
		}
		automationList.setVisibility(hasDevices ? View.VISIBLE : View.GONE);
		findViewById(R.id.automations_no_automationsLL).setVisibility(hasDevices ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
	}

	public void showProgressDialog() {
		dialog = ProgressDialog.show(this, "", getString(R.string.DetectorsStatusScreenWaitAlertMessageNotificationContactScreenSaveWaitMessageSystemPanelSettingStatusMessageText));
	}

	public void dismissProgressDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.automation_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.automation_settings)
			startActivity(new Intent(this, SettingsActivity.class));
		else if (item.getItemId() == R.id.automation_logoff)
			exitAppWithDialog();
		// Returns true even for item ids it does not handle.
		return true;
	}
}
