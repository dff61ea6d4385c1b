/*
 * Drives HomeActivity under Robolectric against the service that TestSupport runs, checking both
 * what the screen shows and the panel values the service stores under paths such as
 * Rep/ECReply/SysStat. Each test calls start first. It resets the service and logs in before the
 * activity is built, so setup reads fresh state for that user. The helpers title, waitForTitle and
 * disarmWithPins are shared by the tests. Results of taps are checked after a waitFor condition on
 * the title or a button, not read at once.
 */
package com.eltanix.home;

import static com.eltanix.TestSupport.login;
import static com.eltanix.TestSupport.resetService;
import static com.eltanix.TestSupport.service;
import static com.eltanix.TestSupport.serviceUrl;
import static com.eltanix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltanix.R;
import com.eltanix.wurequest.client.ArrayOfPartStsOrCtrl;
import com.eltanix.wurequest.client.PartArmState;
import com.eltanix.wurequest.client.PartArmState.PartArmStateCode;
import com.eltanix.wurequest.client.PartStsOrCtrl;
import com.eltanix.wurequest.client.TCPLogRecord;
import com.eltanix.wurequest.client.WURequestClient;
import com.eltanix.wurequest.client.WURequestClientListener;
import com.fendavel.iriscomodulelib.module.RGSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * The order matters: the service is reset and the login done before buildActivity().setup(),
	 * so the create, start and resume steps already see this user, password and PIN.
	 */
	private HomeActivity start(String user, String password, String pin) {
		resetService();
		login(user, password, pin);
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * findViewById returns the first view with this id that it finds in the hierarchy. The
	 * assertions show that this holds the system-wide status text, not a partition name.
	 */
	private static String title(HomeActivity home) {
		return ((TextView) home.findViewById(R.id.partition_item_title)).getText().toString();
	}

	/**
	 * The expected string is resolved once, and the title must equal it exactly; a title that only
	 * begins with it does not count.
	 */
	private static void waitForTitle(HomeActivity home, int stringId) {
		String expected = home.getString(stringId);
		waitFor(() -> expected.equals(title(home)));
	}

	/**
	 * Taps disarm and answers the PIN dialog with each PIN in turn; returns the dialog.
	 */
	private static AlertDialog disarmWithPins(HomeActivity home, String... pins) {
		home.findViewById(R.id.home_disarm_btn).performClick();
		// The disarm tap's dialog is taken as the latest alert dialog Robolectric recorded. The
		// same dialog object gets every PIN, so a refused PIN must leave it open for the next one.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		for (String pin : pins) {
			((EditText) dialog.findViewById(R.id.editTextEnterPinCode)).setText(pin);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		return dialog;
	}

	@Test
	public void partitionPanelShowsStatusArmsAndDisarmsWithPin() {
		HomeActivity home = start("demo", "demo1234", "1234");
		// Straight after setup the demo panel is disarmed.
		assertEquals(home.getString(R.string.SystemPanelDisarmedStatusText), title(home));
		LinearLayout rows = (LinearLayout) home.findViewById(R.id.linearLayoutPartitions);
		// There is one row per partition that RGSystem holds after login. Row 1 is matched by name
		// to show that rows follow the list order.
		assertEquals(RGSystem.getInstance().getPartitions().size(), rows.getChildCount());
		assertEquals(RGSystem.getInstance().getPartitionName(RGSystem.getInstance().getPartitions().get(1).ID),
				((TextView) rows.getChildAt(1).findViewById(R.id.partition_item_title)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.linearLayoutGlobalGroupsParent).getVisibility());
		assertTrue(((LinearLayout) home.findViewById(R.id.linearLayoutGlobalGroupsButtons)).getChildCount() > 0);

		// Arming changes both the screen and the service's stored SysStat, and the arm button
		// stays disabled while the system is armed.
		home.findViewById(R.id.home_arm_btn).performClick();
		waitForTitle(home, R.string.SystemPanelArmedStatusText);
		assertEquals("FullArm", service().value("demo", "Rep/ECReply/SysStat"));
		assertFalse(home.findViewById(R.id.home_arm_btn).isEnabled());

		// First an empty PIN is entered, then 9999. Afterwards the dialog is still open with the
		// wrong-PIN message, and SysStat is still FullArm, so neither PIN disarmed the system.
		AlertDialog dialog = disarmWithPins(home, "", "9999");
		assertTrue(dialog.isShowing());
		assertEquals(home.getString(R.string.ELASAuthRejectedRequestErrorMessagePassCodeKeyboardWrongPassCodeMessage),
				((TextView) dialog.findViewById(R.id.textViewWrongPinCode)).getText().toString());
		assertEquals("FullArm", service().value("demo", "Rep/ECReply/SysStat"));

		((EditText) dialog.findViewById(R.id.editTextEnterPinCode)).setText("1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The correct PIN closes the dialog at once, which is checked before any wait; only the
		// title change waits for the service.
		assertFalse(dialog.isShowing());
		waitForTitle(home, R.string.SystemPanelDisarmedStatusText);
		assertEquals("Disarmed", service().value("demo", "Rep/ECReply/SysStat"));
	}

	@Test
	public void groupButtonArmsItsGroupAndAlertsShowAcLoss() {
		HomeActivity home = start("demo", "demo1234", "1234");
		LinearLayout buttons = (LinearLayout) home.findViewById(R.id.linearLayoutGlobalGroupsButtons);
		// The first global group button starts enabled. It turns disabled once its group is armed,
		// which is the signal the wait uses.
		View button = buttons.getChildAt(0).findViewById(R.id.groupButton);
		assertTrue(button.isEnabled());
		button.performClick();
		waitFor(() -> !button.isEnabled());
		// Arming one group leaves the system partly armed, shown by the service's PartArm and by
		// the partial-armed title.
		assertEquals("PartArm", service().value("demo", "Rep/ECReply/SysStat"));
		assertEquals(home.getString(R.string.SystemPanelPartialArmButtonTextSystemPanelPartialArmedStatusText), title(home));

		home.findViewById(R.id.home_alerts_btn).performClick();
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The demo panel starts with AC lost, so the alerts message includes the AC loss text. The
		// message is passed to assertTrue so that a failure prints it.
		assertTrue(message, message.contains(home.getString(R.string.SystemAlertsACLossMessage)));
	}

	@Test
	public void panelWithoutPartitionsShowsAlarmAndDisarmsThroughCPArm() {
		HomeActivity home = start("home", "home1234", "4321");
		assertEquals(home.getString(R.string.SystemPanelAlarmStatusTextInsteadOfIntruderAlarm), title(home));
		TCPLogRecord alarm = RGSystem.getInstance().getLastAlarmEvent();
		TextView location = (TextView) home.findViewById(R.id.home_alarm_location);
		TextView hour = (TextView) home.findViewById(R.id.home_alarm_hour);
		assertEquals(View.VISIBLE, location.getVisibility());
		// The zone looked up is SourceID - 1, so an alarm with SourceID 3 reads getZone(2). The
		// location text is that zone's name plus a comma.
		assertEquals(RGSystem.getInstance().getZone(alarm.SourceID - 1).Name + ",", location.getText().toString());
		// The pattern hh:mm is a 12-hour clock, so an alarm at 14:05 shows 02:05.
		assertEquals(android.text.format.DateFormat.format("hh:mm", alarm.LogTime.getTime()).toString(), hour.getText().toString());

		disarmWithPins(home, "4321");
		waitForTitle(home, R.string.SystemPanelDisarmedStatusText);
		assertEquals("Disarmed", service().value("home", "Rep/ECReply/SysStat"));
		// Disarming with the right PIN also clears the pending alarm in the service.
		assertEquals("false", service().value("home", "Rep/ECReply/AlmPend"));
	}

	@Test
	public void changeByAnotherClientShowsWithinRefreshPeriod() {
		HomeActivity home = start("demo", "demo1234", "1234");
		assertTrue(home.findViewById(R.id.home_alerts_btn).isEnabled());
		// The service's stored panel is edited directly so that AcLost becomes false. After the
		// activity refreshes, this disables the alerts button.
		service().edit("demo", panel -> panel.getElementsByTagName("AcLost").item(0).setTextContent("false"));
		ArrayOfPartStsOrCtrl partitions = new ArrayOfPartStsOrCtrl();
		// Every partition is set to away-armed. ID, alarm state and ready state are copied from
		// RGSystem's current partitions, so only the armed state differs.
		for (PartStsOrCtrl current : RGSystem.getInstance().getPartitions()) {
			PartStsOrCtrl partition = new PartStsOrCtrl();
			partition.ID = current.ID;
			partition.AlarmState = current.AlarmState;
			partition.ReadyState = current.ReadyState;
			partition.ArmedState = new PartArmState();
			partition.ArmedState.code = PartArmStateCode.AwayArm;
			partitions.add(partition);
		}
		final AtomicReference<Object> reply = new AtomicReference<Object>();
		// A separate WURequestClient, not the activity, sends CPPartArm with PIN 1234 to the same
		// service URL. Each callback stores its value in reply, which ends the wait.
		new WURequestClient("demo", "demo1234", serviceUrl()).CPPartArm("1234", partitions, new WURequestClientListener() {
			@Override
			public void onRequestDone(Object response) {
				reply.set(response);
			}

			@Override
			public void onRequestFaild(String errorMessage) {
				reply.set(errorMessage);
			}
		});
		waitFor(() -> reply.get() != null);
		assertEquals("FullArm", service().value("demo", "Rep/ECReply/SysStat"));
		// The service is already FullArm, but the screen still shows disarmed because the activity
		// has not refreshed yet.
		assertEquals(home.getString(R.string.SystemPanelDisarmedStatusText), title(home));

		// Moving the main looper's clock on by five seconds runs whatever the activity scheduled
		// within that time. After that the title turns armed and alerts turn off, since AcLost was
		// set false.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitForTitle(home, R.string.SystemPanelArmedStatusText);
		assertFalse(home.findViewById(R.id.home_alerts_btn).isEnabled());
	}
}
