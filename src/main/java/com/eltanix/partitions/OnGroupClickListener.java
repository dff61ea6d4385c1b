/*
 * Callback that receives the id of a clicked group button.
 */
package com.eltanix.partitions;

public interface OnGroupClickListener {
	void onClick(int groupId);
}
