package com.eltanix.wurequest.client;

/**
 * Image holds one image of the event as base64-encoded JPEG.
 */
public class GetVideoEventImageResponse {
	public TASError GetVideoEventImageResult;
	public String Image;
}
