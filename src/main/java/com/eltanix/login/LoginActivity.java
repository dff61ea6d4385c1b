package com.eltanix.login;

import android.app.Activity;

// SKELETON: to be completed (issue 3).
public class LoginActivity extends Activity {
}
