/*
 * List of TCPDevCol items, written as one TCPDevCol element each.
 */
package com.eltanix.wurequest.client;

import java.util.ArrayList;

public class ArrayOfTCPDevCol extends ArrayList<TCPDevCol> {
}
