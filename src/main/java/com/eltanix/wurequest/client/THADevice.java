/*
 * One home automation device: ID, name, type and last command.
 */
package com.eltanix.wurequest.client;

public class THADevice {
	public int ID;
	public String Name;
	public HADevType DeviceType;
	public TBool LastCmd;
}
