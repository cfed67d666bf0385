package it.ixlera.android.briscola.web;

import android.app.Activity;

// TODO(issue 5): skeleton only, so that the build compiles
public class ManageWebActivity extends Activity {
	public static int CONVERT_WIFI = 0;
	public static int WAIT_AVVIA_PARTITA = 3000;
	public static int DELAY_NEXT_READ_MSG = 2000;
	public static int MAX_NUM_TENTATIVI_CONNECT = 10;
}
