/*
 * Enum holder for a zone's status: off, on or bypassed.
 */
package com.eltanix.wurequest.client;

public class TZStatus {
	public enum TZStatusCode {
		Off, On, Bypassed
	}

	public TZStatusCode code;
}
