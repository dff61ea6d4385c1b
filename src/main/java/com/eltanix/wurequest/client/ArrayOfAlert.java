/*
 * List of Alert items, written as one Alert element per item.
 */
package com.eltanix.wurequest.client;

import java.util.ArrayList;

public class ArrayOfAlert extends ArrayList<Alert> {
}
