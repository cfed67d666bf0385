/*
 * Drives the statistics, settings, info, donation, sponsor and menu screens by clicking what the
 * user clicks, then checks texts, intents and stored preferences. apre() takes the next intent an
 * activity started and builds the target activity from that same intent, so each step follows a
 * real navigation. Test data goes straight into the shared BriscolaApplication: match rows through
 * app.db and win/draw/loss counters through app.prefs. Statistics tabs are built one by one by
 * scheda() and read row by row through riga(). Tests that create a table end it in a finally
 * block, because app.tavolo lives on the application object.
 */
package it.ixlera.android.briscola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Statistiche, impostazioni, info, donazione, pagina sponsor e menu, aperti come li apre l'utente. */
@RunWith(RobolectricTestRunner.class)
public class SchermateTest {

	private final BriscolaApplication app = BriscolaApplication.getInstance();

	/**
	 * Idling the main looper runs work the Home posted during setup before anything is clicked.
	 */
	private HomeActivity home() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return home;
	}

	/** L'activity che "da" ha appena avviato, creata come la creerebbe il sistema. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T apre(Activity da, Class<T> classe) {
		// Each call consumes one started intent, so calls must follow the order the activities
		// were started in; the class check fails fast on a wrong screen.
		Intent intent = shadowOf(da).getNextStartedActivity();
		assertEquals(classe.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(classe, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static String testo(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String testo(View riga, int id) {
		return ((TextView) riga.findViewById(id)).getText().toString();
	}

	/**
	 * Only the first player's score is set; the lists later show the opponent with 120 minus it,
	 * so 70 is shown against 50.
	 */
	private void salvaPartita(String nome, int punti, long durata, int tipo) {
		Giocatore g1 = new Giocatore(nome);
		g1.punteggio = punti;
		app.db.open();
		app.db.insertEntry(g1, new Giocatore("Android"), durata, tipo);
		app.db.close();
	}

	/**
	 * commit() writes synchronously, so an activity built right after reads the new counters.
	 */
	private void contatori(int v, int p, int s) {
		app.prefs.edit().putInt("PREF_VITTORIE", v).putInt("PREF_PAREGGI", p).putInt("PREF_SCONFITTE", s).commit();
	}

	/**
	 * Order: played, wins, draws, losses, then the three percentages; tests join them with spaces.
	 */
	private static String[] totali(StatisticheActivity st) {
		return new String[] {testo(st, R.id.tvGiocate), testo(st, R.id.tvVittorie), testo(st, R.id.tvPareggi),
				testo(st, R.id.tvSconfitte), testo(st, R.id.tvPercVittorie), testo(st, R.id.tvPercPareggi),
				testo(st, R.id.tvPercSconfitte)};
	}

	/** Le righe della scheda "tag", aperta con l'intent che le dà StatisticheActivity. */
	private ListView scheda(StatisticheActivity st, String tag) throws Exception {
		// The tab's content intent is taken from the TabHost spec and its activity is built on its
		// own, because the TabHost does not create it here.
		Intent intent = shadowOf(shadowOf(st.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		Class<? extends Activity> classe = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ListView lista = (ListView) Robolectric.buildActivity(classe, intent).setup().get().findViewById(R.id.listStatistiche);
		// Without measure and layout the ListView makes no child views, and getChildCount and
		// getChildAt would see none.
		lista.measure(0, 0);
		lista.layout(0, 0, 480, 800);
		return lista;
	}

	/** Rank, nome, punti, avversario, punti dell'avversario, tempo e giorno della riga "i". */
	private static String riga(ListView lista, int i) {
		View r = lista.getChildAt(i);
		return testo(r, R.id.tvRank) + " " + testo(r, R.id.tvNome) + " " + testo(r, R.id.tvPunti) + " "
				+ testo(r, R.id.tvAvversario) + " " + testo(r, R.id.tvPuntiAvversario) + " " + testo(r, R.id.tvTempo)
				+ " " + testo(r, R.id.tvGiorno);
	}

	@Test
	public void statisticheDallaHome() throws Exception {
		// installazione nuova: tutto a zero e schede vuote
		HomeActivity home = home();
		home.findViewById(R.id.tvStatistiche).performClick();
		StatisticheActivity st = apre(home, StatisticheActivity.class);
		// With no games every figure is 0 and the percentages show "0 %".
		assertEquals("0 0 0 0 0 % 0 % 0 %", String.join(" ", totali(st)));
		assertEquals(0, scheda(st, "vsAndroid").getChildCount());

		// The counters, not the five stored rows, give the totals: 2+1+1 makes 4 played, which is
		// 50, 25 and 25 percent.
		contatori(2, 1, 1);
		salvaPartita("Anna", 70, 125000, 1);
		salvaPartita("Anna", 90, 65000, 1);
		salvaPartita("Anna", 90, 61000, 1);
		salvaPartita("Bea", 60, 90000, 2);
		salvaPartita("Anna", 45, 3000, 4);
		home.findViewById(R.id.imgStat).performClick();
		st = apre(home, StatisticheActivity.class);
		assertEquals("4 2 1 1 50 % 25 % 25 %", String.join(" ", totali(st)));

		// vs Android: punteggio più alto prima, a pari punti la partita più corta
		ListView lista = scheda(st, "vsAndroid");
		assertEquals(3, lista.getChildCount());
		assertEquals("1 Anna 90 Android 30 1' 01\" oggi", riga(lista, 0));
		assertEquals("2 Anna 90 Android 30 1' 05\" oggi", riga(lista, 1));
		assertEquals("3 Anna 70 Android 50 2' 05\" oggi", riga(lista, 2));
		// ogni scheda mostra solo le partite del suo tipo
		assertEquals("1 Bea 60 Android 60 1' 30\" oggi", riga(scheda(st, "vs1"), 0));
		assertEquals(0, scheda(st, "vsBT").getChildCount());
		assertEquals("1 Anna 45 Android 75 0' 03\" oggi", riga(scheda(st, "vsWeb"), 0));
	}

	@Test
	public void percentualiSommanoCento() {
		// Each row is wins, draws, losses, then the expected percentages, which always sum to 100:
		// a third each gives 33, 34, 33; 1:0:7 (12.5 and 87.5) gives 12 and 88; 101:0:99 gives 50
		// and 50.
		int[][] casi = {{1, 1, 1, 33, 34, 33}, {1, 0, 7, 12, 0, 88}, {3, 0, 5, 38, 0, 62}, {0, 1, 0, 0, 100, 0}, {101, 0, 99, 50, 0, 50}};
		for (int[] c : casi) {
			contatori(c[0], c[1], c[2]);
			StatisticheActivity st = Robolectric.buildActivity(StatisticheActivity.class).setup().get();
			String[] t = totali(st);
			assertEquals(c[3] + " % " + c[4] + " % " + c[5] + " %", t[4] + " " + t[5] + " " + t[6]);
		}
	}

	@Test
	public void giornoDiversoDaOggi() {
		StatistichePartitaRow riga = new StatistichePartitaRow();
		riga.giorno = System.currentTimeMillis();
		assertEquals("oggi", riga.giornoToString());
		// Three days back must no longer read "oggi"; the exact text is not checked.
		riga.giorno -= 3L * 24 * 3600 * 1000;
		assertFalse(riga.giornoToString().equals("oggi"));
	}

	private String sommario(Activity imp, String chiave) {
		return ((android.preference.PreferenceActivity) imp).findPreference(chiave).getSummary().toString();
	}

	/** Tocca la voce "chiave" nella lista delle impostazioni, come l'utente. */
	private void tocca(ImpostazioniActivity imp, String chiave) {
		// The Preference is found by identity among the adapter's items, and clicking that row
		// opens it like a user tap; a missing key fails with its name.
		ListView lista = imp.getListView();
		Preference pref = imp.findPreference(chiave);
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			if (lista.getAdapter().getItem(i) == pref) {
				lista.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(chiave);
	}

	private void scegli(ImpostazioniActivity imp, String chiave, String voce) {
		tocca(imp, chiave);
		// The ListPreference dialog appears only after the looper runs; the item is picked by the
		// index of its stored value, not its label.
		ShadowLooper.idleMainLooper();
		int i = ((ListPreference) imp.findPreference(chiave)).findIndexOfValue(voce);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void impostazioniDallaHomeELeLegge() {
		HomeActivity home = home();
		home.findViewById(R.id.tvImpostazioni).performClick();
		ImpostazioniActivity imp = apre(home, ImpostazioniActivity.class);
		// Default summaries on a fresh install.
		assertEquals("Giocatore 1|Giocatore 2 (partite in due)|Bergamasche|Verde|Medio|Normali",
				sommario(imp, "PREF_NOME_G1") + "|" + sommario(imp, "PREF_NOME_G2") + "|" + sommario(imp, "PREF_MAZZO")
				+ "|" + sommario(imp, "PREF_COL_TAVOLO") + "|" + sommario(imp, "PREF_TIPO_AVVERSARIO") + "|"
				+ sommario(imp, "PREF_VELOCITA"));

		// For the name, the text is typed into the dialog's field and then confirmed with the
		// positive button, which saves it.
		tocca(imp, "PREF_NOME_G1");
		((EditTextPreference) imp.findPreference("PREF_NOME_G1")).getEditText().setText("Mario");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		scegli(imp, "PREF_TIPO_AVVERSARIO", "Difficile");
		scegli(imp, "PREF_VELOCITA", "V3");
		scegli(imp, "PREF_MAZZO", "bg");
		scegli(imp, "PREF_COL_TAVOLO", "verde");
		// Summaries show labels ("V3" reads "Veloci"), while prefs keep the stored values, checked
		// on the next line.
		assertEquals("Mario|Difficile|Veloci|Bergamasche|Verde", sommario(imp, "PREF_NOME_G1") + "|"
				+ sommario(imp, "PREF_TIPO_AVVERSARIO") + "|" + sommario(imp, "PREF_VELOCITA") + "|"
				+ sommario(imp, "PREF_MAZZO") + "|" + sommario(imp, "PREF_COL_TAVOLO"));
		assertEquals("Difficile V3", app.prefs.getString("PREF_TIPO_AVVERSARIO", "") + " " + app.prefs.getString("PREF_VELOCITA", ""));

		// tolte le spunte, il tavolo non mostra punti né chat
		tocca(imp, "PREF_PTI_PARZIALI");
		tocca(imp, "PREF_PTI_TOTALI");
		tocca(imp, "PREF_CHAT_ENABLED");
		app.tipoPartita = 1;
		app.creaNuovoTavolo(null);
		app.controllerTavolo = new GestoreTavolo();
		TavoloGraficoActivity tav = Robolectric.buildActivity(TavoloGraficoActivity.class).setup().get();
		try {
			assertEquals("Mario", app.tavolo.giocatore.nome);
			assertEquals(" OFF", testo(tav, R.id.tvChat));
			assertEquals(View.INVISIBLE, tav.findViewById(R.id.tvPtiTotaliG).getVisibility());
			// With partial points off, showing 11 points must not write "+11".
			tav.showPunti(app.tavolo.giocatore, 11);
			assertFalse(testo(tav, R.id.tvPtiParzialiG).equals("+11"));
		} finally {
			app.tavolo.concludiPartita();
		}
	}

	@Test
	public void impostazioniValoriSconosciuti() {
		app.prefs.edit().putString("PREF_MAZZO", "xx").putString("PREF_COL_TAVOLO", "blu")
				.putString("PREF_TIPO_AVVERSARIO", "Esperto").putString("PREF_VELOCITA", "V9").commit();
		ImpostazioniActivity imp = Robolectric.buildActivity(ImpostazioniActivity.class).setup().get();
		// Unknown stored values fall back to the first labels; the opponent becomes "Facile", not
		// the "Medio" default seen before.
		assertEquals("Bergamasche|Verde|Facile|Normali", sommario(imp, "PREF_MAZZO") + "|" + sommario(imp, "PREF_COL_TAVOLO")
				+ "|" + sommario(imp, "PREF_TIPO_AVVERSARIO") + "|" + sommario(imp, "PREF_VELOCITA"));
	}

	@Test
	public void infoDallIconaDellaHome() {
		HomeActivity home = home();
		home.findViewById(R.id.imgInfo).performClick();
		assertEquals("Briscola 1.0", testo(apre(home, InfoActivity.class), R.id.tvInfoVersione));
	}

	@Test
	public void donazioneSenzaProdotti() {
		HomeActivity home = home();
		home.findViewById(R.id.imgDonazione).performClick();
		DonationActivity don = apre(home, DonationActivity.class);
		// With no products offered the avatar area stays hidden, and "no grazie" closes the
		// screen.
		assertTrue(app.billingClient.isReady());
		assertEquals(View.INVISIBLE, don.findViewById(R.id.avatarLayout).getVisibility());
		don.findViewById(R.id.tvNoGrazie).performClick();
		assertTrue(don.isFinishing());
	}

	private static void tap(View v) {
		// Sends a real down/up touch pair 50 ms apart at (1,1), then idles, so touch listeners
		// react and not only click listeners.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void paginaSponsor() {
		AppSponsorActivity sp = Robolectric.buildActivity(AppSponsorActivity.class).setup().get();
		int i = sp.indexAppSponsor;
		assertEquals(app.res.getStringArray(R.array.sponsor_appname)[i], testo(sp, R.id.tvAppSponsor));
		assertEquals(app.res.getStringArray(R.array.sponsor_titolo)[i], testo(sp, R.id.txtSponsor01));

		// indietro non fa nulla; "chiudi" funziona solo dopo un secondo
		sp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		sp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		tap(sp.findViewById(R.id.tvClose));
		assertFalse(sp.isFinishing());
		// Moves the looper clock forward by WAITING_TIME, after which the same tap on "chiudi"
		// closes the page.
		ShadowLooper.idleMainLooper(AppSponsorActivity.WAITING_TIME, TimeUnit.MILLISECONDS);
		tap(sp.findViewById(R.id.tvClose));
		assertTrue(sp.isFinishing());

		// l'icona chiude subito; il tocco sulla voce apre il suo indirizzo
		sp = Robolectric.buildActivity(AppSponsorActivity.class).setup().get();
		// The sponsor entry opens the URL at the same index as the shown name; the icon then
		// closes without waiting.
		sp.findViewById(R.id.layoutAppSponsor).performClick();
		Intent vista = shadowOf(sp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, vista.getAction());
		assertEquals(app.res.getStringArray(R.array.sponsor_url)[sp.indexAppSponsor], vista.getDataString());
		tap(sp.findViewById(R.id.imgClose));
		assertTrue(sp.isFinishing());
	}

	private static Menu menu(Activity a) {
		// RoboMenu is a fake menu filled by the activity's own onCreateOptionsMenu, so item counts
		// and ids match the real menu.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void menuDellaHomeEDelTavolo() {
		HomeActivity home = home();
		Menu m = menu(home);
		assertEquals(3, m.size());
		home.onOptionsItemSelected(m.findItem(R.id.optImpostazioni));
		apre(home, ImpostazioniActivity.class);
		home.onOptionsItemSelected(m.findItem(R.id.optInfo));
		apre(home, InfoActivity.class);

		// tavolo della partita in due, aperto dalla Home
		home.findViewById(R.id.tvGioca2).performClick();
		TavoloGraficoActivity tav = apre(home, TavoloGraficoActivity.class);
		try {
			m = menu(tav);
			// Four items in a game for two; "ricomincia" must replace app.tavolo with a new
			// running game.
			assertEquals(4, m.size());
			Tavolo vecchio = app.tavolo;
			tav.onOptionsItemSelected(m.findItem(R.id.optRicomincia));
			assertNotSame(vecchio, app.tavolo);
			assertTrue(app.tavolo.isPartitaInCorso());
			tav.onOptionsItemSelected(m.findItem(R.id.optStat));
			apre(tav, StatisticheActivity.class);
			tav.onOptionsItemSelected(m.findItem(R.id.optInfo));
			apre(tav, InfoActivity.class);
			tav.onOptionsItemSelected(m.findItem(R.id.optHome));
			assertEquals(HomeActivity.class.getName(), shadowOf(tav).getNextStartedActivity().getComponent().getClassName());
			assertTrue(tav.isFinishing());

			// Bluetooth e Internet: niente "ricomincia"
			app.tipoPartita = BriscolaApplication.GIOCA_VS_INTERNET;
			m = menu(tav);
			assertEquals(3, m.size());
			assertNull(m.findItem(R.id.optRicomincia));
		} finally {
			app.tavolo.concludiPartita();
		}
		// "Esci" on the Home ends the activity.
		home.onOptionsItemSelected(menu(home).findItem(R.id.optEsci));
		assertTrue(home.isFinishing());
	}
}
