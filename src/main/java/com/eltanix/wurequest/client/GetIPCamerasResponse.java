package com.eltanix.wurequest.client;

/**
 * Reply to GetIPCameras: the error code and the camera list.
 */
public class GetIPCamerasResponse {
	public TASError GetIPCamerasResult;
	public ArrayOfTCPCamera Cameras;
}
