/*
 * Checks the home screen: button labels and version line, the ad-consent dialog on first launch,
 * whether the choice persists, and the cleanup of saved player names. avvia builds HomeActivity
 * and idles the main looper so work posted during startup has run before any assertion. Consent
 * state is read through ConsentInformation and the application's mShowNonPersonalizedAdRequests
 * flag.
 */
package it.ixlera.android.briscola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private HomeActivity avvia() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return home;
	}

	private String testo(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void homeMostraIBottoniELaVersione() {
		HomeActivity home = avvia();
		assertEquals("Gioca contro Android", testo(home, R.id.tvGioca1));
		assertEquals("Gioca in due", testo(home, R.id.tvGioca2));
		assertEquals("Gioca via Bluetooth", testo(home, R.id.tvGioca3));
		assertEquals("Gioca via Internet", testo(home, R.id.tvGioca4));
		assertEquals("(1.0) \u00A9 Ixlera", testo(home, R.id.txtVersion));
	}

	@Test
	public void consensoAlPrimoAvvioSalvaLaScelta() {
		HomeActivity home = avvia();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Refusing personalised ads stores NON_PERSONALIZED and sets the application flag.
		dialog.findViewById(R.id.btn_eu_consent_no).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Grazie!", ShadowToast.getTextOfLatestToast());
		assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(home).getConsentStatus());
		assertTrue(BriscolaApplication.getInstance().mShowNonPersonalizedAdRequests);

		// al secondo avvio il dialogo non compare: la scelta resta
		ShadowAlertDialog.reset();
		avvia();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(BriscolaApplication.getInstance().mShowNonPersonalizedAdRequests);

		// The consent entry on home reopens the dialog; accepting switches to PERSONALIZED and
		// clears the flag.
		home.findViewById(R.id.tvGDPR).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_eu_consent_yes).performClick();
		assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(home).getConsentStatus());
		assertFalse(BriscolaApplication.getInstance().mShowNonPersonalizedAdRequests);
	}

	@Test
	public void nomiSalvatiSenzaTabEACapo() {
		BriscolaApplication app = BriscolaApplication.getInstance();
		// A tab and a newline are stored in the name; startup must strip them. The missing second
		// name gets the default "Giocatore 2".
		app.prefs.edit().putString("PREF_NOME_G1", "Ma\trio\n").commit();
		avvia();
		assertEquals("Mario", app.prefs.getString("PREF_NOME_G1", null));
		assertEquals("Giocatore 2", app.prefs.getString("PREF_NOME_G2", null));
	}
}
