package com.eltanix.partitions;

import com.eltanix.HomeguardActivity;

// SKELETON: to be completed (issue 5).
public class PartitionActivity extends HomeguardActivity {
}
