package it.ixlera.android.briscola.vsandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.ixlera.android.briscola.BriscolaApplication;
import it.ixlera.android.briscola.GestoreTavolo;
import it.ixlera.android.briscola.ImpostazioniActivity;
import it.ixlera.android.briscola.R;
import it.ixlera.android.briscola.TavoloGraficoActivity;
import it.ixlera.android.briscola.web.WebServerConnection;

/**
 * Schermata della partita contro Android: mostra livello e velocita' scelti nelle impostazioni
 * e avvia la partita sul tavolo.
 */
public class ManageVsAndroidActivity extends Activity {
	public static String TAG = "ManageVsAndroidActivity";

	private static final int REQUEST_PARTITA = 1;

	private BriscolaApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BriscolaApplication.log(TAG, "onCreate()");
		app = BriscolaApplication.getInstance();
		setContentView(R.layout.vs_android);
		app.setSfondoView(findViewById(R.id.layoutSfondoVsAndroid));

		// livello e velocita' di Android (le opzioni si scelgono nelle impostazioni)
		String livello = app.prefs.getString("PREF_TIPO_AVVERSARIO", "Medio");
		// la velocita' si mostra con l'etichetta delle impostazioni
		String velocita = ImpostazioniActivity.getNomeVelocita(app.prefs.getString("PREF_VELOCITA", "V2"));
		TextView tvLivello = (TextView) findViewById(R.id.tvLivello);
		tvLivello.setText(getString(R.string.vs_android_livello, livello, velocita));

		TextView tvGioca = (TextView) findViewById(R.id.tvGiocaVsAndroid);
		tvGioca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//reset dati della partita
				app.tipoPartita = BriscolaApplication.GIOCA_VS_ANDROID;				// partita contro Android
				app.chiIniziaPartita = 0;			// inizia il giocatore
				app.isServer = false;				// non necessario in questa modalita'
				app.creaNuovoTavolo(null);			// crea nuovo tavolo con l'avversario scelto
				app.controllerTavolo = new GestoreTavolo();	// crea nuovo controllerTavolo
				// il controller invia al server il risultato (o l'interruzione) della partita
				app.controllerTavolo.setWebServerConnection(new WebServerConnection(ManageVsAndroidActivity.this));

				// apre il tavolo
				Intent intent = new Intent(ManageVsAndroidActivity.this, TavoloGraficoActivity.class);
				startActivityForResult(intent, REQUEST_PARTITA);
			}
		});
	}
}
