/*
 * One IP camera: ID, type, name, association CSV, live view and snapshot URLs, and login.
 */
package com.eltanix.wurequest.client;

public class TCPCamera {
	public int ID;
	public int Type;
	public String Name;
	public String PartAssociationCSV;
	public String LiveViewURL;
	public String SnapshotURL;
	public String UserName;
	public String Password;
}
