package com.eltanix;

import android.content.Context;

import com.eltanix.wurequest.client.TCPLogRecord;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.module.RGUser;

import java.util.ArrayList;

public class GeneralFunction {
	private static final int SOURCE_TYPE_PARTITION = 2;
	private static final int SOURCE_TYPE_GROUP = 3;

	/**
	 * The alarm location of a log record whose source is not a zone: the record's SourceName when
	 * given, else the source's kind and number ("Partition 2", "Group 1"), else the event name.
	 */
	public static String getNonZoneLocalizedName(TCPLogRecord record) {
		if (record.SourceName != null && record.SourceName.trim().length() > 0) {
			return record.SourceName;
		}
		Context context = RGUser.getInstance().getContext();
		switch (record.SourceType) {
		case SOURCE_TYPE_PARTITION:
			return context.getString(R.string.Partition) + " " + record.SourceID;
		case SOURCE_TYPE_GROUP:
			return context.getString(R.string.Group) + " " + record.SourceID;
		default:
			return record.EventName != null ? record.EventName : "";
		}
	}

	/**
	 * The event log record with that ViUID, or null.
	 */
	public static TCPLogRecord getEventByEventId(String viUID) {
		ArrayList<TCPLogRecord> eventLog = RGSystem.getInstance().getEventLog();
		if (viUID != null && eventLog != null) {
			for (TCPLogRecord record : eventLog) {
				if (viUID.equals(record.ViUID)) {
					return record;
				}
			}
		}
		return null;
	}
}
