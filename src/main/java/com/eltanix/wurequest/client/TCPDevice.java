/*
 * One device entry: number, description and an extra text field.
 */
package com.eltanix.wurequest.client;

public class TCPDevice {
	public int Num;
	public String Desc;
	public String Extra;
}
