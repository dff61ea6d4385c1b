package com.eltanix.cameras;

/**
 * A row of the cameras list: an IP camera (its camera ID) or a PIR camera zone (its zone ID).
 */
public class CameraViewModel {
	public int camId;
	public String name;

	public CameraViewModel(int camId, String name) {
		this.camId = camId;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
