package com.eltanix.wurequest.client;

/**
 * Reply to GetVideoEvent: the error code and the video event.
 */
public class GetVideoEventResponse {
	public TASError GetVideoEventResult;
	public VideoEvent Event;
}
