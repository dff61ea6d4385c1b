/*
 * One user entry, given by its ID and name.
 */
package com.eltanix.wurequest.client;

public class TCPUser {
	public int ID;
	public String Name;
}
