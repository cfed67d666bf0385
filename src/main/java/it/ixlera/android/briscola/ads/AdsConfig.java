package it.ixlera.android.briscola.ads;

import java.util.HashMap;

/**
 * Probabilita' (0..1) di mostrare il banner, per chiave: 200 facile, 201 medio, 202 difficile
 * (vs Android), 203 partita via internet. Il server puo' cambiarle (getAdsConfig).
 */
public class AdsConfig {

	public HashMap<Integer, Float> hashAdsPercentage = new HashMap<Integer, Float>();

	public AdsConfig() {
		for (int key = 200; key <= 203; key++) hashAdsPercentage.put(key, 0f);
	}
}
