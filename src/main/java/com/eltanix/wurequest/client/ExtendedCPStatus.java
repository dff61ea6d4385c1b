/*
 * Wrapper carrying the panel status reply inside several operation responses.
 */
package com.eltanix.wurequest.client;

public class ExtendedCPStatus {
	public CPStatusReply ECReply;
}
