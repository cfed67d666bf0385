/*
 * Shows the app name followed by its version name on the info screen, reading the version from the
 * package manager when the activity is created.
 */
package it.ixlera.android.briscola;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Informazioni: nome e versione della App.
 */
public class InfoActivity extends Activity {

	public static String TAG = "InfoActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they would find no views.
		setContentView(R.layout.info);

		BriscolaApplication app = BriscolaApplication.getInstance();
		app.setSfondoView(findViewById(R.id.layoutSfondoInfo));

		// Stays empty if the package lookup throws, so the text shown is then just the app name
		// and a trailing space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {}
		((TextView) findViewById(R.id.tvInfoVersione)).setText(getString(R.string.app_name) + " " + version);
	}
}
