package com.eltanix.settings;

import com.eltanix.HomeguardActivity;

// SKELETON: to be completed (issue 3).
public class SettingsActivity extends HomeguardActivity {
}
