/*
 * Plays against the phone under Robolectric, from Home through the Android screen to the table,
 * with the opponent set to Difficile and the speed to V3 in the preferences. gioca idles the main
 * looper and clicks the player's first visible card on their turn until the given condition holds.
 * The test uses it to reach a restarted game, a finished game and an abandoned one. Along the way
 * it checks the labels, the end dialog, the saved counters and history row, and the result code
 * the table returns.
 */
package it.ixlera.android.briscola;

import static it.ixlera.android.briscola.BluetoothTest.testo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.RisultatiServerTest;

import it.ixlera.android.briscola.vsandroid.ManageVsAndroidActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Partita contro Android: dalla Home al risultato salvato, con ricomincia e interruzione. */
@RunWith(RisultatiServerTest.Runner.class)	// la post https di fine partita come su Android
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VsAndroidTest {

	private final BriscolaApplication app = BriscolaApplication.getInstance();

	@After
	public void fermaPartita() {
		if (app.controllerTavolo != null) app.controllerTavolo.cancel();
	}

	// idle del main looper mentre i thread del gioco giocano, e il giocatore tocca una sua carta al suo turno
	private void gioca(Activity tav, BooleanSupplier fine) throws InterruptedException {
		// Wall-clock cap of 120 s for each call; past it the assert fails with "partita ferma".
		long limite = System.currentTimeMillis() + 120000;
		while (!fine.getAsBoolean()) {
			assertTrue("partita ferma", System.currentTimeMillis() < limite);
			// Each pass advances the main looper by 50 ms, running the UI work posted by the game
			// threads. It then clicks at most one card and sleeps 10 ms of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (app.tavolo.isGiocatoreAbilitato()) {
				for (int id : new int[] {R.id.cGiocatore1, R.id.cGiocatore2, R.id.cGiocatore3}) {
					View carta = tav.findViewById(id);
					if (carta.getVisibility() == View.VISIBLE) { carta.performClick(); break; }
				}
			}
			Thread.sleep(10);
		}
	}

	private TavoloGraficoActivity apriTavolo(ManageVsAndroidActivity manage) {
		manage.findViewById(R.id.tvGiocaVsAndroid).performClick();
		// The table is started for a result, so its intent comes from the started-for-result
		// record; setup then runs the whole start-up sequence up to visible.
		Intent intent = shadowOf(manage).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(TavoloGraficoActivity.class, intent).setup().get();
	}

	@Test
	public void partitaControAndroid() throws Exception {
		// commit writes synchronously, so both values are stored before the activities below are
		// built.
		app.prefs.edit().putString("PREF_TIPO_AVVERSARIO", "Difficile").putString("PREF_VELOCITA", "V3").commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ShadowAlertDialog.reset(); // il dialogo del consenso della Home
		home.findViewById(R.id.tvGioca1).performClick();
		ManageVsAndroidActivity manage = Robolectric.buildActivity(ManageVsAndroidActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("Livello: Difficile - Velocità: Veloci", testo(manage.getWindow().getDecorView(), R.id.tvLivello));

		TavoloGraficoActivity tav = apriTavolo(manage);
		assertEquals("Android Difficile", testo(tav.getWindow().getDecorView(), R.id.tvNomeA));
		assertTrue(app.tavolo.avversario instanceof AvversarioDifficile);

		// qualche mano, poi il menu ricomincia: carte nuove, punti a zero
		gioca(tav, () -> app.tavolo.mazzo.size() < 30);
		Tavolo vecchio = app.tavolo;
		// The options menu is built by hand on a RoboMenu, and its Ricomincia item is passed to
		// onOptionsItemSelected as a tap would pass it.
		RoboMenu menu = new RoboMenu(tav);
		tav.onCreateOptionsMenu(menu);
		tav.onOptionsItemSelected(menu.findItem(R.id.optRicomincia));
		assertNotSame(vecchio, app.tavolo);
		assertEquals(34, app.tavolo.mazzo.size());
		assertEquals("0", testo(tav.getWindow().getDecorView(), R.id.tvPtiTotaliG));

		// la nuova partita arriva al dialogo di fine
		gioca(tav, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog fine = ShadowAlertDialog.getLatestAlertDialog();
		View vista = fine.getWindow().getDecorView();
		int p1 = app.tavolo.giocatore.punteggio, p2 = app.tavolo.avversario.punteggio;
		assertEquals(120, p1 + p2);
		assertEquals("" + p1, testo(vista, R.id.tvPuntiG1));
		assertEquals("" + p2, testo(vista, R.id.tvPuntiG2));
		// Durata text such as Durata: 3' 07", with any number of minutes and two-digit seconds.
		assertTrue(testo(vista, R.id.tvDurata).matches("Durata: \\d+' \\d\\d\""));
		// Picks the label that must be visible: scores of 70 and 50 give tvHaiVinto, and 60 and 60
		// give tvPareggio.
		int esito = p1 > p2 ? R.id.tvHaiVinto : p1 == p2 ? R.id.tvPareggio : R.id.tvHaiPerso;
		assertEquals(View.VISIBLE, vista.findViewById(esito).getVisibility());

		// risultato salvato: totali, contatori del livello, storico tipo 1 col vincitore (un pareggio non ha riga)
		String chiave = p1 > p2 ? "VITTORIE" : p1 == p2 ? "PAREGGI" : "SCONFITTE";
		assertEquals(1, app.prefs.getInt("PREF_" + chiave, 0));
		assertEquals(1, app.prefs.getInt("MY_DIFFICULT_" + chiave, 0));
		app.db.open();
		Cursor righe = app.db.getAllEntriesPerTipo(1);
		// History of type 1 has no row after a draw; otherwise it has one row, whose PUNTI column
		// holds the larger of the two scores.
		assertEquals(p1 == p2 ? 0 : 1, righe.getCount());
		if (righe.moveToFirst()) assertEquals(Math.max(p1, p2), righe.getInt(BriscolaDBAdapter.PUNTI_COLUMN));
		righe.close();
		app.db.close();

		// OK chiude il tavolo
		fine.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the OK click posted, so the finishing state and result code are set before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tav.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tav).getResultCode());

		// nuova partita; Back col mazzo sotto 30 conta un'interruzione del livello
		tav = apriTavolo(manage);
		gioca(tav, () -> app.tavolo.mazzo.size() < 30);
		tav.onBackPressed();
		assertTrue(tav.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tav).getResultCode());
		assertEquals(1, app.prefs.getInt("MY_DIFFICULT_INTERRUZIONI", 0));
	}
}
