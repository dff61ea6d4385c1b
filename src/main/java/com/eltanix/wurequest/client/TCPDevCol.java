/*
 * Devices of one device type, held together in a single list.
 */
package com.eltanix.wurequest.client;

public class TCPDevCol {
	public int DevType;
	public ArrayOfTCPDevice DevList;
}
