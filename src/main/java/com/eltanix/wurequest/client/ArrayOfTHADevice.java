/*
 * List of THADevice items, written as one THADevice element each.
 */
package com.eltanix.wurequest.client;

import java.util.ArrayList;

public class ArrayOfTHADevice extends ArrayList<THADevice> {
}
