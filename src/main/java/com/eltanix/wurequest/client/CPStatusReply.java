/*
 * Panel status snapshot: overall system state, ready, alarm, bell and power flags, and the
 * partitions, zones, home automation devices, device collections and users.
 */
package com.eltanix.wurequest.client;

public class CPStatusReply {
	public TSysStatus SysStat;
	public boolean SystemReady;
	public boolean AlmPend;
	public int BellStat;
	public boolean ArmNotAllowed;
	public boolean DisarmNotAllowed;
	public boolean AcLost;
	public boolean BatLow;
	public ArrayOfPartStsOrCtrl Partitions;
	public ArrayOfTCPZone Zones;
	public ArrayOfTHADevice HADevices;
	public ArrayOfTCPDevCol DevCollection;
	public ArrayOfTCPUser Users;
}
