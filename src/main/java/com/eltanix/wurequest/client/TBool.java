/*
 * Enum holder for a boolean the service sends as False or True.
 */
package com.eltanix.wurequest.client;

public class TBool {
	public enum TBoolCode {
		False, True
	}

	public TBoolCode code;
}
