package com.eltanix.cameras;

// SKELETON: to be completed (issue 8).
public class CameraViewModel {
	public int camId;
}
