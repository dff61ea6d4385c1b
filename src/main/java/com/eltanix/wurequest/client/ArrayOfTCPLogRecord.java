/*
 * List of TCPLogRecord items, written as one TCPLogRecord element each.
 */
package com.eltanix.wurequest.client;

import java.util.ArrayList;

public class ArrayOfTCPLogRecord extends ArrayList<TCPLogRecord> {
}
