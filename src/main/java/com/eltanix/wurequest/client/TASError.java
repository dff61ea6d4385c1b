/*
 * Enum holder for the error code most operation responses carry, read by constant name.
 */
package com.eltanix.wurequest.client;

public class TASError {
	public enum TASErrorCode {
		ASNoError, ASAuthRejected, ASPinCodeRejected, ASPanelOffline, ASLostConnection, ASRequestRejected, ASSystemReject, ASTimeout, ASGeneralError
	}

	public TASErrorCode code;
}
