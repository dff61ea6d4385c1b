/*
 * Flags telling whether cameras and home automation are allowed.
 */
package com.eltanix.wurequest.client;

public class TELAllowedOptions {
	public boolean AllowCameras;
	public boolean AllowHomeAutomation;
}
