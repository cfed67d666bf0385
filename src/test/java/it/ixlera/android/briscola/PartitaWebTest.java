package it.ixlera.android.briscola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.RisultatiServerTest;

import it.ixlera.android.briscola.web.ManageWebActivity;
import it.ixlera.android.briscola.web.WebServerConnection;
import it.ixlera.briscola.stub.GameServerStub;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Partita via internet: l'app contro un avversario che il test gioca via HTTP attraverso il server
 * di gioco sostituto (stubs/server). Chi chiede la partita fa il client, chi accetta il server.
 */
@RunWith(RisultatiServerTest.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PartitaWebTest {

	static final String SCRIPT = "https://www.cardgame-server.example/android/script/_android_briscola_";
	static final int[] PUNTI = {0, 11, 0, 10, 0, 0, 0, 0, 2, 3, 4};
	static final int[] PESO = {0, 100, 10, 90, 20, 30, 40, 50, 60, 70, 80};

	@BeforeClass public static void avviaServer() throws Exception { GameServerStub.avvia(); }
	@AfterClass public static void fermaServer() { GameServerStub.ferma(); }

	BriscolaApplication app;
	String mioId;
	ActivityController<ManageWebActivity> lobby;
	TavoloGraficoActivity tavolo;
	Intent aperto;
	List<Peer> peers = new ArrayList<>();

	/** L'avversario: un altro giocatore collegato al server, con la sua mano di tre posti. */
	class Peer {
		final String id;
		final String[] mano = new String[3];
		final List<String> ricevuti = new ArrayList<>();

		Peer(String id, String nome) {
			this.id = id;
			get("login", "android_id=" + id + "&nome_giocatore=" + nome + "&country_code=it");
			peers.add(this);
		}

		String get(String pagina, String query) {
			try (InputStream in = new URL(SCRIPT + pagina + ".php?" + query).openStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}

		String leggiConn(String pagina) {
			return URLDecoder.decode(get(pagina, "android_id=" + id));
		}

		void scrivi(String pagina, String msg) {
			get(pagina, "android_id_dest=" + mioId + "&android_id_mitt=" + id + "&msg=" + URLEncoder.encode(msg));
		}

		List<String> leggi() {
			String s = get("read_play_multiple", "android_id_dest=" + id + "&android_id_mitt=" + mioId);
			List<String> msgs = s.isEmpty() ? new ArrayList<>() : Arrays.asList(s.split("<>"));
			ricevuti.addAll(msgs);
			return msgs;
		}

		void pesca(String carta) {
			for (int i = 0; i < 3; i++) if (mano[i] == null) { mano[i] = carta; return; }
		}

		/** Gioca la prima carta in mano, col suo posto. */
		String gioca() {
			for (int i = 0; i < 3; i++) if (mano[i] != null) {
				String carta = mano[i];
				mano[i] = null;
				scrivi("write_play", "5\t" + carta + "\t" + i);
				return carta;
			}
			throw new AssertionError("mano vuota");
		}
	}

	@Before
	public void prepara() {
		app = BriscolaApplication.getInstance();
		app.prefs.edit().putString("PREF_NOME_G1", "Aldo").commit();
		mioId = new WebServerConnection(app).MY_ANDROID_ID;
		// dalla Home (risposto al consenso): "Gioca via Internet"
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_eu_consent_no).performClick();
		home.findViewById(R.id.tvGioca4).performClick();
		lobby = Robolectric.buildActivity(ManageWebActivity.class, shadowOf(home).getNextStartedActivity()).setup();
	}

	@After
	public void chiudi() {
		lobby.pause().stop().destroy();
		for (Peer p : peers) p.get("logout", "android_id=" + p.id);
	}

	/** Fa girare il looper principale (e i suoi timer) finché la condizione vale (al massimo 30 s). */
	static void aspetta(BooleanSupplier condizione) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condizione.getAsBoolean()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("tempo scaduto");
	}

	static Dialog dialogoAperto() {
		Dialog d = ShadowDialog.getLatestDialog();
		return (d != null && d.isShowing()) ? d : null;
	}

	static String testo(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** L'utente gioca la prima carta che ha, quando tocca a lui. */
	void giocaSeTocca() {
		if (!app.tavolo.isAbilitato(app.tavolo.giocatore)) return;
		for (int id : new int[]{R.id.cGiocatore1, R.id.cGiocatore2, R.id.cGiocatore3}) {
			View carta = tavolo.findViewById(id);
			if (carta.getVisibility() == View.VISIBLE) { carta.performClick(); return; }
		}
	}

	void apriTavolo() throws InterruptedException {
		aspetta(() -> shadowOf(lobby.get()).peekNextStartedActivity() != null);
		aperto = shadowOf(lobby.get()).getNextStartedActivity();
		tavolo = Robolectric.buildActivity(TavoloGraficoActivity.class, aperto).setup().get();
		app.speedFactor = 0.1f;
	}

	/** L'utente tocca il peer nell'elenco degli avversari in linea: l'app chiede la partita. */
	void chiedi(Peer p, String riga) throws InterruptedException {
		ListView elenco = lobby.get().findViewById(R.id.listAvversariWeb);
		aspetta(() -> elenco.getAdapter().getCount() == 1);
		assertEquals(riga, elenco.getAdapter().getItem(0));
		shadowOf(elenco).performItemClick(0);
	}

	/** Il peer chiede una partita; l'utente risponde sì o no; il peer legge la risposta. */
	String rispondi(Peer p, int bottone) throws InterruptedException {
		aspetta(() -> p.get("get_lista_avversari", "android_id=" + p.id).contains(mioId));
		p.scrivi("write_conn", "0\tCarla\t-\t" + p.id + "\tit");
		aspetta(() -> dialogoAperto() != null);
		assertEquals("Carla ti chiede una partita", shadowOf((AlertDialog) dialogoAperto()).getMessage());
		((AlertDialog) dialogoAperto()).getButton(bottone).performClick();
		String[] risposta = {""};
		aspetta(() -> !(risposta[0] = p.leggiConn("read_conn_a")).isEmpty());
		return risposta[0];
	}

	/** Il peer accetta da client: avvia la partita, l'app (server) apre il tavolo. */
	Peer accetta(String id) throws InterruptedException {
		Peer p = new Peer(id, "Carla");
		assertEquals("1\tAldo", rispondi(p, DialogInterface.BUTTON_POSITIVE));
		p.scrivi("write_play", "3\t");
		Thread.sleep(1000);   // l'avvio del client può arrivare prima che il tavolo del server sia aperto
		apriTavolo();
		return p;
	}

	/** Il peer gioca da client finché la condizione vale: quando la mano è sua o l'app ha giocato. */
	void giocaDaClient(Peer p, BooleanSupplier fine) throws InterruptedException {
		List<String> diMano = new ArrayList<>();
		int[] giocate = {0, 0};
		aspetta(() -> {
			giocaSeTocca();
			for (String m : p.leggi()) {
				String[] parti = m.split("\t");
				if (parti[0].equals("4")) p.pesca(parti[1] + "\t" + parti[2]);
				if (parti[0].equals("6")) diMano.add(parti[1]);
				if (parti[0].equals("5")) giocate[1]++;
			}
			int t = giocate[0];
			if (t < 20 && diMano.size() > t && (diMano.get(t).equals("CLIENT") || giocate[1] > t)) { p.gioca(); giocate[0]++; }
			return fine.getAsBoolean();
		});
	}

	/** La prima carta vince se la seconda non è dello stesso seme né briscola, o se è più debole. */
	static boolean primaVince(String c1, String c2, String briscola) {
		String[] a = c1.split("\t"), b = c2.split("\t");
		if (a[1].equals(b[1])) return PESO[Integer.parseInt(a[0])] > PESO[Integer.parseInt(b[0])];
		return !b[1].equals(briscola.split("\t")[1]);
	}

	static int punti(String carta) {
		return PUNTI[Integer.parseInt(carta.split("\t")[0])];
	}

	Map<String, String> risultato(String pagina, String chiave, String valore) throws InterruptedException {
		List<Map<String, String>> trovati = new ArrayList<>();
		aspetta(() -> {
			synchronized (GameServerStub.class) {
				for (Map<String, String> r : GameServerStub.risultati) if (pagina.equals(r.get("pagina")) && valore.equals(r.get(chiave))) trovati.add(r);
			}
			return !trovati.isEmpty();
		});
		return trovati.get(0);
	}

	@Test
	public void chiedoUnaPartitaEGiocoDaClient() throws Exception {
		Peer p = new Peer("peer-client", "Bruno");
		chiedi(p, "Bruno (it)");
		String[] richiesta = {""};
		aspetta(() -> !(richiesta[0] = p.leggiConn("read_conn_q")).isEmpty());
		assertEquals(Arrays.asList("0", "Aldo", "-", mioId), Arrays.asList(richiesta[0].split("\t")).subList(0, 4));
		p.scrivi("write_conn", "1\tBruno");
		apriTavolo();

		// il peer fa il server: aspetta l'avvio del client, distribuisce e arbitra le mani
		aspetta(() -> p.get("read_play_avvia", "android_id_dest=" + p.id + "&android_id_mitt=" + mioId).equals("OK"));
		List<String> mazzo = new ArrayList<>();
		for (String seme : Mazzo.SEMI) for (int n = 1; n <= 10; n++) mazzo.add(n + "\t" + seme);
		Collections.shuffle(mazzo);
		for (int i = 0; i < 3; i++) {
			p.pesca(mazzo.remove(0));
			p.scrivi("write_play", "4\t" + mazzo.remove(0));
		}
		String briscola = mazzo.get(mazzo.size() - 1);
		p.scrivi("write_play", "7\t" + briscola);
		p.scrivi("write_play", "6\tCLIENT");
		boolean peerDiMano = false;
		int puntiPeer = 0;
		for (int mano = 0; mano < 20; mano++) {
			String mia = peerDiMano ? p.gioca() : null;
			String[] sua = {null};
			aspetta(() -> {
				giocaSeTocca();
				for (String m : p.leggi()) if (m.startsWith("5\t")) sua[0] = m.substring(2, m.lastIndexOf('\t'));
				return sua[0] != null;
			});
			if (!peerDiMano) mia = p.gioca();
			aspetta(() -> app.tavolo.nCarteSulTavolo == -1);   // mano chiusa anche dall'app
			boolean vincePeer = peerDiMano ? primaVince(mia, sua[0], briscola) : !primaVince(sua[0], mia, briscola);
			if (vincePeer) puntiPeer += punti(mia) + punti(sua[0]);
			if (!mazzo.isEmpty()) {
				String c1 = mazzo.remove(0), c2 = mazzo.remove(0);
				p.pesca(vincePeer ? c1 : c2);
				p.scrivi("write_play", "4\t" + (vincePeer ? c2 : c1));
			}
			peerDiMano = vincePeer;
			if (mano < 19) p.scrivi("write_play", "6\t" + (peerDiMano ? "SERVER" : "CLIENT"));
		}

		aspetta(() -> dialogoAperto() != null && dialogoAperto().findViewById(R.id.tvPuntiG1) != null);
		Dialog fine = dialogoAperto();
		assertEquals("" + puntiPeer, testo(fine, R.id.tvPuntiG2));
		assertEquals("" + (120 - puntiPeer), testo(fine, R.id.tvPuntiG1));
		assertEquals("Bruno", testo(fine, R.id.tvG2));
		assertEquals(View.VISIBLE, fine.findViewById(R.id.imgCountryG1).getVisibility());
		assertEquals(View.VISIBLE, fine.findViewById(R.id.imgCountryG2).getVisibility());
		app.db.open();
		assertEquals(puntiPeer != 60, app.db.existsAmico(p.id));
		app.db.close();
	}

	@Test
	public void accettoUnaPartitaEGiocoDaServer() throws Exception {
		Peer p = accetta("peer-server");
		// emoticon e chat, nei due sensi
		tavolo.findViewById(R.id.imgEmoButton).performClick();
		tavolo.findViewById(R.id.imgEmo03).performClick();
		tavolo.findViewById(R.id.imgChatButton).performClick();
		AlertDialog chat = (AlertDialog) dialogoAperto();
		((EditText) chat.findViewById(1234)).setText("Ciao Carla");
		chat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		p.scrivi("write_play", "8\t2");
		p.scrivi("write_play", "9\tCiao Aldo");

		giocaDaClient(p, () -> dialogoAperto() != null && dialogoAperto().findViewById(R.id.tvPuntiG1) != null);
		assertTrue(p.ricevuti.containsAll(Arrays.asList("8\t3", "9\tCiao Carla")));
		assertEquals("Ciao Aldo", ((TextView) tavolo.findViewById(R.id.tvMsgUp)).getText().toString());
		Dialog fine = dialogoAperto();
		String mieiPunti = testo(fine, R.id.tvPuntiG1), suoiPunti = testo(fine, R.id.tvPuntiG2);
		assertEquals(120, Integer.parseInt(mieiPunti) + Integer.parseInt(suoiPunti));
		// il server (l'app) invia il risultato
		Map<String, String> r = risultato("fine", "android_id_client", p.id);
		assertEquals(mioId, r.get("android_id_server"));
		assertEquals(mieiPunti, r.get("punti_g1"));
		assertEquals(suoiPunti, r.get("punti_g2"));
	}

	@Test
	public void rifiutoEVengoRifiutato() throws Exception {
		Peer p = new Peer("peer-no", "Carla");
		assertEquals("2\t", rispondi(p, DialogInterface.BUTTON_NEGATIVE));
		chiedi(p, "Carla (it)");
		aspetta(() -> !p.leggiConn("read_conn_q").isEmpty());
		p.scrivi("write_conn", "2\t");
		aspetta(() -> "Carla non vuole giocare".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(lobby.get()).peekNextStartedActivity());
	}

	@Test
	public void richiestaSenzaRispostaOConPartitaAperta() throws Exception {
		Peer p = new Peer("peer-muto", "Dino");
		chiedi(p, "Dino (it)");
		aspetta(() -> p.leggiConn("read_conn_q").startsWith("0\tAldo"));
		// toccato di nuovo mentre la prima richiesta attende: la nuova ne prende il posto, la prima non avvisa più
		ListView elenco = lobby.get().findViewById(R.id.listAvversariWeb);
		shadowOf(elenco).performItemClick(0);
		aspetta(() -> "In attesa della risposta di Dino…".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowToast.showedToast("Dino non risponde"));
		aspetta(() -> "Dino non risponde".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(p.leggiConn("read_conn_q").startsWith("0\tAldo"));

		// con una partita aperta su un altro dispositivo la richiesta non parte
		String partita = p.get("inizio", "android_id_server=" + mioId + "&android_id_client=altro");
		chiedi(p, "Dino (it)");
		aspetta(() -> "Hai già una partita aperta su un altro dispositivo".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", p.leggiConn("read_conn_q"));
		p.get("cancellata", "id_partita=" + partita);

		// Dino esce appena prima del tocco: il server non accetta la richiesta, la partita non parte
		aspetta(() -> elenco.getAdapter().getCount() == 1);
		p.get("logout", "android_id=" + p.id);
		shadowOf(elenco).performItemClick(0);
		aspetta(() -> "Dino non risponde".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("KO", p.get("read_play_avvia", "android_id_dest=" + p.id + "&android_id_mitt=" + mioId));
	}

	@Test
	public void interruzioniEConnessionePersa() throws Exception {
		// l'utente esce (Back) a mazzo sotto le 30 carte: il peer lo sa, il server registra l'interruzione
		Peer p = accetta("peer-back");
		giocaDaClient(p, () -> app.tavolo.mazzo.size() < 30);
		tavolo.onBackPressed();
		aspetta(() -> { p.leggi(); return p.ricevuti.contains("10\tvolontaria"); });
		risultato("interrotta", "android_id", mioId);
		// tornato all'elenco, il giocatore remoto non legge più i messaggi del peer
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tavolo).getResultCode());
		shadowOf(lobby.get()).receiveResult(aperto, Activity.RESULT_CANCELED, null);
		Thread.sleep(500);
		p.scrivi("write_play", "9\tci sei?");
		Thread.sleep(1000);
		// il messaggio resta nella coda, non letto (prima può esserci l'ultima giocata del peer)
		String coda = p.get("read_play_multiple", "android_id_dest=" + mioId + "&android_id_mitt=" + p.id);
		assertTrue(coda, Arrays.asList(coda.split("<>")).contains("9\tci sei?"));

		// il peer esce: l'app lo mostra, e da server registra l'interruzione del peer
		Peer q = accetta("peer-esce");
		q.scrivi("write_play", "10\tvolontaria");
		aspetta(() -> dialogoAperto() != null);
		assertEquals(app.res.getString(R.string.web_dialog_interruption_message), shadowOf((AlertDialog) dialogoAperto()).getMessage());
		risultato("interrotta", "android_id", q.id);
		((AlertDialog) dialogoAperto()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		aspetta(() -> tavolo.isFinishing());

		// il server non risponde più: alla prima giocata la connessione è persa
		accetta("peer-perso");
		GameServerStub.ferma();
		try {
			aspetta(() -> { giocaSeTocca(); return dialogoAperto() != null; });
			assertEquals("Connessione persa", shadowOf((AlertDialog) dialogoAperto()).getMessage());
			assertEquals("Connessione persa", ShadowToast.getTextOfLatestToast());
		} finally {
			GameServerStub.avvia();
		}
	}
}
