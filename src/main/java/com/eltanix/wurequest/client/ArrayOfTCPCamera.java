/*
 * List of TCPCamera items, written as one TCPCamera element each.
 */
package com.eltanix.wurequest.client;

import java.util.ArrayList;

public class ArrayOfTCPCamera extends ArrayList<TCPCamera> {
}
