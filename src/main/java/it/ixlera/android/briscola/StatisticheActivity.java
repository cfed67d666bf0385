/*
 * Builds the statistics screen: overall counts and percentages on top, with one tab per opponent
 * type below. inizializzaUI reads the win, draw and loss counters from app.prefs and shows the
 * totals and their percentages. It then adds four tabs, each hosting its own activity, and selects
 * the first one. Each tab activity loads its own list of games when it is created.
 */
package it.ixlera.android.briscola;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

public class StatisticheActivity extends TabActivity {

	static public String TAG = "StatisticheActivity";

	private TextView tvGiocate, tvVittorie, tvPareggi, tvSconfitte;
	private TextView tvPercVittorie, tvPercPareggi, tvPercSconfitte;

	protected BriscolaApplication app;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.statistiche);

		app = BriscolaApplication.getInstance();

		inizializzaUI();
	}

	private void inizializzaUI() {

		View layout = findViewById(R.id.layoutSfondoStatistiche);
		app.setSfondoView(layout);

		tvGiocate = (TextView) findViewById(R.id.tvGiocate);
		tvVittorie = (TextView) findViewById(R.id.tvVittorie);
		tvPareggi = (TextView) findViewById(R.id.tvPareggi);
		tvSconfitte = (TextView) findViewById(R.id.tvSconfitte);
		
		int nVittorie = app.prefs.getInt("PREF_VITTORIE", 0);
		int nPareggi = app.prefs.getInt("PREF_PAREGGI", 0);
		int nSconfitte = app.prefs.getInt("PREF_SCONFITTE", 0);
		// The total is just the sum of the three stored counters; no separate games-played counter
		// is read.
		int nTotale = nVittorie + nPareggi + nSconfitte;
		
		tvGiocate.setText(""+nTotale);
		tvVittorie.setText(""+nVittorie);
		tvPareggi.setText(""+nPareggi);
		tvSconfitte.setText(""+nSconfitte);
		
		tvPercVittorie = (TextView) findViewById(R.id.tvPercVittorie);
		tvPercPareggi = (TextView) findViewById(R.id.tvPercPareggi);
		tvPercSconfitte = (TextView) findViewById(R.id.tvPercSconfitte);
		
		// This guard prevents a division by zero when no game has been recorded, which is why all
		// three percentages then show 0 %.
		if (nTotale != 0) {
			// The int product is divided by a double so the result is not truncated before
			// rounding. rint arrotonda le metà al pari: 1 vittoria e 7 sconfitte danno 12 e 88 (con round
			// 13 e 88, e i pareggi -1 %).
			int nPercVittorie = (int) Math.rint(nVittorie*100 / (nTotale*1.0));		
			int nPercSconfitte = (int) Math.rint(nSconfitte*100 / (nTotale*1.0));		
			// Draws are taken as the remainder so the three percentages always add up to 100. For
			// example, with 1 win, 1 draw and 1 loss, wins and losses round to 33 each and draws
			// get 34.
			int nPercPareggi = 100 - nPercVittorie - nPercSconfitte;
			
			tvPercVittorie.setText(nPercVittorie + " %");
			tvPercPareggi.setText(nPercPareggi + " %");
			tvPercSconfitte.setText(nPercSconfitte + " %");
		} else {
			tvPercVittorie.setText("0 %");
			tvPercPareggi.setText("0 %");
			tvPercSconfitte.setText("0 %");			
		}

		
		// One Intent variable is reused, but a new Intent is built before each tab so every tab
		// gets its own activity.
		Intent intent;
		
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Reusable TabSpec for each tab
		
		// VS ANDROID
		intent = new Intent().setClass(this, StatVsAndroidActivity.class);

		// Each tab needs a distinct tag; the indicator gives the visible label and the shared
		// arrow icon.
		spec = tabHost.newTabSpec("vsAndroid").setIndicator("vs Android",
				app.res.getDrawable(android.R.drawable.arrow_down_float))
				.setContent(intent);
		tabHost.addTab(spec);
		
		// VS 1 
		intent = new Intent().setClass(this, StatVs1Activity.class);

		spec = tabHost.newTabSpec("vs1").setIndicator("vs 1",
				app.res.getDrawable(android.R.drawable.arrow_down_float))
				.setContent(intent);
		tabHost.addTab(spec);
		
		// VS BT 
		intent = new Intent().setClass(this, StatVsBTActivity.class);

		spec = tabHost.newTabSpec("vsBT").setIndicator("vs Bluetooth",
				app.res.getDrawable(android.R.drawable.arrow_down_float))
				.setContent(intent);
		tabHost.addTab(spec);
		
		// VS WEB 
		intent = new Intent().setClass(this, StatVsWebActivity.class);

		spec = tabHost.newTabSpec("vsWeb").setIndicator("vs Internet",
				app.res.getDrawable(android.R.drawable.arrow_down_float))
				.setContent(intent);
		tabHost.addTab(spec);
		
		// Index 0 is the vs Android tab, because tabs are indexed in the order they were added.
		tabHost.setCurrentTab(0);
		


	}
}
