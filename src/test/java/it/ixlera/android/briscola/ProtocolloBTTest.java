/*
 * Tests how RemotePlayer reads and writes the Bluetooth line protocol, and what the Home's
 * "gioca3" entry does with Bluetooth missing, without permissions or switched off. giocatore()
 * builds a RemotePlayer on a shadow device, and collega() then hands it a socket from a shadow
 * server socket, returning a BluetoothTest.Peer on the same socket, so the test plays the remote
 * side. Every message sent to the handler `registra` is flattened into the shared list `ricevuti`,
 * and tests compare that list or poll it with BluetoothTest.attendi. The order is always
 * giocatore, then assign mHandlerTavolo, then collega.
 */
package it.ixlera.android.briscola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Le regole del protocollo Bluetooth e le vie di "gioca3" dalla Home. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolloBTTest {

	BriscolaApplication app = BriscolaApplication.getInstance();
	List<String> ricevuti = new ArrayList<>();
	/**
	 * Runs on the main looper and turns each message into "what" or "what=fields joined by |"; a
	 * message 5 with {"5","10","coppe","0"} is recorded as "5=5|10|coppe|0".
	 */
	Handler registra = new Handler(Looper.getMainLooper()) {
		@Override public void handleMessage(Message m) {
			ricevuti.add(m.what + (m.obj == null ? "" : "=" + String.join("|", (String[]) m.obj)));
		}
	};

	/**
	 * BLUETOOTH_CONNECT is granted before the device is named through its shadow; collega uses the
	 * same address, so the socket belongs to this device.
	 */
	RemotePlayer giocatore() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:07");
		shadowOf(d).setName("Tel");
		return new RemotePlayer(d, registra);
	}

	BluetoothTest.Peer collega(RemotePlayer rp) throws Exception {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// The same connected socket is given both to the player and to the Peer, which is how
		// lines written by one side reach the other.
		BluetoothSocket s = shadowOf(bt.listenUsingRfcommWithServiceRecord("p", ManageBTActivity.uuid)).deviceConnected(bt.getRemoteDevice("00:00:00:00:00:07"));
		rp.attivaConnessione(s);
		return new BluetoothTest.Peer(s);
	}

	@Test
	public void righeDivisePerCodice() throws Exception {
		RemotePlayer rp = giocatore();
		// Table messages also go to `registra`, so both the player's and the table's messages end
		// up in one list.
		rp.mHandlerTavolo = registra;
		BluetoothTest.Peer p = collega(rp);
		// nome e chat restano interi; codici sconosciuti e righe senza codice sono ignorati
		for (String r : new String[] {"0:Ma:rio", "ciao", "42:x", "5:10:coppe:0", "9:alle 10:30?", "1:Host", "2:"})
			p.scrivi(r);
		// Seven lines are written and five records are expected, in write order: "0:Ma:rio" gives
		// 7, "5:10:coppe:0" is split into four fields, the chat line keeps "alle 10:30?" whole
		// despite its colon, "1:Host" gives 8 and sets nome, and "2:" gives 9; "ciao" and "42:x"
		// produce nothing.
		BluetoothTest.attendi(() -> ricevuti.size() == 5);
		assertEquals(Arrays.asList("7", "5=5|10|coppe|0", "9=9|alle 10:30?", "8", "9"), ricevuti);
		assertEquals("Host", rp.nome);
		// un messaggio e' una riga sola
		rp.send(9, "riga1\nriga2");
		assertEquals("9:riga1 riga2", p.attendi());
		// flusso interrotto: connessione persa
		p.out.close();
		BluetoothTest.attendi(() -> ricevuti.contains("" + ManageBTActivity.MESSAGE_CONNECTION_LOST));
	}

	@Test
	public void posizioni0e2Scambiate() throws Exception {
		// Set before creaNuovoTavolo so the table is built for a Bluetooth game.
		app.tipoPartita = 3;
		// server: la carta giocata dall'altro dalla sua posizione 0 libera la posizione 2 dell'avversario
		RemotePlayer rp = giocatore();
		app.creaNuovoTavolo(rp);
		GestoreTavolo server = new GestoreTavolo();
		rp.mHandlerTavolo = server.mHandler;
		BluetoothTest.Peer p = collega(rp);
		server.avviaPartita(app.tavolo);
		// Drops the two-character code prefix of the first line the server sends, leaving
		// "num:seme" to play back from position 0.
		String carta0 = p.attendi().substring(2);
		p.scrivi("5:" + carta0 + ":0");
		BluetoothTest.attendi(() -> rp.getCartaGiocata() != null);
		assertEquals(carta0, rp.getCartaGiocata().num + ":" + rp.getCartaGiocata().seme);
		assertNull(rp.getCarta(2));
		assertNotNull(rp.getCarta(0));
		server.cancel();

		// client: la carta del server dalla sua posizione 2 libera la posizione 0
		RemotePlayer rp2 = giocatore();
		Tavolo tavolo = app.creaNuovoTavolo(rp2);
		GestoreTavoloClient client = new GestoreTavoloClient();
		// The game is started before the handler is assigned and the socket connected, so the
		// table exists when the lines arrive.
		client.avviaPartita(tavolo);
		rp2.mHandlerTavolo = client;
		BluetoothTest.Peer p2 = collega(rp2);
		// Three code-4 lines deal 1, 2 and 3 of coppe, code 7 sets the 4 of coppe as briscola,
		// then the server plays the 5 of spade from its position 2.
		for (String r : new String[] {"4:1:coppe", "4:2:coppe", "4:3:coppe", "7:4:coppe", "6:SERVER", "5:5:spade:2"})
			p2.scrivi(r);
		BluetoothTest.attendi(() -> rp2.getCartaGiocata() != null);
		assertNull(rp2.getCarta(0));
		assertNotNull(rp2.getCarta(2));
		// Cards read from the network resolve to the deck's own instances, hence assertSame and
		// not assertEquals.
		assertSame(tavolo.mazzo.getCarta(1, Mazzo.COPPE), tavolo.giocatore.getCarta(0));
		assertSame(tavolo.mazzo.getCarta(4, Mazzo.COPPE), tavolo.briscola);
		assertEquals(34, tavolo.mazzo.size());
		client.cancel();
	}

	@Test
	public void gioca3DallaHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// senza Bluetooth: un avviso
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		home.findViewById(R.id.tvGioca3).performClick();
		assertEquals("Bluetooth non disponibile", ShadowToast.getTextOfLatestToast());
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		// senza permessi: li chiede
		home.findViewById(R.id.tvGioca3).performClick();
		assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
				Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
		// Bluetooth spento: chiede di accenderlo; si' apre la schermata Bluetooth, no avvisa
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Each click asks to switch Bluetooth on; OK must open ManageBTActivity, while CANCELED
		// only shows a toast, checked after the loop because it is the latest.
		for (int esito : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
			home.findViewById(R.id.tvGioca3).performClick();
			Intent accendi = shadowOf(home).getNextStartedActivityForResult().intent;
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, accendi.getAction());
			shadowOf(home).receiveResult(accendi, esito, null);
			if (esito == Activity.RESULT_OK)
				assertEquals(ManageBTActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals("Il Bluetooth è spento", ShadowToast.getTextOfLatestToast());
	}
}
