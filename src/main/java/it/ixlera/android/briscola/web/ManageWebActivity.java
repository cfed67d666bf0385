/*
 * Runs the internet-play lobby. On creation it reads global parameters, the ad config and the
 * avatar through one WebServerConnection and sets up the opponent list. While the activity is
 * resumed, three runnables on mHandler log in, refresh the list and poll for incoming requests;
 * each does its HTTP call on a new thread and posts itself again. Tapping an opponent or receiving
 * a request replaces activeRWP with a new RemoteWebPlayer built with mHandler. Accepting a request
 * makes this device the table server, and a remote acceptance makes it the client.
 */
package it.ixlera.android.briscola.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.ixlera.android.briscola.BriscolaApplication;
import it.ixlera.android.briscola.GestoreTavolo;
import it.ixlera.android.briscola.GestoreTavoloClient;
import it.ixlera.android.briscola.GlobalParam;
import it.ixlera.android.briscola.R;
import it.ixlera.android.briscola.TavoloGraficoActivity;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Partite via internet: legge i parametri globali, fa il login al server di gioco, mostra gli
 * avversari in linea, chiede a uno di loro una partita o risponde alle richieste ricevute, e apre
 * il tavolo (come server chi accetta, come client chi ha chiesto).
 */
public class ManageWebActivity extends Activity {
	public static String TAG = "ManageWebActivity";

	// parametri letti dal server (GlobalParam), usati da WebServerConnection e RemoteWebPlayer
	public static int CONVERT_WIFI = 0;
	/**
	 * These defaults apply until the global-parameter read finishes; only the first three are
	 * overwritten by that read, and MAX_NUM_TENTATIVI_CONNECT is not reassigned in this class.
	 */
	public static int WAIT_AVVIA_PARTITA = 3000;
	public static int DELAY_NEXT_READ_MSG = 2000;
	public static int MAX_NUM_TENTATIVI_CONNECT = 10;

	private static final int REQUEST_TAVOLO = 1;

	private BriscolaApplication app;
	private WebServerConnection mWSC;
	private GlobalParam gp;

	/**
	 * Kept in step with adapterAvversari: row i of the list view is the opponent at index i here,
	 * which the click handler relies on.
	 */
	private ArrayList<RemotePlayerData> avversari = new ArrayList<RemotePlayerData>();
	private ArrayAdapter<String> adapterAvversari;
	// il giocatore remoto con cui si sta trattando la partita
	private RemoteWebPlayer activeRWP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BriscolaApplication.log(TAG, "+++onCreate()");

		setContentView(R.layout.manage_web);
		app = BriscolaApplication.getInstance();
		app.setSfondoView(findViewById(R.id.layoutSfondoWeb));
		gp = GlobalParam.getInstance();

		// The single connection shared by the three polling runnables, the table controllers and
		// the logout in onDestroy.
		mWSC = new WebServerConnection(this);
		((TextView) findViewById(R.id.tvMioNome)).setText(mWSC.MY_NAME);

