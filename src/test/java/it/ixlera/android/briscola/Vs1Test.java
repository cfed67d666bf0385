/*
 * Drives a two-players-on-one-phone game under Robolectric, from the Home button to the
 * end-of-game dialog and on to a second game. Fake accelerometer events stand for tilting the
 * phone: a positive X reading makes G1 the one looking, a negative one makes it G2, and a flat
 * phone means nobody. The test checks which cards show their faces and which clicks count. inclina
 * needs sensori and accelerometro, which the test sets once the table activity is created.
 */
package it.ixlera.android.briscola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** Due giocatori sullo stesso telefono: l'accelerometro decide chi vede le carte. */
@RunWith(RobolectricTestRunner.class)
public class Vs1Test {

	private final BriscolaApplication app = BriscolaApplication.getInstance();
	private SensorManager sensori;
	private Sensor accelerometro;

	/**
	 * Runs after the test, pass or fail; if a table was opened, its controller is cancelled here
	 * rather than left running into the next test.
	 */
	@After
	public void fermaPartita() {
		if (app.controllerTavolo != null) app.controllerTavolo.cancel();
	}

	// il telefono inclinato lungo X; il tavolo lo legge al suo controllo periodico
	private void inclina(float x) {
		// The event carries gravity on Z (9.8) and the tilt on X; the test uses 9 for G1, -9 for
		// G2 and 0 for the phone lying flat.
		shadowOf(sensori).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometro).setValues(new float[] {x, 0f, 9.8f}).setTimestamp(1).build());
		// Advances the main looper's clock by 1.1 s and runs what is posted, so the table's
		// periodic check has read this event before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	/**
	 * Clicks only the first listed view that is visible, then stops; slots already played are
	 * skipped, and if none is visible nothing happens. With cAvversario1 hidden, tocca(tav,
	 * cAvversario1, cAvversario2, cAvversario3) clicks cAvversario2.
	 */
	private static void tocca(TavoloGraficoActivity tav, int... ids) {
		for (int id : ids) {
			View carta = tav.findViewById(id);
			if (carta.getVisibility() == View.VISIBLE) { carta.performClick(); return; }
		}
	}

	@Test
	public void partitaInDue() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ShadowAlertDialog.reset(); // il dialogo del consenso della Home
		home.findViewById(R.id.tvGioca2).performClick();
		// Only create runs here: the fake accelerometer is added to the activity's SensorManager
		// before start, postCreate, resume and visible, so it is already there during those steps.
		ActivityController<TavoloGraficoActivity> c = Robolectric.buildActivity(TavoloGraficoActivity.class,
				shadowOf(home).getNextStartedActivity()).create();
		TavoloGraficoActivity tav = c.get();
		sensori = (SensorManager) tav.getSystemService(Context.SENSOR_SERVICE);
		accelerometro = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensori).addSensor(accelerometro);
		c.start().postCreate(null).resume().visible();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tav.getRequestedOrientation());
		app.speedFactor = 0.1f; // in due non c'e' l'impostazione di velocita': attese brevi per il test

		// l'icona di aiuto apre le istruzioni
		tav.findViewById(R.id.imgVS1Help).performClick();
		AlertDialog aiuto = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Istruzioni", shadowOf(aiuto).getTitle().toString());
		aiuto.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait loop below stops at the first AlertDialog it sees, so the closed help dialog
		// must not count.
		ShadowAlertDialog.reset();

		// G1 inclina verso di se': vede le sue carte, quelle di G2 restano coperte e non si giocano
		Tavolo t = app.tavolo;
		inclina(9f);
		assertEquals("G1", t.giocatoreCheGuarda);
		// While G1 looks, G1's slot shows its card's own image and G2's slot shows some other
		// drawable, so G2's card stays face down.
		assertSame(t.getCartaGiocatore(0).img, ((ImageView) tav.findViewById(R.id.cGiocatore1)).getDrawable());
		assertNotSame(t.getCartaAvversario(0).img, ((ImageView) tav.findViewById(R.id.cAvversario1)).getDrawable());
		tocca(tav, R.id.cAvversario1);
		assertNull(t.avversario.getCartaGiocata());
		tocca(tav, R.id.cGiocatore1);
		inclina(-9f);
		assertEquals("G2", t.giocatoreCheGuarda);
		assertSame(t.getCartaAvversario(0).img, ((ImageView) tav.findViewById(R.id.cAvversario1)).getDrawable());
		tocca(tav, R.id.cAvversario1, R.id.cAvversario2, R.id.cAvversario3);
		// finche' qualcuno guarda la mano non si conta; col telefono piano si'
		Thread.sleep(100);
		assertEquals(0, t.giocate.size());
		inclina(0f);
		// Wall-clock cap of 120 s; past it the assert fails with "partita ferma" instead of
		// looping forever.
		long limite = System.currentTimeMillis() + 120000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null) {
			assertTrue("partita ferma", System.currentTimeMillis() < limite);
			// Each pass tilts toward whoever is enabled and plays their first visible card; when
			// neither is enabled the phone lies flat so the trick can be counted, and the short
			// sleep gives the game's threads time.
			if (t.isAbilitato(t.giocatore)) {
				inclina(9f);
				tocca(tav, R.id.cGiocatore1, R.id.cGiocatore2, R.id.cGiocatore3);
			} else if (t.isAbilitato(t.avversario)) {
				inclina(-9f);
				tocca(tav, R.id.cAvversario1, R.id.cAvversario2, R.id.cAvversario3);
			} else {
				inclina(0f);
				Thread.sleep(10);
			}
		}
		// A 40-card deck gives 20 tricks of two cards, and the card points of a deck add up to
		// 120.
		assertEquals(20, t.giocate.size());
		assertEquals(120, t.giocatore.punteggio + t.avversario.punteggio);
		AlertDialog fine = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("" + t.giocatore.punteggio, ((TextView) fine.findViewById(R.id.tvPuntiG1)).getText().toString());

		// OK: nuova partita sullo stesso tavolo, nessuno guarda
		fine.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(t, app.tavolo);
		// 34 is 40 cards less the 3 dealt to each of the two hands.
		assertEquals(34, app.tavolo.mazzo.size());
		assertNull(app.tavolo.giocatoreCheGuarda);
	}
}
