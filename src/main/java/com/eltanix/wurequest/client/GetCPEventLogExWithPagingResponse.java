package com.eltanix.wurequest.client;

/**
 * Reply to the paged event log request: one page of records and a total count.
 */
public class GetCPEventLogExWithPagingResponse {
	public TASError GetCPEventLogExWithPagingResult;
	public ArrayOfTCPLogRecord Records;
	public int totalCount;
}