		// elenco degli avversari in linea: toccandone uno gli si chiede una partita
		ListView listAvversari = (ListView) findViewById(R.id.listAvversariWeb);
		listAvversari.setEmptyView(findViewById(R.id.tvNessunAvversario));
		// Reuses the Bluetooth list row layout, writing each label into its tvBTDispositivo text
		// view.
		adapterAvversari = new ArrayAdapter<String>(this, R.layout.elenco_bt_row, R.id.tvBTDispositivo);
		listAvversari.setAdapter(adapterAvversari);
		listAvversari.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Valid because avversari and the adapter are replaced together on the UI thread,
				// so positions match.
				RemotePlayerData dati = avversari.get(position);
				BriscolaApplication.log(TAG, "onItemClick() - " + dati.nome);
				// Stops any previous player's threads before the tapped opponent's data is copied
				// onto a new player.
				nuovoAvversario();
				activeRWP.nome = dati.nome;
				activeRWP.mRemoteBTName = dati.mRemoteBTName;
				activeRWP.mRemoteAndroidId = dati.mRemoteAndroidId;
				activeRWP.mRemoteCountryCode = dati.mRemoteCountryCode;
				activeRWP.mRemoteStato = RemoteWebPlayer.STATO_ONLINE;
				mostraMessaggio(app.res.getString(R.string.bt_conn_incorso1) + " " + dati.nome + " " + app.res.getString(R.string.bt_conn_incorso2));
				// The player was built with mHandler, so its reports arrive as the numbered
				// messages handled below.
				activeRWP.richiediConnessione(mWSC);
			}
		});

		// parametri globali: a lettura finita aggiorno quelli usati dalla connessione
		new ReadGlobalParamTask(mWSC) {
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Runs once the global-parameter task has finished.
				CONVERT_WIFI = gp.getInt(GlobalParam.GBL_INT_CONVERT_WIFI);
				WAIT_AVVIA_PARTITA = gp.getInt(GlobalParam.GBL_INT_WAIT_AVVIA_PARTITA);
				DELAY_NEXT_READ_MSG = gp.getInt(GlobalParam.GBL_INT_DELAY_NEXT_READ_MSG);
			}
		}.execute();
		mWSC.getAdsConfig();
		mWSC.getAvatar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BriscolaApplication.log(TAG, "+onResume()");
		// login, ricerca avversari e controllo delle richieste, ripetuti finché la schermata è attiva
		mHandler.post(login);
		mHandler.post(cercaAvversari);
		mHandler.post(controllaRichieste);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BriscolaApplication.log(TAG, "-onPause()");
		// Removing the callbacks stops further rounds; a worker thread that has already started
		// still finishes its request.
		mHandler.removeCallbacks(login);
		mHandler.removeCallbacks(cercaAvversari);
		mHandler.removeCallbacks(controllaRichieste);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BriscolaApplication.log(TAG, "---onDestroy()");
		// The player's threads are stopped before the logout is sent.
		if (activeRWP != null) activeRWP.cancelThreads();
		mWSC.sendLogout();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BriscolaApplication.log(TAG, "onActivityResult() - " + resultCode);
		// tavolo chiuso (partita finita, interrotta o persa): il giocatore remoto smette di leggere
		if (requestCode == REQUEST_TAVOLO && activeRWP != null) activeRWP.cancelThreads();
	}

	private void nuovoAvversario() {
		// The replaced player's threads are stopped, since nothing keeps a reference to it
		// afterwards.
		if (activeRWP != null) activeRWP.cancelThreads();
		activeRWP = new RemoteWebPlayer(mHandler);
	}

	private void mostraMessaggio(String testo) {
		Toast.makeText(getApplicationContext(), testo, Toast.LENGTH_LONG).show();
	}

	private Runnable login = new Runnable() {
		@Override
		public void run() {
			new Thread() {
				@Override
				public void run() {
					// The network call runs on its own thread because Android does not allow
					// network access on the main thread; the response is only logged.
					String response = mWSC.executeHttpPost(mWSC.HTTP_BASE_URL + mWSC.LOGIN_PHP, mWSC.getLoginParams());
					BriscolaApplication.log(TAG, "login - Response: " + response);
				}
			}.start();
			// The delay is read again on every round, so a value loaded later by the
			// global-parameter task applies to the next round.
			mHandler.postDelayed(this, gp.getInt(GlobalParam.GBL_INT_DELAY_NEXT_LOGIN));
		}
	};

	private Runnable cercaAvversari = new Runnable() {
		@Override
		public void run() {
			new Thread() {
				@Override
				public void run() {
					String xml = mWSC.executeHttpGet(mWSC.HTTP_BASE_URL + mWSC.GET_LISTA_AVVERSARI_PHP + "?" + mWSC.paramGet_MY_ANDROID_ID);
					// The list is built on the worker thread and handed over whole, so avversari
					// and the adapter are only touched on the UI thread.
					final ArrayList<RemotePlayerData> lista = new ArrayList<RemotePlayerData>();
					Document doc = mWSC.XMLfromString(xml);
					// When doc is null the list stays empty, and the UI step below clears the
					// adapter so the empty view appears.
					if (doc != null) {
						NodeList giocatori = doc.getElementsByTagName("giocatore");
						for (int i = 0; i < giocatori.getLength(); i++) {
							Element g = (Element) giocatori.item(i);
							RemotePlayerData dati = new RemotePlayerData();
							// valore gives "" for a missing tag, so a player without a country
							// code is shown as "name ()".
							dati.nome = valore(g, "nome_giocatore");
							dati.mRemoteAndroidId = valore(g, "android_id");
							dati.mRemoteBTName = valore(g, "bt_name");
							dati.mRemoteCountryCode = valore(g, "country_code");
							lista.add(dati);
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							avversari = lista;
							adapterAvversari.clear();
							for (RemotePlayerData dati : lista)
								adapterAvversari.add(dati.nome + " (" + dati.mRemoteCountryCode + ")");
						}
					});
				}
			}.start();
			// The refresh interval depends on whether the connection is on Wi-Fi or on mobile
			// data.
			mHandler.postDelayed(this, gp.getInt(mWSC.mIsWIFI ? GlobalParam.GBL_INT_DELAY_NEXT_SEARCH_WIFI : GlobalParam.GBL_INT_DELAY_NEXT_SEARCH_3G));
		}
	};

	private static String valore(Element e, String tag) {
		NodeList nodi = e.getElementsByTagName(tag);
		// Returns the text of the first descendant with that tag, or "" when there is none.
		return (nodi.getLength() > 0) ? nodi.item(0).getTextContent() : "";
	}

	private Runnable controllaRichieste = new Runnable() {
		@Override
		public void run() {
			new Thread() {
				@Override
				public void run() {
					String page = mWSC.HTTP_BASE_URL + mWSC.READ_CONN_Q_PHP + "?" + mWSC.paramGet_MY_ANDROID_ID;
					// Only a reply that begins with the new-game code followed by a tab counts as
					// a request; any other reply is dropped until the next poll.
					final String richiesta = URLDecoder.decode(mWSC.executeHttpGet(page));
					if (!richiesta.startsWith(RemoteWebPlayer.MSG_NUOVA_PARTITA + "\t")) return;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// il nuovo giocatore legge la richiesta e chiede conferma (messaggio 7)
							nuovoAvversario();
							// The player is created on the UI thread and receives the full decoded
							// request.
							activeRWP.attivaConnessione(mWSC, richiesta);
						}
					});
				}
			}.start();
			mHandler.postDelayed(this, gp.getInt(GlobalParam.GBL_INT_DELAY_CHECK_REQUEST_TO_PLAY));
		}
	};

	/**
	 * Shows a dialog that cannot be dismissed, so the player must answer. Yes sends the acceptance
	 * with the local name and opens the table as server; No sends the refusal with empty text.
	 */
	private void mostraRichiesta(final RemoteWebPlayer rwp) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.bt_vuoi_giocare)
				.setMessage(rwp.nome + " " + app.res.getString(R.string.bt_richiesta))
				.setCancelable(false)
				.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BriscolaApplication.log(TAG, "mostraRichiesta() - Si");
						String nomeG1 = app.prefs.getString("PREF_NOME_G1", app.res.getString(R.string.pref_nome_g1));
						rwp.send(RemoteWebPlayer.MSG_NUOVA_PARTITA_SI, nomeG1);
						// chi accetta fa il server: distribuisce le carte e invia le mosse al client
						app.creaNuovoTavolo(rwp);
						app.isServer = true;
						app.controllerTavolo = new GestoreTavolo();
						app.controllerTavolo.setWebServerConnection(mWSC);
						rwp.setHandlerTavolo(app.controllerTavolo.mHandler);
						startActivityForResult(new Intent(ManageWebActivity.this, TavoloGraficoActivity.class), REQUEST_TAVOLO);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BriscolaApplication.log(TAG, "mostraRichiesta() - No");
						rwp.send(RemoteWebPlayer.MSG_NUOVA_PARTITA_NO, "");
					}
				})
				.show();
	}

	/**
	 * Messaggi del giocatore remoto (RemoteWebPlayer) durante la richiesta di partita.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BriscolaApplication.log(TAG, "handleMessage() - " + msg.what);
			// msg.obj carries the player for codes 15 and 10 and a String for code 13; the other
			// cases ignore it.
			switch (msg.what) {
				// richiesta di partita da un avversario
				case 7:
					mostraRichiesta(activeRWP);
					break;

				// l'avversario ha accettato: apro il tavolo come client. I thread del giocatore
				// restano attivi: è la connessione che prosegue con la partita.
				case 15:
					RemoteWebPlayer rwp = (RemoteWebPlayer) msg.obj;
					app.creaNuovoTavolo(rwp);
					app.isServer = false;
					app.controllerTavoloClient = new GestoreTavoloClient();
					app.controllerTavoloClient.setWebServerConnection(mWSC);
					// The client controller starts the game on the new table before rwp is pointed
					// at it.
					app.controllerTavoloClient.avviaPartita(app.tavolo);
					rwp.setHandlerTavolo(app.controllerTavoloClient);
					startActivityForResult(new Intent(ManageWebActivity.this, TavoloGraficoActivity.class), REQUEST_TAVOLO);
					break;

				// l'avversario ha rifiutato
				case 9:
				case 16:
					mostraMessaggio(activeRWP.nome + " " + app.res.getString(R.string.bt_no_partita));
					break;

				// nessuna risposta
				case 10:
					mostraMessaggio(app.res.getString(R.string.web_nessuna_risposta, ((RemoteWebPlayer) msg.obj).nome));
					break;

				// partita già aperta su un altro dispositivo
				case 12:
					mostraMessaggio(app.res.getString(R.string.web_partita_aperta));
					break;

				// in attesa della risposta
				case 13:
					mostraMessaggio(app.res.getString(R.string.web_attesa_risposta, (String) msg.obj));
					break;

				// connessione persa
				case 3:
					mostraMessaggio(app.res.getString(R.string.bt_conn_persa));
					break;
			}
		}
	};
}
