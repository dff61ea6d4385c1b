/*
 * While the screen is in front, it keeps RGSystem's automatic status refresh running with statuses
 * taken from the panel. It redraws the list from getAllOpenZonesForPartition on each detectors
 * broadcast. onPause stops both the receiver and the refresh. The partition index is read once in
 * onCreate and used for every redraw.
 */
package com.eltanix.detectors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltanix.HomeguardActivity;
import com.eltanix.R;
import com.eltanix.settings.SettingsActivity;
import com.eltanix.wurequest.client.TCPZone;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.ArrayList;

/**
 * Lists the open zones of the partition given in "PartitionIndex" (-1 for all partitions) with
 * their names and zone numbers, and reloads them on every detectors broadcast.
 */
public class DetectorsActivity extends HomeguardActivity {
	/**
	 * Intent extra key; a missing extra gives -1, the all-partitions value.
	 */
	private static final String PARTITION_INDEX = "PartitionIndex";
	private int partitionIndex;
	/**
	 * Stays null when the data check fails, and onResume then does nothing.
	 */
	private BroadcastReceiver broadcastReceiverDetectorsStatusChanged;
	private boolean isRegistedToBroadcastReceiver = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkIfDataDoesNotExistAndGoBackToLastActivity()) {
			return;
		}
		partitionIndex = getIntent().getIntExtra(PARTITION_INDEX, -1);
		setContentView(R.layout.detectors);
		broadcastReceiverDetectorsStatusChanged = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts that arrive while the screen is finishing do not redraw.
				if (!DetectorsActivity.this.isFinishing()) {
					updateDetectorsList();
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Null means onCreate stopped at the data check and the screen is already finishing.
		if (broadcastReceiverDetectorsStatusChanged == null) {
			return;
		}
		// Zones come only with the panel's own status, so the refresh asks the panel.
		RGSystem.getInstance().startAutoStatusRefresh();
		// Set again on each resume, because PartitionActivity sets it to false in its own
		// onResume.
		RGSystem.getInstance().setShouldGetStatusFromPanel(true);
		registerReceiver(broadcastReceiverDetectorsStatusChanged, new IntentFilter(RGSystem.DETECTORS_STATUS_CHANGED_BROADCAST));
		isRegistedToBroadcastReceiver = true;
		// Draws once now, since broadcasts sent while paused were missed.
		updateDetectorsList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isRegistedToBroadcastReceiver) {
			unregisterReceiver(broadcastReceiverDetectorsStatusChanged);
			isRegistedToBroadcastReceiver = false;
			// Stopped only when registered, pairing with the start in onResume.
			RGSystem.getInstance().stopAutoStatusRefresh();
		}
	}

	private void updateDetectorsList() {
		// Each call builds a new adapter from a fresh lookup. When the partition has no open zone,
		// the empty view is shown in place of the list.
		ArrayList<TCPZone> openZones = RGSystem.getInstance().getAllOpenZonesForPartition(partitionIndex);
		ListView detectorsList = (ListView) findViewById(R.id.detectors_list);
		detectorsList.setAdapter(new DetectorsAdapter(openZones));
		detectorsList.setVisibility(openZones.size() > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.detectors_no_automationsLL).setVisibility(openZones.size() > 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detectors_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.detectors_settings)
			startActivity(new Intent(this, SettingsActivity.class));
		else if (item.getItemId() == R.id.detectors_logoff)
			exitAppWithDialog();
		return true;
	}

	/**
	 * Binds each open zone to a row showing its name and its ID as the zone number.
	 */
	private class DetectorsAdapter extends ArrayAdapter<TCPZone> {
		DetectorsAdapter(ArrayList<TCPZone> zones) {
			super(DetectorsActivity.this, R.layout.detectors_row, zones);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Reuses a recycled row when one is given and inflates only when none is.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.detectors_row, parent, false);
			}
			// The ID goes through String.valueOf, since an int passed to setText would be read as
			// a string resource id.
			TCPZone zone = getItem(position);
			((TextView) row.findViewById(R.id.detector_name)).setText(zone.Name);
			((TextView) row.findViewById(R.id.detector_zone)).setText(String.valueOf(zone.ID));
			return row;
		}
	}
}
