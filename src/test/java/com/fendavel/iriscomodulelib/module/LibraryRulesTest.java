/*
 * Checks rules of the RGSystem and RGUser singletons without any service. Each test builds reply
 * objects such as ExtendedCPStatus, PartStsOrCtrl and TCPZone by hand with the small builders
 * here. It feeds them in through setters and asserts what the getters derive from them. setUp logs
 * both singletons out first because they keep state across tests. Some rules are reached through a
 * private field by reflection, or through the process-wide default Locale, which the test
 * restores.
 */
package com.fendavel.iriscomodulelib.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.eltanix.wurequest.client.ArrayOfGroupStsOrCtrl;
import com.eltanix.wurequest.client.ArrayOfPartStsOrCtrl;
import com.eltanix.wurequest.client.ArrayOfTCPDevice;
import com.eltanix.wurequest.client.CPStatusReply;
import com.eltanix.wurequest.client.ExtendedCPStatus;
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
import com.eltanix.wurequest.client.TCPDevCol;
import com.eltanix.wurequest.client.TCPDevice;
import com.eltanix.wurequest.client.TCPZone;
import com.eltanix.wurequest.client.TCustomerDetails;
import com.eltanix.wurequest.client.TSysStatus;
import com.eltanix.wurequest.client.TSysStatus.TSysStatusCode;
import com.eltanix.wurequest.client.TZStatus;
import com.eltanix.wurequest.client.TZoneType;
import com.fendavel.iriscomodulelib.module.RGSystem.SystemStatusCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The library's public rules, on RGSystem and RGUser as the application creates them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
	private RGSystem system;
	private Context context;

	@Before
	public void setUp() {
		system = RGSystem.getInstance();
		system.logout();
		RGUser.getInstance().logout();
		context = RuntimeEnvironment.getApplication();
	}

	private static GroupStsOrCtrl group(int id, GroupStateCode code) {
		GroupStsOrCtrl group = new GroupStsOrCtrl();
		group.ID = id;
		group.State = new GroupState();
		group.State.code = code;
		return group;
	}

	/**
	 * Each partition gets new arm, ready and alarm state objects, and its Groups list is never
	 * null, though it may be empty.
	 */
	private static PartStsOrCtrl part(int id, PartArmStateCode arm, PartReadyStateCode ready, PartAlarmStateCode alarm, GroupStsOrCtrl... groups) {
		PartStsOrCtrl part = new PartStsOrCtrl();
		part.ID = id;
		part.ArmedState = new PartArmState();
		part.ArmedState.code = arm;
		part.ReadyState = new PartReadyState();
		part.ReadyState.code = ready;
		part.AlarmState = new PartAlarmState();
		part.AlarmState.code = alarm;
		part.Groups = new ArrayOfGroupStsOrCtrl();
		part.Groups.addAll(Arrays.asList(groups));
		return part;
	}

	/**
	 * BellStat follows alarmPending: 1 with a pending alarm, 0 without.
	 */
	private static ExtendedCPStatus status(TSysStatusCode sys, boolean ready, boolean alarmPending, PartStsOrCtrl... parts) {
		ExtendedCPStatus status = new ExtendedCPStatus();
		status.ECReply = new CPStatusReply();
		status.ECReply.SysStat = new TSysStatus();
		status.ECReply.SysStat.code = sys;
		status.ECReply.SystemReady = ready;
		status.ECReply.AlmPend = alarmPending;
		status.ECReply.BellStat = alarmPending ? 1 : 0;
		status.ECReply.Partitions = new ArrayOfPartStsOrCtrl();
		status.ECReply.Partitions.addAll(Arrays.asList(parts));
		return status;
	}

	/**
	 * Sets the partitions, then the status, and returns the code RGSystem derives from both.
	 */
	private SystemStatusCode codeFor(ExtendedCPStatus status) {
		system.setPartitions(status.ECReply.Partitions);
		system.setSystemStatus(status);
		return system.getSystemStatusCode();
	}

	@Test
	public void statusCodeAggregatesPartitionsOrFollowsThePanel() {
		PartReadyStateCode r = PartReadyStateCode.AwayReady;
		PartAlarmStateCode no = PartAlarmStateCode.NoAlarm;
		// With partitions present the code follows them even though SysStat is Undefined. Both
		// away-armed gives ARMED, and one disarmed gives PARTIAL_ARMED. One not ready gives
		// NOT_READY, and a silent alarm in partition 1 gives ALARM.
		assertEquals(SystemStatusCode.ARMED, codeFor(status(TSysStatusCode.Undefined, true, false,
				part(1, PartArmStateCode.AwayArm, r, no), part(2, PartArmStateCode.AwayArm, r, no))));
		assertEquals(SystemStatusCode.PARTIAL_ARMED, codeFor(status(TSysStatusCode.Undefined, true, false,
				part(1, PartArmStateCode.AwayArm, r, no), part(2, PartArmStateCode.Disarm, r, no))));
		assertEquals(SystemStatusCode.NOT_READY, codeFor(status(TSysStatusCode.Undefined, true, false,
				part(1, PartArmStateCode.Disarm, PartReadyStateCode.NotReady, no), part(2, PartArmStateCode.Disarm, r, no))));
		assertEquals(SystemStatusCode.ALARM, codeFor(status(TSysStatusCode.Undefined, true, false,
				part(1, PartArmStateCode.AwayArm, r, PartAlarmStateCode.SilentAlarm), part(2, PartArmStateCode.Disarm, r, no))));

		// With no partitions the panel's own fields decide. SysStatPStatP1 gives PARTIAL_ARMED,
		// SystemReady false gives NOT_READY over Disarmed, and a pending alarm gives ALARM.
		assertEquals(SystemStatusCode.PARTIAL_ARMED, codeFor(status(TSysStatusCode.SysPStatP1, true, false)));
		assertEquals(SystemStatusCode.NOT_READY, codeFor(status(TSysStatusCode.Disarmed, false, false)));
		assertEquals(SystemStatusCode.ALARM, codeFor(status(TSysStatusCode.Disarmed, true, true)));
	}

	@Test
	public void globalGroupsMergeAcrossPartitionsSortedById() {
		// Right after logout there are no global groups; the result is null, not an empty list.
		assertNull(system.getGlobalGroups());
		system.setPartitions(new ArrayList<PartStsOrCtrl>(Arrays.asList(
				part(1, PartArmStateCode.AwayArm, PartReadyStateCode.AwayReady, PartAlarmStateCode.NoAlarm, group(0, GroupStateCode.NotReady)),
				part(2, PartArmStateCode.Disarm, PartReadyStateCode.AwayReady, PartAlarmStateCode.NoAlarm, group(3, GroupStateCode.NotReady),
						group(0, GroupStateCode.Arm), group(1, GroupStateCode.Ready)))));

		// Group 0 is NotReady in partition 1 and Arm in partition 2. The merged list keeps one
		// entry per ID, sorted as 0, 1, 3, and its entry for 0 is Arm.
		ArrayList<GroupStsOrCtrl> groups = system.getGlobalGroups();
		assertEquals(3, groups.size());
		assertEquals(0, groups.get(0).ID);
		assertEquals(GroupStateCode.Arm, groups.get(0).State.code);
		assertEquals(GroupStateCode.Ready, groups.get(1).State.code);
		assertEquals(3, groups.get(2).ID);
		assertEquals(GroupStateCode.NotReady, groups.get(2).State.code);
		assertTrue(system.isSystemSupportGroups());
	}

	@Test
	public void bypassIsAllowedWhenAnyListedPartitionIsDisarmed() {
		// Partition 1 is away-armed and partition 2 disarmed. The argument lists partition IDs
		// separated by commas: "1" names only the armed one and is refused, while "1,2" includes
		// the disarmed one.
		codeFor(status(TSysStatusCode.Undefined, true, false,
				part(1, PartArmStateCode.AwayArm, PartReadyStateCode.AwayReady, PartAlarmStateCode.NoAlarm),
				part(2, PartArmStateCode.Disarm, PartReadyStateCode.AwayReady, PartAlarmStateCode.NoAlarm)));
		assertFalse(system.shouldAllowDetectorsBypass("1"));
		assertTrue(system.shouldAllowDetectorsBypass("1,2"));
		// Without a list the system-wide status decides: partially armed.
		assertFalse(system.shouldAllowDetectorsBypass(null));
	}

	@Test
	public void openZonesAndNames() {
		TCPZone open = zone(0, "Front door", TZStatus.TZStatusCode.On, "1");
		TCPZone closed = zone(1, "Kitchen", TZStatus.TZStatusCode.Off, "1");
		TCPZone upstairs = zone(2, "Bedroom", TZStatus.TZStatusCode.On, "2");
		TCPZone attic = zone(3, "Attic", TZStatus.TZStatusCode.On, "12");
		system.setZones(new ArrayList<TCPZone>(Arrays.asList(open, closed, upstairs, attic)));
		// Zones with status On are open, and -1 takes every partition, giving the three On zones
		// in order. For partition 2 only Bedroom counts: Attic's "12" names partition 12, not 1
		// and 2.
		assertEquals(Arrays.asList(open, upstairs, attic), system.getAllOpenZonesForPartition(-1));
		assertEquals(Arrays.asList(upstairs), system.getAllOpenZonesForPartition(2));

		TCPDevCol partitions = new TCPDevCol();
		partitions.DevType = 21;
		partitions.DevList = new ArrayOfTCPDevice();
		TCPDevice ground = new TCPDevice();
		ground.Num = 1;
		ground.Desc = "Ground floor";
		partitions.DevList.add(ground);
		// Partition names come from the device collection with DevType 21: Num 1 gives Ground
		// floor, and an absent 5 gives null.
		system.setDevCollection(new ArrayList<TCPDevCol>(Arrays.asList(partitions)));
		assertEquals("Ground floor", system.getPartitionName(1));
		assertNull(system.getPartitionName(5));
		// Group names depend on the ID alone: 2 gives "C", and 4 gives null.
		assertEquals("C", system.getGroupName(2));
		assertNull(system.getGroupName(4));
	}

	private static TCPZone zone(int id, String name, TZStatus.TZStatusCode status, String partitions) {
		TCPZone zone = new TCPZone();
		zone.ID = id;
		zone.Name = name;
		zone.Status = new TZStatus();
		zone.Status.code = status;
		zone.ZoneType = new TZoneType();
		// Every zone is Interior; only the status and the partition list vary.
		zone.ZoneType.code = TZoneType.TZoneTypeCode.Interior;
		zone.PartAssociationCSV = partitions;
		return zone;
	}

	@Test
	public void apiVersionCompareAndLanguageCode() {
		RGUser user = RGUser.getInstance();
		assertFalse(user.isWUAPIGreaterOrEqualsThen("3.9.0.4"));
		TCustomerDetails details = new TCustomerDetails();
		details.ApiVersion = "3.9.1";
		user.setUserDetails(details);
		assertTrue(user.isWUAPIGreaterOrEqualsThen("3.9.0.4"));
		assertTrue(user.isWUAPIGreaterOrEqualsThen("3.9.1.0"));
		assertFalse(user.isWUAPIGreaterOrEqualsThen("3.9.1.1"));
		assertFalse(user.isWUAPIGreaterOrEqualsThen("3.10"));

		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.US);
			// The code is language and country in lower case joined by a hyphen; the iw-IL locale
			// yields he-il.
			assertEquals("en-us", user.getLanguageCode());
			user.logout();
			Locale.setDefault(new Locale("iw", "IL"));
			assertEquals("he-il", user.getLanguageCode());
		} finally {
			// The default Locale is process-wide, so it is restored even when an assertion fails.
			Locale.setDefault(saved);
		}
	}

	@Test
	public void pinIsAskedAgainAfterThirtyMinutes() throws Exception {
		assertTrue(system.shouldEnterPinCode());
		system.updatePINCodeEnterTime();
		assertFalse(system.shouldEnterPinCode());

		// lastPinCodeEnterTime is private and set by reflection. At 29 minutes old no PIN is asked
		// for, and at 32 minutes it is, so the limit lies between the two.
		Field entered = RGSystem.class.getDeclaredField("lastPinCodeEnterTime");
		entered.setAccessible(true);
		entered.set(system, new Date(System.currentTimeMillis() - 29 * 60 * 1000));
		assertFalse(system.shouldEnterPinCode());
		entered.set(system, new Date(System.currentTimeMillis() - 32 * 60 * 1000));
		assertTrue(system.shouldEnterPinCode());
	}

	@Test
	public void policeNumberFallsBackToTheDefault() {
		// The default is 112, and a number set with setPoliceNumer survives logout.
		assertEquals("112", system.getPoliceNumer());
		system.setPoliceNumer("911");
		system.logout();
		assertEquals("911", system.getPoliceNumer());
	}

	@Test
	public void alertImagesAreKeptPerUserAndDeletedWithTheirFile() throws Exception {
		RGUser.getInstance().setUserName("demo");
		File image = File.createTempFile("alert", ".jpg");
		assertTrue(system.getAlertImeges().isEmpty());
		system.addAlertImage(7, Uri.fromFile(image));
		assertEquals(Uri.fromFile(image), system.getAlertImeges().get(7));
		// Images are stored under user name plus alert ID, so user demo with alert 7 is kept as
		// demo7.
		assertTrue(DataStorageManager.getUserImages(context).containsKey("demo7"));

		// Removing the alert deletes the file on disk as well as the in-memory and stored entries.
		system.removeAlertImage(7);
		assertFalse(image.exists());
		assertTrue(system.getAlertImeges().isEmpty());
		assertTrue(DataStorageManager.getUserImages(context).isEmpty());
	}

	@Test
	public void serviceErrorsHaveMessages() {
		assertEquals(context.getString(com.eltanix.R.string.ELASAuthRejectedRequestErrorMessagePassCodeKeyboardWrongPassCodeMessage),
				GeneralMethods.stringFromTASError(context, TASErrorCode.ASPinCodeRejected));
		// A known code has its own message; for ASGeneralError the message at least contains the
		// code's name.
		assertTrue(GeneralMethods.stringFromTASError(context, TASErrorCode.ASGeneralError).contains("ASGeneralError"));
	}
}
