/*
 * One event log entry: time, priority, event name, source details and ViUID.
 */
package com.eltanix.wurequest.client;

public class TCPLogRecord {
	public SoapDate LogTime;
	public int Priority;
	public String EventName;
	public int SourceType;
	public int SourceID;
	public String SourceName;
	public String ViUID;
}
