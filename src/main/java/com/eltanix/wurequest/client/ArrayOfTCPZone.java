/*
 * List of TCPZone items, written as one TCPZone element each.
 */
package com.eltanix.wurequest.client;

import java.util.ArrayList;

public class ArrayOfTCPZone extends ArrayList<TCPZone> {
}
