/*
 * Opens PartitionActivity for partition 1 of the demo panel and checks the selected row and which
 * group buttons are enabled. It then arms a group while a new group is added to the service's
 * panel, and finally switches to another partition. The service's stored panel is handled as an
 * XML DOM through TestSupport.service().edit, both to add a group and, in standInGroupState, to
 * read a stored group state back.
 */
package com.eltanix.partitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltanix.R;
import com.eltanix.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PartitionActivityTest {

	@Test
	public void showsPartitionArmsReadyGroupAndSwitchesToAnotherPartition() {
		TestSupport.resetService();
		TestSupport.login("demo", "demo1234", "1234");
		// partitionNum 1 picks the partition opened from home, which the title check shows is
		// Ground floor.
		Intent fromHome = new Intent(RuntimeEnvironment.getApplication(), PartitionActivity.class).putExtra("partitionNum", 1);
		PartitionActivity activity = Robolectric.buildActivity(PartitionActivity.class, fromHome).setup().get();

		View selected = activity.findViewById(R.id.relativeLayoutPartitionRow);
		assertEquals("Ground floor", text(selected, R.id.partition_item_title));
		assertEquals(activity.getString(R.string.SystemPanelDisarmedStatusText), text(selected, R.id.partition_item_status));
		// Partition 1 has group A (ID 0) ready and group B (ID 1) not ready.
		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.linearLayoutGroupButtons);
		View groupA = buttons.getChildAt(0).findViewById(R.id.groupButton);
		assertTrue(groupA.isEnabled());
		assertFalse(buttons.getChildAt(1).findViewById(R.id.groupButton).isEnabled());
		// Two group status entries show here; after the switch to Upstairs there are three.
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.linearLayoutGroupsStatusss)).getChildCount());

		// A group C that the panel reports later, here in the arm reply, takes a placeholder's place.
		TestSupport.service().edit("demo", panel -> {
			// The first GroupStsOrCtrl in the first Groups element is cloned with its children, so
			// it keeps that group's state. Given ID 2 and appended to the same Groups, it becomes
			// group C.
			Element groups = (Element) panel.getElementsByTagName("Groups").item(0);
			Element group = (Element) groups.getElementsByTagName("GroupStsOrCtrl").item(0).cloneNode(true);
			group.getElementsByTagName("ID").item(0).setTextContent("2");
			groups.appendChild(group);
		});
		groupA.performClick();
		// Group A turning disabled shows that the arm reply was handled. By then the third button,
		// for C, is visible and enabled.
		TestSupport.waitFor(() -> !groupA.isEnabled());
		assertEquals(View.VISIBLE, buttons.getChildAt(2).getVisibility());
		assertTrue(buttons.getChildAt(2).findViewById(R.id.groupButton).isEnabled());
		// In the service, group 0 of partition 1 is now Arm, while group 0 of partition 2 stays
		// Ready.
		assertEquals("Arm", standInGroupState("1", "0"));
		assertEquals("Ready", standInGroupState("2", "0"));
		// startsWith is used because the status may carry more text after the partial-armed text.
		assertTrue(text(selected, R.id.partition_item_status).startsWith(
				activity.getString(R.string.SystemPanelPartialArmButtonTextSystemPanelPartialArmedStatusText)));

		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.linearLayoutPartitions);
		View upstairs = null;
		// Every row except Upstairs must hide its action button, the selected partition's row
		// included; the same loop finds the Upstairs row.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (text(rows.getChildAt(i), R.id.partition_item_title).equals("Upstairs")) {
				upstairs = rows.getChildAt(i);
			} else {
				assertEquals(View.GONE, rows.getChildAt(i).findViewById(R.id.partition_item_action_button).getVisibility());
			}
		}
		upstairs.findViewById(R.id.partition_item_action_button).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PartitionActivity.class.getName(), next.getComponent().getClassName());
		// The new intent carries no partitionNum, and this activity finishes itself.
		assertFalse(next.hasExtra("partitionNum"));
		assertTrue(activity.isFinishing());

		PartitionActivity other = Robolectric.buildActivity(PartitionActivity.class, next).setup().get();
		// The new activity still selects Upstairs, so its choice comes from something other than
		// partitionNum.
		assertEquals("Upstairs", text(other.findViewById(R.id.relativeLayoutPartitionRow), R.id.partition_item_title));
		assertEquals(3, ((ViewGroup) other.findViewById(R.id.linearLayoutGroupsStatusss)).getChildCount());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Uses edit only to read: it finds the State text of group groupId in the PartStsOrCtrl whose
	 * first ID descendant is partitionId. With no match it returns null; when several groups
	 * match, the last one wins.
	 */
	private static String standInGroupState(String partitionId, String groupId) {
		AtomicReference<String> state = new AtomicReference<String>();
		TestSupport.service().edit("demo", panel -> {
			NodeList parts = panel.getElementsByTagName("PartStsOrCtrl");
			for (int i = 0; i < parts.getLength(); i++) {
				Element part = (Element) parts.item(i);
				if (part.getElementsByTagName("ID").item(0).getTextContent().equals(partitionId)) {
					NodeList groups = part.getElementsByTagName("GroupStsOrCtrl");
					for (int j = 0; j < groups.getLength(); j++) {
						Element group = (Element) groups.item(j);
						if (group.getElementsByTagName("ID").item(0).getTextContent().equals(groupId)) {
							state.set(group.getElementsByTagName("State").item(0).getTextContent());
						}
					}
				}
			}
		});
		return state.get();
	}
}
