package it.ixlera.android.briscola;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import it.ixlera.android.briscola.web.RemoteWebPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Giocatore remoto collegato via Bluetooth.
 * Ogni messaggio e' una riga "codice:campi":
 * - 0 richiesta di partita con il nome del giocatore
 * - 1 partita accettata con il nome del giocatore
 * - 2 partita rifiutata
 * - 3..10 messaggi di gioco, passati al controller del tavolo (mHandlerTavolo)
 * Gli stati della connessione vanno all'handler di ManageBTActivity.
 */
public class RemotePlayer extends Giocatore {

	public static String TAG = "RemotePlayer";

	// controller del tavolo: GestoreTavoloClient (client) o GestoreTavolo.mHandler (server)
	public Handler mHandlerTavolo;

	private BluetoothDevice mDevice;
	private Handler mHandler;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;
	// chiusa da cancel(): la fine della lettura non e' una connessione persa
	private volatile boolean bChiusa = false;

	public RemotePlayer(BluetoothDevice device, Handler handler) {
		super(device.getName());
		mDevice = device;
		mHandler = handler;
	}

	public String getDeviceName() {
		return mDevice.getName();
	}

	/**
	 * Client: si connette al server fuori dal thread della UI e chiede una nuova partita
	 */
	public void richiediConnessione() {
		BriscolaApplication.log(TAG, "richiediConnessione() - " + getDeviceName());

		new Thread() {
			public void run() {
				BluetoothSocket socket;
				try {
					// la ricerca in corso rallenta la connessione
					BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					socket = mDevice.createRfcommSocketToServiceRecord(ManageBTActivity.uuid);
					// cancel() chiude anche la socket che si sta connettendo
					mSocket = socket;
					socket.connect();
				} catch (IOException e) {
					BriscolaApplication.log(TAG, "richiediConnessione() - IOException");
					if (!bChiusa)
						mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_CONNECTION_FAILED);
					return;
				}
				// annullata mentre si connetteva
				if (bChiusa) {
					cancel();
					return;
				}
				mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_CONNECTION_ESTABLISHED);
				attivaConnessione(socket);

				// chiede la partita inviando il nome del giocatore
				BriscolaApplication app = BriscolaApplication.getInstance();
				String nomeG1 = app.prefs.getString(ImpostazioniActivity.PREF_NOME_G1, app.res.getString(R.string.pref_nome_g1));
				send(RemoteWebPlayer.MSG_NUOVA_PARTITA, nomeG1);
				mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_RICHIEDI_NUOVA_PARTITA);
			}
		}.start();
	}

	/**
	 * Avvia la lettura dei messaggi dalla socket connessa
	 */
	public void attivaConnessione(BluetoothSocket socket) {
		BriscolaApplication.log(TAG, "attivaConnessione()");
		final BufferedReader in;
		try {
			mSocket = socket;
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			mOutStream = socket.getOutputStream();
		} catch (IOException e) {
			BriscolaApplication.log(TAG, "attivaConnessione() - IOException");
			mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_CONNECTION_LOST);
			return;
		}

		new Thread() {
			public void run() {
				try {
					String line;
					while ((line = in.readLine()) != null)
						ricevi(line);
				} catch (IOException e) {
					BriscolaApplication.log(TAG, "lettura - IOException");
				}
				if (!bChiusa)
					mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_CONNECTION_LOST);
			}
		}.start();
	}

	/**
	 * Gestisce una riga ricevuta: parts[0] e' il codice, i campi seguono
	 */
	void ricevi(String line) {
		BriscolaApplication.log(TAG, "ricevi() - " + line);
		String[] parts = line.split(":");
		int codice;
		try {
			codice = Integer.parseInt(parts[0]);
		} catch (NumberFormatException e) {
			return;
		}
		// nome e chat sono testo libero: il campo e' il resto della riga
		if (codice == RemoteWebPlayer.MSG_NUOVA_PARTITA || codice == RemoteWebPlayer.MSG_NUOVA_PARTITA_SI || codice == RemoteWebPlayer.MSG_CHAT)
			parts = line.split(":", 2);

		switch (codice) {
			case RemoteWebPlayer.MSG_NUOVA_PARTITA:
				nome = parts[1];
				mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_NUOVA_PARTITA);
				break;
			case RemoteWebPlayer.MSG_NUOVA_PARTITA_SI:
				nome = parts[1];
				mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_NUOVA_PARTITA_SI);
				break;
			case RemoteWebPlayer.MSG_NUOVA_PARTITA_NO:
				mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_NUOVA_PARTITA_NO);
				break;
			default:
				if (codice >= RemoteWebPlayer.MSG_AVVIA_PARTITA && codice <= RemoteWebPlayer.MSG_INTERRUZIONE && mHandlerTavolo != null)
					mHandlerTavolo.obtainMessage(codice, parts).sendToTarget();
				break;
		}
	}

	@Override
	public synchronized void send(int _codice, String _msg) {
		BriscolaApplication.log(TAG, "send() - " + _codice + ":" + _msg);
		if (mOutStream == null)
			return;
		try {
			// un messaggio e' una riga: un a capo nel testo diventa uno spazio
			mOutStream.write((_codice + ":" + _msg.replace('\n', ' ') + "\n").getBytes("UTF-8"));
			mOutStream.flush();
		} catch (IOException e) {
			BriscolaApplication.log(TAG, "send() - IOException");
		}
	}

	/**
	 * Chiude la connessione
	 */
	public void cancel() {
		BriscolaApplication.log(TAG, "cancel()");
		bChiusa = true;
		try {
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
			BriscolaApplication.log(TAG, "cancel() - IOException");
		}
	}
}
