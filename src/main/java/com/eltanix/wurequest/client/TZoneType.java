/*
 * Enum holder for a zone's type, sent and read by name.
 */
package com.eltanix.wurequest.client;

public class TZoneType {
	public enum TZoneTypeCode {
		NotUsed, EntryExit, Perimeter, Interior, Fire, Panic, PIRCamera
	}

	public TZoneTypeCode code;
}
