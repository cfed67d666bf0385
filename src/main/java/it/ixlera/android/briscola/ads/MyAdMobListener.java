/*
 * Sets the banner's visibility from the AdMob load callbacks: visible once an ad loads, gone on
 * failure, with the error code logged.
 */
package it.ixlera.android.briscola.ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import it.ixlera.android.briscola.BriscolaApplication;

/**
 * Mostra il banner solo quando un annuncio e' stato caricato.
 */
public class MyAdMobListener extends AdListener {

	public static String TAG = "MyAdMobListener";
	private AdView mAdView;

	public MyAdMobListener(AdView adView) {
		mAdView = adView;
	}

	@Override
	public void onAdLoaded() {
		mAdView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		BriscolaApplication.log(TAG, "onAdFailedToLoad() " + errorCode);
		// Hiding again also covers a later load that fails after an earlier ad was shown.
		mAdView.setVisibility(View.GONE);
	}
}
