/*
 * Checks the detectors screen for two accounts, both started through the same intent. The demo
 * panel gives two list rows, read as the name text and the zone text joined by a space. The home
 * panel gives none, so the empty layout shows instead of the list.
 */
package com.eltanix.detectors;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltanix.R;
import com.eltanix.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetectorsActivityTest {

	@Test
	public void listsOpenZonesByNameAndNumber() {
		TestSupport.resetService();
		TestSupport.login("demo", "demo1234", "1234");
		DetectorsActivity activity = start();

		ListView list = (ListView) activity.findViewById(R.id.detectors_list);
		ListAdapter adapter = list.getAdapter();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.detectors_no_automationsLL).getVisibility());
		// Rows keep the order the screen builds them in: the Living room window first, the Bedroom
		// window second.
		assertEquals(2, adapter.getCount());
		assertEquals("Living room window 1", row(adapter, list, 0));
		assertEquals("Bedroom window 3", row(adapter, list, 1));
	}

	@Test
	public void showsEmptyViewWithoutOpenZones() {
		TestSupport.resetService();
		TestSupport.login("home", "home1234", "4321");
		DetectorsActivity activity = start();

		assertEquals(View.GONE, activity.findViewById(R.id.detectors_list).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.detectors_no_automationsLL).getVisibility());
	}

	private static DetectorsActivity start() {
		// Both tests send the same PartitionIndex extra, so only the logged-in account differs
		// between them.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetectorsActivity.class).putExtra("PartitionIndex", -1);
		return Robolectric.buildActivity(DetectorsActivity.class, intent).setup().get();
	}

	/**
	 * Joins the name and zone views with one space, e.g. "Bedroom window" and "3" give "Bedroom
	 * window 3".
	 */
	private static String row(ListAdapter adapter, ListView list, int position) {
		View row = adapter.getView(position, null, list);
		return ((TextView) row.findViewById(R.id.detector_name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.detector_zone)).getText();
	}
}
