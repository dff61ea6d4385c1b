/*
 * Builds the list from RGSystem's camera and zone lists, and rebuilds it on each IP cameras
 * broadcast while the screen is in front. onCreate asks RGSystem for the refresh. onResume
 * registers the receiver and draws the data already held. onPause unregisters it, so a broadcast
 * sent while paused is missed and the next resume redraw covers it. Rows and their buttons both
 * hand the row's id to CameraActivity as a camera-type screen.
 */
package com.eltanix.cameras;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eltanix.HomeguardActivity;
import com.eltanix.R;
import com.eltanix.settings.SettingsActivity;
import com.eltanix.wurequest.client.TCPCamera;
import com.eltanix.wurequest.client.TCPZone;
import com.eltanix.wurequest.client.TZoneType;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.ArrayList;

/**
 * The cameras list: the IP cameras, then the PIR camera zones. A row or its button opens
 * CameraActivity for that camera. The IP cameras are refreshed from the service when the screen
 * opens.
 */
public class CamerasActivity extends HomeguardActivity {
	private ListView listViewCameras;
	/**
	 * Created only after the data check passes. While it is null, onResume registers nothing.
	 */
	private BroadcastReceiver broadcastReceiverCamerasUpdated;
	/**
	 * Lets onPause unregister only a receiver that onResume registered.
	 */
	private boolean isRegistedToBroadcastReceiver = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkIfDataDoesNotExistAndGoBackToLastActivity()) {
			return;
		}
		setContentView(R.layout.cameras_list_layout);
		listViewCameras = (ListView) findViewById(R.id.listViewCameras);
		listViewCameras.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openCamera((CameraViewModel) parent.getItemAtPosition(position));
			}
		});
		broadcastReceiverCamerasUpdated = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateCamerasList();
			}
		};
		// Asked after the receiver exists. The result arrives as IP_CAMERAS_UPDATE_BROADCAST,
		// handled once the screen is resumed.
		RGSystem.getInstance().refreshIPCamerasInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (broadcastReceiverCamerasUpdated != null && !isRegistedToBroadcastReceiver) {
			registerReceiver(broadcastReceiverCamerasUpdated, new IntentFilter(RGSystem.IP_CAMERAS_UPDATE_BROADCAST));
			isRegistedToBroadcastReceiver = true;
			// Draws right away, since broadcasts sent while the screen was paused were not
			// received.
			updateCamerasList();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isRegistedToBroadcastReceiver) {
			unregisterReceiver(broadcastReceiverCamerasUpdated);
			isRegistedToBroadcastReceiver = false;
		}
	}

	private void updateCamerasList() {
		final ArrayList<CameraViewModel> cameras = new ArrayList<CameraViewModel>();
		// A null list is skipped and just gives fewer rows.
		if (RGSystem.getInstance().getCameras() != null) {
			for (TCPCamera camera : RGSystem.getInstance().getCameras()) {
				cameras.add(new CameraViewModel(camera.ID, camera.Name));
			}
		}
		if (RGSystem.getInstance().getZones() != null) {
			for (TCPZone zone : RGSystem.getInstance().getZones()) {
				// A zone row carries the zone ID in camId. CameraActivity therefore gets a zone ID
				// for PIR rows and a camera ID for IP rows, under the same extra.
				if (zone.ZoneType != null && zone.ZoneType.code == TZoneType.TZoneTypeCode.PIRCamera) {
					cameras.add(new CameraViewModel(zone.ID, zone.Name));
				}
			}
		}

		// A new adapter is built on every update rather than changing the old one's data.
		listViewCameras.setAdapter(new CameraButtonAdapter(this, R.layout.camera_list_row, R.id.txtViewCameraName, cameras) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The row's tag is taken as its button view. The listener is set again each time a
				// row is bound, so a reused row opens the item at its current position.
				if (view != null) {
					((View) view.getTag()).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openCamera(getItem(position));
						}
					});
				}
				return view;
			}
		});
		// With no IP cameras and no PIR zones, the no-cameras layout is shown instead of the list.
		listViewCameras.setVisibility(cameras.isEmpty() ? View.GONE : View.VISIBLE);
		findViewById(R.id.linearLayoutNoCameras).setVisibility(cameras.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void openCamera(CameraViewModel camera) {
		Intent intent = new Intent(this, CameraActivity.class);
		// Every row opens as CAMERA_TYPE, PIR zones included.
		intent.putExtra(CameraActivity.CAMERA_SCREEN_TYPE, CameraActivity.CameraScreenType.CAMERA_TYPE);
		intent.putExtra(CameraActivity.CAMERA_ID, camera.camId);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cameras_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.cameras_logoff) {
			exitAppWithDialog();
		} else if (item.getItemId() == R.id.cameras_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		}
		return true;
	}
}
