/*
 * List of PartStsOrCtrl items, written as one PartStsOrCtrl element each.
 */
package com.eltanix.wurequest.client;

import java.util.ArrayList;

public class ArrayOfPartStsOrCtrl extends ArrayList<PartStsOrCtrl> {
}
