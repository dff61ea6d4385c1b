/*
 * One zone: ID, name, type, status and association CSV string.
 */
package com.eltanix.wurequest.client;

public class TCPZone {
	public int ID;
	public String Name;
	public TZoneType ZoneType;
	public TZStatus Status;
	public String PartAssociationCSV;
}
