package it.ixlera.android.briscola.vsandroid;

import android.app.Activity;

// TODO(issue 3): skeleton only, so that the build compiles
public class ManageVsAndroidActivity extends Activity {
}
