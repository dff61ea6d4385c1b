package com.eltanix.detectors;

import com.eltanix.HomeguardActivity;

// SKELETON: to be completed (issue 6).
public class DetectorsActivity extends HomeguardActivity {
}
