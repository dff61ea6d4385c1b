/*
 * Enum holder for a partition's ready state, sent and read by name.
 */
package com.eltanix.wurequest.client;

public class PartReadyState {
	public enum PartReadyStateCode {
		NotReady, AwayReady, PartReady
	}

	public PartReadyStateCode code;
}
