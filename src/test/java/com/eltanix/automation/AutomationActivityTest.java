/*
 * Runs the automation screen under Robolectric against the test service. Each test resets the
 * service data, logs in, builds the activity and reads rows through the list adapter. After a
 * click it waits for the progress dialog to close, then reads the device's LastCmd element from
 * that account's panel XML through the service's edit access. The demo account gives a toggle
 * device and a button-only device; the home account gives the empty view.
 */
package com.eltanix.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.eltanix.R;
import com.eltanix.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AutomationActivityTest {

	@Test
	public void toggleAndOnChangeTheDevicesAndTheListFollows() {
		// Resets the service so panel edits made by earlier tests do not carry over.
		TestSupport.resetService();
		TestSupport.login("demo", "demo1234", "1234");
		AutomationActivity activity = Robolectric.buildActivity(AutomationActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.automation_list);
		ListAdapter adapter = list.getAdapter();
		// Demo has two devices: a toggle-type one at index 0 and a button-only one at index 1.
		assertEquals(2, adapter.getCount());

		View lights = adapter.getView(0, null, list);
		assertEquals("Garden lights", ((TextView) lights.findViewById(R.id.automation_name)).getText().toString());
		assertEquals(View.GONE, lights.findViewById(R.id.automation_on_btn).getVisibility());
		ToggleButton toggle = (ToggleButton) lights.findViewById(R.id.toggleButtonAutomation);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		// The progress dialog closing marks the end of the command request.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The service records the command sent to device 1 in its LastCmd element.
		assertEquals("True", standInLastCmd("1"));
		assertTrue(((ToggleButton) adapter.getView(0, null, list).findViewById(R.id.toggleButtonAutomation)).isChecked());

		View opener = adapter.getView(1, null, list);
		assertEquals(View.GONE, opener.findViewById(R.id.toggleButtonAutomation).getVisibility());
		// The button-only row hides its toggle and shows an on button instead.
		opener.findViewById(R.id.automation_on_btn).performClick();
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("True", standInLastCmd("2"));

		// Devices the panel no longer has are refused, and the refusal is shown.
		TestSupport.service().edit("demo", panel -> {
			for (String id : new String[] {"1", "2"}) {
				Element device = device(panel, id);
				device.getParentNode().removeChild(device);
			}
		});
		adapter.getView(1, null, list).findViewById(R.id.automation_on_btn).performClick();
		// The alert shows the error code name as its message.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "ASRequestRejected".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// A refused toggle turns back to the device's state.
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		((ToggleButton) list.getChildAt(0).findViewById(R.id.toggleButtonAutomation)).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != refusal);
		// The toggle was on, so the click turns it off; after the refusal the laid-out row, not a
		// fresh adapter view, must show it checked again.
		TestSupport.waitFor(() -> ((ToggleButton) list.getChildAt(0).findViewById(R.id.toggleButtonAutomation)).isChecked());
	}

	@Test
	public void showsEmptyViewWithoutDevices() {
		TestSupport.resetService();
		// The home account has no automation devices.
		TestSupport.login("home", "home1234", "4321");
		AutomationActivity activity = Robolectric.buildActivity(AutomationActivity.class).setup().get();

		assertEquals(View.GONE, activity.findViewById(R.id.automation_list).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.automations_no_automationsLL).getVisibility());
	}

	/**
	 * Uses the service's edit access only to read the device's LastCmd text.
	 */
	private static String standInLastCmd(String id) {
		AtomicReference<String> lastCmd = new AtomicReference<String>();
		TestSupport.service().edit("demo", panel -> lastCmd.set(device(panel, id).getElementsByTagName("LastCmd").item(0).getTextContent()));
		return lastCmd.get();
	}

	/**
	 * Matches a THADevice by the text of its ID child; returns null when no device has that ID.
	 */
	private static Element device(Element panel, String id) {
		NodeList devices = panel.getElementsByTagName("THADevice");
		for (int i = 0; i < devices.getLength(); i++) {
			Element device = (Element) devices.item(i);
			if (device.getElementsByTagName("ID").item(0).getTextContent().equals(id)) {
				return device;
			}
		}
		return null;
	}
}
