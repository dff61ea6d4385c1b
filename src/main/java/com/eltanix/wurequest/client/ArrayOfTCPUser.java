/*
 * List of TCPUser items, written as one TCPUser element each.
 */
package com.eltanix.wurequest.client;

import java.util.ArrayList;

public class ArrayOfTCPUser extends ArrayList<TCPUser> {
}
