/*
 * One video event: ViUID, camera ID, time and image count.
 */
package com.eltanix.wurequest.client;

public class VideoEvent {
	public String ViUID;
	public int CameraID;
	public SoapDate Time;
	public int NumOfImages;
}
