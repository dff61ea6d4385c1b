/*
 * One partition's ID, arm, alarm and ready states, plus its groups.
 */
package com.eltanix.wurequest.client;

public class PartStsOrCtrl {
	public int ID;
	public PartArmState ArmedState;
	public PartAlarmState AlarmState;
	public PartReadyState ReadyState;
	public ArrayOfGroupStsOrCtrl Groups;
}
