/*
 * List of GroupStsOrCtrl items, written as one GroupStsOrCtrl element each.
 */
package com.eltanix.wurequest.client;

import java.util.ArrayList;

public class ArrayOfGroupStsOrCtrl extends ArrayList<GroupStsOrCtrl> {
}
