package com.fendavel.iriscomodulelib.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltanix.R;
import com.eltanix.TestSupport;
import com.eltanix.wurequest.client.ArrayOfGroupStsOrCtrl;
import com.eltanix.wurequest.client.ArrayOfPartStsOrCtrl;
import com.eltanix.wurequest.client.ArrayOfTHADevice;
import com.eltanix.wurequest.client.CPArmResponse;
import com.eltanix.wurequest.client.CPPartArmResponse;
import com.eltanix.wurequest.client.CPSetHADeviceStatusResponse;
import com.eltanix.wurequest.client.GroupState;
import com.eltanix.wurequest.client.GroupStsOrCtrl;
import com.eltanix.wurequest.client.PartArmState;
import com.eltanix.wurequest.client.PartStsOrCtrl;
import com.eltanix.wurequest.client.TASError.TASErrorCode;
import com.eltanix.wurequest.client.TBool;
import com.eltanix.wurequest.client.THADevice;
import com.eltanix.wurequest.client.TSysStatus;
import com.eltanix.wurequest.client.WURequestClient;
import com.eltanix.wurequest.client.WURequestClientListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The initial load and the set operations against the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLoadAndControlTest {

	@Before
	public void setUp() {
		TestSupport.resetService();
	}

	@Test
	public void initialLoadHoldsTheServicesPanel() {
		TestSupport.login("demo", "demo1234", "1234");

		RGSystem system = RGSystem.getInstance();
		assertEquals(2, system.getPartitions().size());
		assertEquals("Upstairs", system.getPartitionName(2));
		assertEquals(RGSystem.SystemStatusCode.DISARMED, system.getSystemStatusCode());
		assertEquals(6, system.getZones().size()); // the NotUsed zone is dropped
		assertEquals(2, system.getAllOpenZonesForPartition(-1).size());
		assertEquals(5, system.getEventLog().size());
		assertEquals("VE-DEMO-0001", system.getLastAlarmEvent().ViUID);
		assertEquals(2, system.getUserAlerts().size());
		assertEquals(3, system.getCameras().size());
		assertEquals(2, system.getDevices().size());
		assertTrue(RGUser.getInstance().isWUAPIGreaterOrEqualsThen("3.9.0.4"));
	}

	@Test
	public void wrongPasswordFailsWithTheLoginMessage() {
		String error = TestSupport.tryLogin("demo", "wrong", "1234");

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.LoginErrorMessage), error);
		assertEquals(null, RGSystem.getInstance().getPartitions());
	}

	@Test
	public void groupArmAndDeviceSwitchChangeThePanelAndComeBackInRep() {
		TestSupport.login("demo", "demo1234", "1234");

		ArrayOfPartStsOrCtrl partitions = new ArrayOfPartStsOrCtrl();
		PartStsOrCtrl part = new PartStsOrCtrl();
		part.ID = 2;
		part.ArmedState = new PartArmState();
		part.ArmedState.code = PartArmState.PartArmStateCode.NotSet;
		part.Groups = new ArrayOfGroupStsOrCtrl();
		GroupStsOrCtrl group = new GroupStsOrCtrl();
		group.ID = 3;
		group.State = new GroupState();
		group.State.code = GroupState.GroupStateCode.Arm;
		part.Groups.add(group);
		partitions.add(part);
		CPPartArmResponse armed = (CPPartArmResponse) call(l -> client("demo", "demo1234").CPPartArm("1234", partitions, l));

		assertEquals(TASErrorCode.ASNoError, armed.CPPartArmResult.code);
		RGSystem.getInstance().setSystemStateAfterSetRequests(armed.Rep);
		assertEquals(GroupState.GroupStateCode.Arm, RGSystem.getInstance().getGroupsForPartition(2).get(2).State.code);
		assertEquals(RGSystem.SystemStatusCode.PARTIAL_ARMED, RGSystem.getInstance().getSystemStatusCode());
		assertEquals("PartArm", TestSupport.service().value("demo", "Rep/ECReply/SysStat"));

		partitions.get(0).ArmedState.code = PartArmState.PartArmStateCode.Disarm;
		partitions.get(0).Groups = null;
		CPPartArmResponse disarmed = (CPPartArmResponse) call(l -> client("demo", "demo1234").CPPartArm("1234", partitions, l));
		assertEquals(GroupState.GroupStateCode.Ready, disarmed.Rep.ECReply.Partitions.get(1).Groups.get(2).State.code);
		assertEquals("Disarmed", TestSupport.service().value("demo", "Rep/ECReply/SysStat"));

		ArrayOfTHADevice devices = new ArrayOfTHADevice();
		THADevice device = new THADevice();
		device.ID = 1;
		device.LastCmd = new TBool();
		device.LastCmd.code = TBool.TBoolCode.True;
		devices.add(device);
		CPSetHADeviceStatusResponse switched = (CPSetHADeviceStatusResponse) call(
				l -> client("demo", "demo1234").CPSetHADeviceStatus("1234", devices, l));

		assertEquals(TBool.TBoolCode.True, switched.Rep.ECReply.HADevices.get(0).LastCmd.code);
		assertEquals(TBool.TBoolCode.False, switched.Rep.ECReply.HADevices.get(1).LastCmd.code);
	}

	@Test
	public void disarmNeedsTheRightPinAndClearsTheAlarm() {
		TestSupport.login("home", "home1234", "4321");
		assertEquals(RGSystem.SystemStatusCode.ALARM, RGSystem.getInstance().getSystemStatusCode());
		TSysStatus disarm = new TSysStatus();
		disarm.code = TSysStatus.TSysStatusCode.Disarmed;

		CPArmResponse refused = (CPArmResponse) call(l -> client("home", "home1234").CPArm("1111", disarm, l));
		assertEquals(TASErrorCode.ASPinCodeRejected, refused.CPArmResult.code);
		assertEquals("true", TestSupport.service().value("home", "Rep/ECReply/AlmPend"));

		CPArmResponse done = (CPArmResponse) call(l -> client("home", "home1234").CPArm("4321", disarm, l));
		assertEquals(TASErrorCode.ASNoError, done.CPArmResult.code);
		assertFalse(done.Rep.ECReply.AlmPend);
		RGSystem.getInstance().setSystemStateAfterSetRequests(done.Rep);
		assertEquals(RGSystem.SystemStatusCode.DISARMED, RGSystem.getInstance().getSystemStatusCode());
	}

	private static WURequestClient client(String user, String password) {
		return new WURequestClient(user, password, TestSupport.serviceUrl());
	}

	/**
	 * Sends a request and waits for its one listener call; a failure fails the test.
	 */
	private static Object call(Consumer<WURequestClientListener> request) {
		final AtomicReference<Object> result = new AtomicReference<Object>();
		request.accept(new WURequestClientListener() {
			@Override
			public void onRequestDone(Object response) {
				result.set(response);
			}

			@Override
			public void onRequestFaild(String errorMessage) {
				result.set("failed: " + errorMessage);
			}
		});
		TestSupport.waitFor(() -> result.get() != null);
		assertFalse(String.valueOf(result.get()), result.get() instanceof String);
		return result.get();
	}
}
