package com.eltanix;

import com.eltanix.wurequest.client.TCPLogRecord;

// SKELETON: to be completed (issues 4 and 9).
public class GeneralFunction {
	public static String getNonZoneLocalizedName(TCPLogRecord record) {
		return null;
	}

	public static TCPLogRecord getEventByEventId(String viUID) {
		return null;
	}
}
