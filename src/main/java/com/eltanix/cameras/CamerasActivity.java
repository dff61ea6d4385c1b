package com.eltanix.cameras;

import com.eltanix.HomeguardActivity;

// SKELETON: to be completed (issue 8).
public class CamerasActivity extends HomeguardActivity {
}
