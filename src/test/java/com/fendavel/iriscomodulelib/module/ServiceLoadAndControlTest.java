/*
 * Logs in as demo against the freshly reset TestSupport service and checks the counts and values
 * that RGSystem and RGUser hold after the initial load.
 */
package com.fendavel.iriscomodulelib.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltanix.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The initial load against the service stand-in.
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
		// Two of the six kept zones are open when all partitions (-1) are counted.
		assertEquals(2, system.getAllOpenZonesForPartition(-1).size());
		assertEquals(5, system.getEventLog().size());
		assertEquals("VE-DEMO-0001", system.getLastAlarmEvent().ViUID);
		assertEquals(2, system.getUserAlerts().size());
		assertEquals(3, system.getCameras().size());
		assertEquals(2, system.getDevices().size());
		assertTrue(RGUser.getInstance().isWUAPIGreaterOrEqualsThen("3.9.0.4"));
	}
}
