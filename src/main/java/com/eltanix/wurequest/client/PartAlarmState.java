/*
 * Enum holder for a partition's alarm state: none, audible or silent.
 */
package com.eltanix.wurequest.client;

public class PartAlarmState {
	public enum PartAlarmStateCode {
		NoAlarm, AudibleAlarm, SilentAlarm
	}

	public PartAlarmStateCode code;
}
