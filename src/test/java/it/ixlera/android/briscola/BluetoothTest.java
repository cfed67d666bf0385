/*
 * Plays whole Bluetooth matches with the test acting as the other phone, reading and writing
 * protocol lines through the streams Robolectric attaches to the socket. Each test opens the
 * Bluetooth screen from HomeActivity and connects in one of two ways: as a device reaching the
 * app's listening socket (collegato) or as the device the app dials after a discovery
 * (cercaEChiedi). It then opens the table screen. gioca replays the app's lines into the shared
 * match fields, plays the test's first card on its turn and taps the user's cards. giocata scores
 * each trick and, when the test is the server, deals and names who leads. After each test, ferma
 * cancels any table controller still running.
 */
package it.ixlera.android.briscola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Partita via Bluetooth: l'altro telefono e' il test, che legge e scrive le righe del protocollo
 * attraverso i flussi della socket di Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	BriscolaApplication app;
	BluetoothAdapter bt;

	@Before
	public void prepara() {
		// Grants both runtime Bluetooth permissions and switches the shadow adapter on, so every
		// test starts with Bluetooth enabled.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		app = BriscolaApplication.getInstance();
		bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
	}

	@After
	public void ferma() {
		// Either controller may be left running by a match; cancelling it here keeps it from
		// carrying into the next test.
		if (app.controllerTavolo != null) app.controllerTavolo.cancel();
		if (app.controllerTavoloClient != null) app.controllerTavoloClient.cancel();
	}

	/**
	 * Polls the condition, running the main looper between tries so work posted by the app's
	 * background threads gets delivered, and fails after 20 seconds; the short sleep gives those
	 * threads time to run.
	 */
	static void attendi(Callable<Boolean> c) throws Exception {
		long fine = System.currentTimeMillis() + 20000;
		while (!c.call()) {
			assertTrue("tempo scaduto", System.currentTimeMillis() < fine);
			ShadowLooper.idleMainLooper();
			Thread.sleep(3);
		}
	}

	/** L'altro telefono: scrive nella socket dell'app e legge quello che l'app scrive. */
	static class Peer {
		/**
		 * Bytes written to out arrive on the app's socket input stream, and in receives what the
		 * app writes to its socket.
		 */
		PipedOutputStream out;
		PipedInputStream in;
		/**
		 * Holds the bytes of an unfinished line between calls to leggi, so a line that arrives in
		 * pieces is still returned whole.
		 */
		ByteArrayOutputStream riga = new ByteArrayOutputStream();

		Peer(BluetoothSocket s) {
			out = shadowOf(s).getInputStreamFeeder();
			in = shadowOf(s).getOutputStreamSink();
		}

		void scrivi(String r) throws IOException {
			out.write((r + "\n").getBytes("UTF-8"));
			out.flush();
		}

		/**
		 * Reads only bytes already available, so it never blocks. It returns the first complete
		 * line without its newline and leaves any later lines in the stream; if data stops
		 * mid-line, it returns null and keeps the partial bytes in riga.
		 */
		String leggi() throws IOException {	// una riga intera, o null
			for (int c; in.available() > 0; riga.write(c))
				if ((c = in.read()) == '\n') {
					String r = riga.toString("UTF-8");
					riga.reset();
					return r;
				}
			return null;
		}

		/**
		 * Waits, through the polling helper, for a complete line; the one-element array carries
		 * the line out of the lambda.
		 */
		String attendi() throws Exception {
			String[] r = new String[1];
			BluetoothTest.attendi(() -> (r[0] = leggi()) != null);
			return r[0];
		}
	}

	/**
	 * Builds a remote device for the address and gives it a display name through its shadow.
	 */
	BluetoothDevice dispositivo(String indirizzo, String nome) {
		BluetoothDevice d = bt.getRemoteDevice(indirizzo);
		shadowOf(d).setName(nome);
		return d;
	}

	ActivityController<ManageBTActivity> schermoBT;

	/**
	 * Taps the home button that opens the Bluetooth screen and builds that screen from the exact
	 * intent home started. The controller is kept in schermoBT so apriTavolo can later pause and
	 * stop it.
	 */
	ManageBTActivity apriBT() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.tvGioca3).performClick();
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(ManageBTActivity.class.getName(), i.getComponent().getClassName());
		schermoBT = Robolectric.buildActivity(ManageBTActivity.class, i).setup();
		return schermoBT.get();
	}

	TavoloGraficoActivity apriTavolo(ManageBTActivity bta) throws Exception {
		Intent[] i = new Intent[1];
		// Polls until the Bluetooth screen starts an activity, since the start comes from the
		// connection thread.
		attendi(() -> (i[0] = shadowOf(bta).getNextStartedActivity()) != null);
		assertEquals(TavoloGraficoActivity.class.getName(), i[0].getComponent().getClassName());
		schermoBT.pause().stop();	// il tavolo copre la schermata Bluetooth
		TavoloGraficoActivity tav = Robolectric.buildActivity(TavoloGraficoActivity.class, i[0]).setup().get();
		app.speedFactor = 0.2f;
		return tav;
	}

	static String testo(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Looks only at the most recent alert dialog and returns it only while it is showing and
	 * contains the given view; a closed or different dialog counts as absent.
	 */
	static AlertDialog dialogoCon(int id) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return (d != null && d.isShowing() && d.findViewById(id) != null) ? d : null;
	}

	/** vince la prima carta (di mano) sulla seconda? */
	static boolean vincePrima(String c1, String c2, String briscola) {
		// With the same suit, the higher getPeso wins; with different suits, the first card wins
		// unless the second card has the briscola's suit.
		Carta a = carta(c1), b = carta(c2);
		if (a.seme.equals(b.seme)) return a.getPeso() > b.getPeso();
		return !b.seme.equals(carta(briscola).seme);
	}

	/**
	 * Cards travel as "number:suit"; the third constructor argument is passed as null.
	 */
	static Carta carta(String s) {
		String[] f = s.split(":");
		return new Carta(Integer.parseInt(f[0]), f[1], null);
	}

	/**
	 * Fills the first empty slot of the three; a full hand leaves the card out.
	 */
	static void pesca(String[] mano, String c) {
		for (int k = 0; k < 3; k++) if (mano[k] == null) { mano[k] = c; return; }
	}

	// la partita vista dal test: la sua mano, la briscola, chi e' di mano, le carte sul tavolo
	String[] mia = new String[3];
	/**
	 * A null mazzo means the test is the client; gioca and giocata both branch on it.
	 */
	List<String> mazzo;	// il mazzo, se il test fa il server
	/**
	 * diMano holds "SERVER" or "CLIENT". prima is the first card of the current trick, and
	 * primaDelTest says whether the test played it.
	 */
	String briscola, diMano, prima;
	boolean primaDelTest;
	/**
	 * carte counts the cards on the table in the current trick (0 or 1 before it resolves); mani
	 * counts the tricks the test has dealt after, as server.
	 */
	int carte, mani, puntiApp, puntiTest;

	/** gioca fino al dialogo di fine */
	void gioca(Peer p, TavoloGraficoActivity tav) throws Exception {
		String io = mazzo == null ? "CLIENT" : "SERVER";
		// Keeps going until the end dialog with the point labels is showing.
		while (dialogoCon(R.id.tvPuntiG1) == null) {
			String r;
			// Drains every complete line. A 4 line adds a drawn card to the test's hand and a 7
			// line sets the briscola; a 6 line names the new leader and clears the table count; a
			// 5 line is the app's card.
			while ((r = p.leggi()) != null) {
				String[] f = r.split(":");
				if (f[0].equals("4")) pesca(mia, f[1] + ":" + f[2]);
				if (f[0].equals("7")) briscola = f[1] + ":" + f[2];
				if (f[0].equals("6")) { diMano = f[1]; carte = 0; }
				if (f[0].equals("5")) giocata(p, f[1] + ":" + f[2], false);
			}
			// The test plays when it leads and the table is empty, or when it follows and one card
			// is down. For example, as client with diMano "SERVER" and carte 1, it plays.
			if (diMano != null && carte == (diMano.equals(io) ? 0 : 1)) {
				// Plays the first filled slot and sends the slot index after the card, as the
				// protocol line expects.
				int k = mia[0] != null ? 0 : mia[1] != null ? 1 : 2;
				String c = mia[k];
				mia[k] = null;
				p.scrivi("5:" + c + ":" + k);
				giocata(p, c, true);
			}
			// il giocatore del telefono tocca la sua prima carta
			for (int id : new int[] {R.id.cGiocatore1, R.id.cGiocatore2, R.id.cGiocatore3})
				if (app.tavolo.isGiocatoreAbilitato() && tav.findViewById(id).getVisibility() == View.VISIBLE)
					tav.findViewById(id).performClick();
			ShadowLooper.idleMainLooper();
			Thread.sleep(3);
		}
	}

	/** il dialogo di fine mostra i punti contati dal test */
	void punteggi(AlertDialog fine) {
		View v = fine.getWindow().getDecorView();
		// The points of all forty cards add up to 120, so the two tallies must cover them all. G1
		// must show the app's points and G2 the test's.
		assertEquals(120, puntiApp + puntiTest);
		assertEquals(puntiApp + " " + puntiTest, testo(v, R.id.tvPuntiG1) + " " + testo(v, R.id.tvPuntiG2));
	}

	void giocata(Peer p, String c, boolean delTest) throws Exception {
		// The first card of a trick is only recorded; the second one resolves the trick.
		if (++carte == 1) { prima = c; primaDelTest = delTest; return; }
		// The test wins when the first card wins and was the test's, or loses and was the app's.
		// For example, if the app led and vincePrima is false, then false == false gives true.
		boolean vinceTest = vincePrima(prima, c, briscola) == primaDelTest;
		int pt = carta(prima).getPunti() + carta(c).getPunti();
		if (vinceTest) puntiTest += pt; else puntiApp += pt;
		// As client, the test leaves dealing and leading to the app.
		if (mazzo == null) return;
		// il server (il test) attende che il client abbia contato la mano, poi pesca e da' la mano
		int n = ++mani;
		// Waits until the app has counted this trick too (or the match has ended), so the next
		// deal cannot race the app's own trick resolution.
		attendi(() -> app.tavolo.giocate.size() == n || dialogoCon(R.id.tvPuntiG1) != null);
		if (!mazzo.isEmpty()) {
			// The trick winner draws the top card and the other player the next. The test keeps
			// its own card and sends the other with a 4 line.
			String c1 = mazzo.remove(0), c2 = mazzo.remove(0);
			pesca(mia, vinceTest ? c1 : c2);
			p.scrivi("4:" + (vinceTest ? c2 : c1));
		}
		// A new leader is announced only while the test still holds cards; with an empty hand the
		// match is over.
		if (mia[0] != null || mia[1] != null || mia[2] != null) {
			diMano = vinceTest ? "SERVER" : "CLIENT";
			p.scrivi("6:" + diMano);
			carte = 0;
		}
	}

	@Test
	public void partitaDaServer() throws Exception {
		ManageBTActivity bta = apriBT();
		bta.findViewById(R.id.tvStart).performClick();
		// Hosting first asks to make the device discoverable.
		Intent disc = shadowOf(bta).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, disc.getAction());
		// Answers the discoverability request with result 60, letting the app open its listening
		// socket and show the waiting dialog.
		shadowOf(bta).receiveResult(disc, 60, null);
		Dialog attesa = ShadowDialog.getLatestDialog();
		assertTrue(attesa.isShowing());

		// il telefono di Mario si collega e chiede una partita
		Peer p = collegato(bta, "Telefono di Mario");
		// The waiting dialog closes once a device has connected.
		attendi(() -> !attesa.isShowing());
		p.scrivi("0:Mario");
		attendi(() -> dialogoCon(R.id.tvAvvNome) != null);
		AlertDialog richiesta = dialogoCon(R.id.tvAvvNome);
		View vista = richiesta.getWindow().getDecorView();
		// The request dialog shows the sender's name followed by the device name.
		assertEquals("Mario Telefono di Mario", testo(vista, R.id.tvAvvNome) + " " + testo(vista, R.id.tvAvvDispositivo));
		richiesta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting replies with a 1 line carrying the local player's name.
		assertEquals("1:Giocatore 1", p.attendi());

		TavoloGraficoActivity tav = apriTavolo(bta);
		assertEquals("Mario", testo(tav.getWindow().getDecorView(), R.id.tvNomeA));

		// Mario (il client, cioe' il test) gioca la prima carta della sua mano
		gioca(p, tav);
		punteggi(dialogoCon(R.id.tvPuntiG1));

		// OK: il server distribuisce di nuovo (apre l'altro), poi la pagina dello sponsor (app gratuita)
		dialogoCon(R.id.tvPuntiG1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After OK, the app deals again as server: three 4 lines and a 7 line, then the client is
		// named to lead.
		for (String codice : new String[] {"4", "4", "4", "7"}) assertTrue(p.attendi().startsWith(codice + ":"));
		assertEquals("6:CLIENT", p.attendi());
		assertEquals(AppSponsorActivity.class.getName(), shadowOf(tav).getNextStartedActivity().getComponent().getClassName());
	}

	/** un telefono si collega alla socket in ascolto */
	Peer collegato(ManageBTActivity bta, String nome) {
		// Reads the listening server socket from the activity's private listener. deviceConnected
		// then simulates an incoming connection and returns the socket the app receives.
		BluetoothServerSocket ss = ReflectionHelpers.getField(ReflectionHelpers.getField(bta, "socketListener"), "mmServerSocket");
		return new Peer(shadowOf(ss).deviceConnected(dispositivo("00:00:00:00:00:09", nome)));
	}

	/**
	 * Broadcasts the intent and idles the main looper so the activity's receivers have run before
	 * the next assertion.
	 */
	static void invia(Intent i) {
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Assumes the view's background is a plain ColorDrawable.
	 */
	static int sfondo(ManageBTActivity bta, int id) {
		return ((ColorDrawable) bta.findViewById(id).getBackground()).getColor();
	}

	/** cerca i dispositivi e tocca "Beta"; ritorna l'altro telefono */
	Peer cercaEChiedi(ManageBTActivity bta) throws Exception {
		invia(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		// Reports zeta twice and out of order. The assertion below expects the list sorted
		// ignoring case, with each address listed once.
		for (String[] d : new String[][] {{"00:00:00:00:00:03", "zeta"}, {"00:00:00:00:00:01", "Beta"},
				{"00:00:00:00:00:03", "zeta"}, {"00:00:00:00:00:02", "alfa"}})
			invia(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dispositivo(d[0], d[1])));
		invia(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		ListView lista = bta.findViewById(R.id.listGiocatoriBT);
		String nomi = "";
		for (int i = 0; i < lista.getAdapter().getCount(); i++)
			nomi += testo(lista.getAdapter().getView(i, null, lista), R.id.tvBTDispositivo) + " ";
		assertEquals("alfa Beta zeta ", nomi);
		assertEquals(View.VISIBLE, lista.getVisibility());

		// Position 1 of the sorted list is Beta.
		lista.performItemClick(null, 1, 1);
		assertEquals("Connessione a Beta in corso…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		// The shadow hands out one shared socket, so this returns the socket the app just opened
		// to Beta, and the test can read the app's request from it.
		Peer p = new Peer(dispositivo("00:00:00:00:00:01", "Beta").createRfcommSocketToServiceRecord(ManageBTActivity.uuid));
		assertEquals("0:Giocatore 1", p.attendi());
		// After the request goes out, the progress dialog switches to waiting for Beta's answer.
		attendi(() -> ShadowDialog.getLatestDialog().isShowing() && shadowOf((ProgressDialog) ShadowDialog.getLatestDialog())
				.getMessage().equals("Beta deve rispondere alla tua richiesta…"));
		return p;
	}

	@Test
	public void partitaDaClient() throws Exception {
		ManageBTActivity bta = apriBT();
		// l'interruttore spegne il Bluetooth; "cerca" lo riaccende e cerca appena e' acceso
		bta.findViewById(R.id.layoutBT).performClick();
		assertFalse(bt.isEnabled());
		invia(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, bt.getState()));
		assertEquals(0xFF999999, sfondo(bta, R.id.tvNo));
		// Searching turns Bluetooth back on, and discovery starts once the ON state is broadcast.
		bta.findViewById(R.id.tvJoin).performClick();
		assertTrue(bt.isEnabled());
		invia(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, bt.getState()));
		assertEquals(Color.BLUE, sfondo(bta, R.id.tvSi));
		assertTrue(bt.isDiscovering());
		// nessun dispositivo trovato: il testo al posto dell'elenco
		invia(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		invia(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// With a finished discovery and no devices, the empty-list text replaces the list.
		assertEquals(View.VISIBLE, bta.findViewById(R.id.tvElenco).getVisibility());
		assertEquals(View.INVISIBLE, bta.findViewById(R.id.listGiocatoriBT).getVisibility());

		// Stops the discovery left running from the previous tap before searching again.
		bt.cancelDiscovery();
		bta.findViewById(R.id.tvJoin).performClick();
		Peer p = cercaEChiedi(bta);
		// The host accepts with its own name, which then appears on the table.
		p.scrivi("1:Host");
		TavoloGraficoActivity tav = apriTavolo(bta);
		View schermo = tav.getWindow().getDecorView();
		assertEquals("Host", testo(schermo, R.id.tvNomeA));

		// emoticon e chat, verso l'avversario e da lui
		tav.findViewById(R.id.imgEmoButton).performClick();
		tav.findViewById(R.id.imgEmo03).performClick();
		// The chosen emoticon is sent as an 8 line with its number.
		assertEquals("8:3", p.attendi());
		tav.findViewById(R.id.imgChatButton).performClick();
		AlertDialog chat = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) chat.findViewById(1234)).setText("ciao Host");
		chat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("9:ciao Host", p.attendi());
		assertEquals("ciao Host", testo(schermo, R.id.tvMsgDown));
		p.scrivi("8:2");
		p.scrivi("9:alle 10:30?");
		attendi(() -> testo(schermo, R.id.tvMsgUp).equals("alle 10:30?"));
		// After one sent and one received emoticon, the emoticon area holds a single view.
		assertEquals(1, ((ViewGroup) tav.findViewById(R.id.emoLayoutBT)).getChildCount());

		// l'Host (il test) distribuisce: tre carte a testa, la briscola, e' di mano il server
		mazzo = new ArrayList<>();
		for (String seme : Mazzo.SEMI) for (int n = 1; n <= 10; n++) mazzo.add(n + ":" + seme);
		// A fixed seed makes the deal of the forty cards repeatable.
		Collections.shuffle(mazzo, new Random(3));
		// Cards alternate between the test's hand and the app's, three each.
		for (int i = 0; i < 3; i++) {
			pesca(mia, mazzo.remove(0));
			p.scrivi("4:" + mazzo.remove(0));
		}
		// The briscola is the last card of the deck and stays in it.
		briscola = mazzo.get(mazzo.size() - 1);
		p.scrivi("7:" + briscola);
		p.scrivi("6:SERVER");
		diMano = "SERVER";
		gioca(p, tav);

		AlertDialog fine = dialogoCon(R.id.tvPuntiG1);
		punteggi(fine);
		// The expected outcome view follows from comparing the app's points with the test's.
		int esito = puntiApp > puntiTest ? R.id.tvHaiVinto : puntiApp == puntiTest ? R.id.tvPareggio : R.id.tvHaiPerso;
		assertEquals(View.VISIBLE, fine.findViewById(esito).getVisibility());
		fine.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(AppSponsorActivity.class.getName(), shadowOf(tav).getNextStartedActivity().getComponent().getClassName());
		// il client e' pronto per la nuova distribuzione dell'Host
		for (String r : new String[] {"4:1:coppe", "4:2:coppe", "4:3:coppe", "7:4:coppe", "6:CLIENT"}) p.scrivi(r);
		// The app, as client, is ready once the user may play and holds three cards.
		attendi(() -> app.tavolo.isGiocatoreAbilitato() && app.tavolo.giocatore.numCarte() == 3);

		// l'Host sparisce: connessione persa
		p.out.close();
		// Closing the feeder ends the app's input stream, which it reports as a lost connection.
		attendi(() -> "Connessione persa".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void richiestaRifiutata() throws Exception {
		// chi chiede: l'altro rifiuta
		ManageBTActivity bta = apriBT();
		bta.findViewById(R.id.tvJoin).performClick();
		Peer p = cercaEChiedi(bta);
		bta.findViewById(R.id.tvJoin).performClick();	// "cerca" mentre Beta deve rispondere: la connessione resta
		// A refusal is a 2 line with nothing after the colon.
		p.scrivi("2:");
		attendi(() -> "Beta non vuole giocare".equals(ShadowToast.getTextOfLatestToast()));
		// The refusal also closes the waiting dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// chi ospita: rifiuta la richiesta di Anna
		bta.findViewById(R.id.tvStart).performClick();
		// Accepts the new discoverability request so the listening socket is open again.
		shadowOf(bta).receiveResult(shadowOf(bta).getNextStartedActivityForResult().intent, 60, null);
		Peer anna = collegato(bta, "Anna");
		anna.scrivi("0:Anna");
		attendi(() -> dialogoCon(R.id.tvAvvNome) != null);
		// i 60 s di visibilita' finiscono mentre si risponde: Anna resta collegata
		invia(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED).putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
		// Refusing sends Anna a 2 line.
		dialogoCon(R.id.tvAvvNome).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("2:", anna.attendi());
		// Any activities started after the refusal must be discoverability requests, never the
		// table.
		for (Intent i; (i = shadowOf(bta).getNextStartedActivity()) != null; )
			assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, i.getAction());

		// chi chiede annulla la connessione a zeta ancora in corso: zeta non riceve la richiesta
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);	// Robolectric ha una sola socket: una nuova
		// Clearing the shadow's static socket makes this call create a fresh socket for zeta.
		BluetoothSocket zeta = dispositivo("00:00:00:00:00:03", "zeta").createRfcommSocketToServiceRecord(ManageBTActivity.uuid);
		// Blocking connect keeps the app's connection to zeta pending while its progress dialog is
		// cancelled.
		shadowOf(zeta).blockConnect();
		((ListView) bta.findViewById(R.id.listGiocatoriBT)).performItemClick(null, 2, 2);
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		// Once the connect is released, the test gives the app time to react; a cancelled attempt
		// must write no request.
		shadowOf(zeta).unblockConnect();
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertNull(new Peer(zeta).leggi());
	}
}
