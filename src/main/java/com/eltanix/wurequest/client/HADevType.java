package com.eltanix.wurequest.client;

/**
 * Enum holder for a home automation device type, sent by name.
 */
public class HADevType {
	public enum HADevTypeCode {
		PGMToggle, PGMPulse
	}

	public HADevTypeCode code;
}
