/*
 * Enum holder for the overall system arm state, sent and read by constant name, such as Disarmed
 * or FullArm.
 */
package com.eltanix.wurequest.client;

public class TSysStatus {
	public enum TSysStatusCode {
		Undefined, Disarmed, FullArm, PartArm, PrmArm, PrmFullArm, PrmPartArm, SysPStatDis, SysPStatDis2, SysPStatPFul, SysPStatP1, SysPStatFP1, SysPStatP2, SysPStatFP2, SysPStatP1P2, SysPStatFP1P2
	}

	public TSysStatusCode code;
}
