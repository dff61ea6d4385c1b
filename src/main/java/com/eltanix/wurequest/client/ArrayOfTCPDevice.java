/*
 * List of TCPDevice items, written as one TCPDevice element each.
 */
package com.eltanix.wurequest.client;

import java.util.ArrayList;

public class ArrayOfTCPDevice extends ArrayList<TCPDevice> {
}
