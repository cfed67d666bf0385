/*
 * Wraps one activity's AdView. setView stores the view and hides it, showBanner builds a request
 * and attaches a MyAdMobListener that shows or hides the banner by load outcome, and resume, pause
 * and destroy forward the lifecycle. setView must run before the other methods, since each of them
 * uses the stored view.
 */
package it.ixlera.android.briscola.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import it.ixlera.android.briscola.BriscolaApplication;

/**
 * Gestisce il banner (AdView) di una activity: nascosto finche' showBanner non lo carica.
 */
public class MyAdManager {

	public static String TAG = "MyAdManager";
	private AdView mAdView;

	public MyAdManager(Activity activity) {
	}

	public void setView(AdView adView) {
		mAdView = adView;
		mAdView.setVisibility(View.GONE);
	}

	public void showBanner() {
		BriscolaApplication.log(TAG, "showBanner()");
		// The "npa" extra set to "1" in the AdMob network extras asks for non-personalized ads.
		AdRequest.Builder builder = new AdRequest.Builder();
		// richiesta non personalizzata se l'utente non ha dato il consenso
		if (BriscolaApplication.getInstance().mShowNonPersonalizedAdRequests) {
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		// A fresh listener is attached before loadAd so that this load's outcome reaches it.
		mAdView.setAdListener(new MyAdMobListener(mAdView));
		mAdView.loadAd(builder.build());
	}

	public void resume() { mAdView.resume(); }

	public void pause() { mAdView.pause(); }

	public void destroy() { mAdView.destroy(); }
}
