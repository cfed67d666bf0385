/*
 * Serves as the home screen of the card game: onCreate cleans the stored player names, collects
 * the views, attaches a click handler to each game mode and icon, then asks the consent library
 * for the user's ad-consent status. Each game-mode handler first writes the shared match settings
 * on the application singleton (tipoPartita, chiIniziaPartita, isServer) and then starts the
 * activity for that mode. Most handlers also send a "Home"/"Click" event to the app tracker.
 * Bluetooth play has several outcomes: no adapter, missing runtime permissions, adapter switched
 * off (finished in onActivityResult), or ready. A consent answer is stored both in the consent
 * library and in app.mShowNonPersonalizedAdRequests.
 */
package it.ixlera.android.briscola;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.ixlera.android.briscola.vsandroid.ManageVsAndroidActivity;
import it.ixlera.android.briscola.web.ManageWebActivity;

/**
 * activity principale che permette di scegliere la tipologia di gioco:
 * - vs Android
 * - 2 giocatori sullo stesso device
 * - partita via bluetooth
 * - partita via internet
 */
public class HomeActivity extends Activity
{
	public static final String TAG = "HomeActivity";
	
	private TextView 		tvGioca1;
	private TextView 		tvGioca2;
	private TextView 		tvGioca3;
	private TextView 		tvGioca4;
	private TextView 		tvStatistiche;
	private TextView 		tvImpostazioni;
	private ImageView 		imgInfo;
	private ImageView		imgStat;
	private TextView tvFreeGames;
	private TextView txtVersion;
	
	/**
	 * Application singleton shared by every screen, assigned in onCreate before any other method
	 * uses it; the click handlers read and write match state on it.
	 */
	protected BriscolaApplication app;
	private String			toastText;
	
	/**
	 * Request code 0 serves both the system "enable Bluetooth" activity, answered in
	 * onActivityResult, and the runtime permission request, answered in
	 * onRequestPermissionsResult; the two arrive through separate callbacks, so sharing the value
	 * does not mix them up.
	 */
	private static final int REQUEST_ENABLE_BT = 0;
	/**
	 * Passed when opening settings; onActivityResult has no case for it, so returning from
	 * settings triggers nothing here.
	 */
	private static final int SHOW_PREFERENCES 	= 1;

	private ImageView imgDonazione;
	/**
	 * Most recent consent dialog built by showMyConsentDialog; each call replaces the reference,
	 * the buttons cancel it, and onDestroy cancels it if it is still showing.
	 */
	private AlertDialog mEuDialog;
	private TextView tvGDPR;

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		BriscolaApplication.log("+++HomeActiviy.onCreate");
		setContentView(R.layout.home);

		app = BriscolaApplication.getInstance();

		// rimuove tabulazioni e a capo dai nomi dei giocatori salvati nelle impostazioni
		SharedPreferences.Editor editorPrefs 
		= app.prefs.edit();
		// The read falls back to the localized default when the key is absent, so afterwards both
		// name keys always exist; for example "Mario\t\n" is saved as "Mario".
		editorPrefs.putString(ImpostazioniActivity.PREF_NOME_G1
				, app.prefs.getString(ImpostazioniActivity.PREF_NOME_G1
						, app.res.getString(R.string.pref_nome_g1)).replaceAll("\t", "")
						.replaceAll("\n", ""));
		editorPrefs.putString(ImpostazioniActivity.PREF_NOME_G2
				, app.prefs.getString(ImpostazioniActivity.PREF_NOME_G2
						, app.res.getString(R.string.pref_nome_g2)).replaceAll("\t", "")
						.replaceAll("\n", ""));
		// commit writes synchronously, so the cleaned names are stored before any later screen
		// reads them.
		editorPrefs.commit();
		
		// Must run before impostaListener, which attaches handlers to the view fields this call
		// fills.
		inizializzaUI();
		
		impostaListener();
		
		// Returns at once; the consent answer arrives later through the listener callbacks.
		checkConsentStatus();
		
	}
	
	/**
	 * Outcomes: EEA or unknown location with status UNKNOWN opens the consent dialog; EEA with
	 * NON_PERSONALIZED sets the flag to true; a PERSONALIZED status, a location outside the EEA or
	 * a failed update leaves the flag unchanged.
	 */
	private void checkConsentStatus() {
		// legge lo stato del consenso dell'utente per mostrare pubblicità personalizzata
		String[]
		publisherIds = {app.res.getString(R.string.admob_pub_id)};
		ConsentInformation
		consentInformation = ConsentInformation.getInstance(this);
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
		    @Override
		    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
		        // User's consent status successfully updated.
				BriscolaApplication.log(TAG, "User's consent status successfully updated: " + consentStatus);
				ConsentInformation mConsentInformation = ConsentInformation.getInstance(HomeActivity.this);
				// An unknown location is treated the same as one inside the EEA.
				if (mConsentInformation.isRequestLocationInEeaOrUnknown()) {
					BriscolaApplication.log(TAG, "User is from EU");
					// mostra dialogo privacy policy per il consenso
					if (consentStatus == ConsentStatus.UNKNOWN) {
						showMyConsentDialog();
					} else if (consentStatus == ConsentStatus.NON_PERSONALIZED){
						app.mShowNonPersonalizedAdRequests = true;
					}
				} else {
					BriscolaApplication.log(TAG, "User is NOT from EU");
				}
		    }

		    @Override
		    public void onFailedToUpdateConsentInfo(String errorDescription) {
		        // User's consent status failed to update.
				BriscolaApplication.log(TAG, "User's consent status failed to update: " + errorDescription);
		    }
		});
	}
	
	/**
	 * Also reachable from tvGDPR, so the user can change the choice at any time; the dialog cannot
	 * be dismissed with Back, so one of the two buttons must be pressed, and each records the
	 * status in the consent library and sets the ad flag to match.
	 */
	public void showMyConsentDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.eu_consent, null);

        builder.setView(view)
                .setCancelable(false);
        mEuDialog = builder.create();
        mEuDialog.show();
        // The buttons are looked up in the inflated dialog view, not in the activity layout,
        // because they belong to the dialog.
        Button btnYes = (Button) view.findViewById(R.id.btn_eu_consent_yes);
        Button btnNo = (Button) view.findViewById(R.id.btn_eu_consent_no);
        btnYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEuDialog.cancel();
				Toast.makeText(HomeActivity.this, getString(R.string.thank_you), Toast.LENGTH_SHORT).show();
				ConsentInformation.getInstance(HomeActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
				app.mShowNonPersonalizedAdRequests = false;
			}
		});
        btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEuDialog.cancel();
				Toast.makeText(HomeActivity.this, getString(R.string.thank_you), Toast.LENGTH_SHORT).show();
				ConsentInformation.getInstance(HomeActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
				app.mShowNonPersonalizedAdRequests  = true;
			}
		});
    }

	/** 
	 * crea l'ambiente
	 * */
	private void inizializzaUI()
	{
		View homeView = findViewById(R.id.layoutSfondoHome);
		app.setSfondoView(homeView);
		
		tvGioca1 = (TextView)findViewById(R.id.tvGioca1);
		tvGioca2 = (TextView)findViewById(R.id.tvGioca2);
		tvGioca3 = (TextView)findViewById(R.id.tvGioca3);
		tvGioca4 = (TextView)findViewById(R.id.tvGioca4);
		tvStatistiche = (TextView)findViewById(R.id.tvStatistiche);
		tvImpostazioni = (TextView)findViewById(R.id.tvImpostazioni);
		tvGDPR = (TextView) findViewById(R.id.tvGDPR);
		
		tvFreeGames = (TextView)findViewById(R.id.tvFreeGames);
		// Hidden at startup; clickFreeGames also hides it, and nothing here makes it visible.
		tvFreeGames.setVisibility(View.INVISIBLE);
		
		imgInfo = (ImageView)findViewById(R.id.imgInfo);
		imgStat = (ImageView)findViewById(R.id.imgStat);
		imgDonazione = (ImageView)findViewById(R.id.imgDonazione);
		
		// recupera la versione della App
		String version ="";
		try {
			final PackageInfo
			pInfo = app.getPackageManager() .getPackageInfo(app.getPackageName(), 0);
			version =pInfo.versionName;
		} catch (Exception e) {}
		txtVersion = (TextView)findViewById(R.id.txtVersion);
		txtVersion.setText("("+version+") \u00A9 Ixlera");
	}

	/** 
	 * imposta la gestione dei click su ciascuna modalità di gioco
	 * */
	private void impostaListener()
	{
		// Gioca 1
		tvGioca1.setOnClickListener(new View.OnClickListener()
		{
			// Sends the tracker event and opens ManageVsAndroidActivity without setting any match
			// fields here.
			@Override
			public void onClick(View v)
			{
				// Google Analytics
	            // Get tracker.
	            Tracker 
	            t = app.getTracker(BriscolaApplication.TrackerName.APP_TRACKER);

	            // Build and send an Event.
	            t.send(new HitBuilders.EventBuilder()
	                .setCategory("Home")
	                .setAction("Click")
	                .setLabel(getString(R.string.gioca1))
	                .build());
	            
				// apre la form della gestione delle partite vs Android
				Intent
				intent = new Intent(HomeActivity.this, ManageVsAndroidActivity.class);
				startActivity(intent);

			}
		});

		// Gioca 2
		tvGioca2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//reset dati della partita
				app.tipoPartita = BriscolaApplication.GIOCA_VS_1;				// partita 1VS1 
				app.chiIniziaPartita = 0;			// random
				app.isServer = false;				// non necessario in questa modalità 
				app.creaNuovoTavolo(null);				// crea nuovo tavolo con parametri di default
				app.controllerTavolo = new GestoreTavolo();	// crea nuovo controllerTavolo
				
				// Google Analytics
	            // Get tracker.
	            Tracker 
	            t = app.getTracker(BriscolaApplication.TrackerName.APP_TRACKER);

	            // Build and send an Event.
	            t.send(new HitBuilders.EventBuilder()
	                .setCategory("Home")
	                .setAction("Click")
	                .setLabel(getString(R.string.gioca2))
	                .build());
				
	            // apre la form della partita 1VS1
				Intent 
				intent = new Intent(HomeActivity.this, TavoloGraficoActivity.class);
				startActivity(intent);
			}
		});

		// Gioca 3 (Bluetooth)
		tvGioca3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				BriscolaApplication.log(TAG, "tvGioca3.onClickListener");
				
				app.tipoPartita = BriscolaApplication.GIOCA_VS_BLUETOOTH;				// partita 1VS1 
				app.chiIniziaPartita = 0;			// random
				
				// getDefaultAdapter returns null on devices without Bluetooth, which selects the
				// first branch below.
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				
				app.isServer = false;
				
				// Google Analytics
	            // Get tracker.
	            Tracker 
	            t = app.getTracker(BriscolaApplication.TrackerName.APP_TRACKER);

	            // Build and send an Event.
	            t.send(new HitBuilders.EventBuilder()
	                .setCategory("Home")
	                .setAction("Click")
	                .setLabel(getString(R.string.gioca3))
	                .build());
	            
	            // controlla se il Bluetooth è disponibile
				if (mBluetoothAdapter == null)
				{
					BriscolaApplication.log(TAG, "Bluetooth null");
					// Device does not support Bluetooth
					toastText = app.res.getString(R.string.bt_non_disponibile);
	    			Toast
	    			.makeText(v.getContext(), toastText, Toast.LENGTH_SHORT)
	    			.show();
				}
				else if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.BLUETOOTH_CONNECT)
						== PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.BLUETOOTH_SCAN)
						== PackageManager.PERMISSION_GRANTED)
				{
						// When the adapter is off the system asks the user to turn it on;
						// onActivityResult opens ManageBTActivity only if the answer is RESULT_OK.
						if (!mBluetoothAdapter.isEnabled())
						{
							BriscolaApplication.log(TAG, "HomeActiviy.impostaListener() - tvGioca3 - Bluetooth is not enabled");
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
						}else
						{
							BriscolaApplication.log(TAG, "Bluetooth open ManageBTActivity");
							// apre la form della gestione delle partite Bluetooth
							Intent 
							intent = new Intent(HomeActivity.this, ManageBTActivity.class);
							startActivity(intent);
						}
				}else
				{
					BriscolaApplication.log(TAG, "Bluetooth requestPermissions");
					// The answer goes to onRequestPermissionsResult, which starts nothing, so the
					// user has to tap the Bluetooth entry again to continue.
					ActivityCompat.requestPermissions(HomeActivity.this,
							new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
							REQUEST_ENABLE_BT);
				}
			}
		});

		// Gioca 4 (Web)
		tvGioca4.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				app.tipoPartita = BriscolaApplication.GIOCA_VS_INTERNET;				// partita 1VS1 
				app.chiIniziaPartita = 0;			// random
				app.isServer = false;
				
				 // verifica la disponibilità della rete
				ConnectivityManager 
				connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo
				networkInfo = connMgr.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null when there is no active network; both that
				// case and a network that is not connected stop here with a toast, before any
				// tracker event is sent.
				if (networkInfo == null || !networkInfo.isConnected()) 
				{
					// rete non disponibile o senza connettività
					toastText = app.res.getString(R.string.web_non_disponibile);
	    			Toast
	    			.makeText(v.getContext(), toastText, Toast.LENGTH_SHORT)
	    			.show();
	    			return;
				}
				
				// Google Analytics
	            // Get tracker.
	            Tracker 
	            t = app.getTracker(BriscolaApplication.TrackerName.APP_TRACKER);

	            // Build and send an Event.
	            t.send(new HitBuilders.EventBuilder()
	                .setCategory("Home")
	                .setAction("Click")
	                .setLabel(getString(R.string.gioca4))
	                .build());

	            // apre la form della gestione delle partite via internet
				Intent 
				intent = new Intent(HomeActivity.this, ManageWebActivity.class);
				startActivity(intent);

			}
		});

		// Statistiche
		tvStatistiche.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Google Analytics
	            // Get tracker.
	            Tracker 
	            t = app.getTracker(BriscolaApplication.TrackerName.APP_TRACKER);

	            // Build and send an Event.
	            t.send(new HitBuilders.EventBuilder()
	                .setCategory("Home")
	                .setAction("Click")
	                .setLabel(getString(R.string.statistiche))
	                .build());

				// apre la form delle statistiche
				Intent 
				intent = new Intent(HomeActivity.this, StatisticheActivity.class);
				startActivity(intent);
			}
		});
		
		// Impostazioni
		tvImpostazioni.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Google Analytics
	            // Get tracker.
	            Tracker 
	            t = app.getTracker(BriscolaApplication.TrackerName.APP_TRACKER);

	            // Build and send an Event.
	            t.send(new HitBuilders.EventBuilder()
	                .setCategory("Home")
	                .setAction("Click")
	                .setLabel(getString(R.string.impostazioni))
	                .build());

				// apre la form delle impostazioni
				Intent 
				intent = new Intent(HomeActivity.this, ImpostazioniActivity.class);
				// Settings open for a result, the same way as the menu entry in
				// onOptionsItemSelected.
				startActivityForResult(intent, SHOW_PREFERENCES);
			}
		});

		// Informazioni
		imgInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Google Analytics
	            // Get tracker.
	            Tracker 
	            t = app.getTracker(BriscolaApplication.TrackerName.APP_TRACKER);

	            // Build and send an Event.
	            t.send(new HitBuilders.EventBuilder()
	                .setCategory("Home")
	                .setAction("Click")
	                .setLabel(getString(R.string.info))
	                .build());

				// apre la form delle informazioni
				Intent 
				intent = new Intent(HomeActivity.this, InfoActivity.class);
				startActivity(intent);
			}
		});
		
		// Statistiche
		imgStat.setOnClickListener(new View.OnClickListener() 
		{
			// Same destination and tracker label as tvStatistiche, so both entries are counted
			// together.
			@Override
			public void onClick(View v) 
			{
				// Google Analytics
	            // Get tracker.
	            Tracker 
	            t = app.getTracker(BriscolaApplication.TrackerName.APP_TRACKER);

	            // Build and send an Event.
	            t.send(new HitBuilders.EventBuilder()
	                .setCategory("Home")
	                .setAction("Click")
	                .setLabel(getString(R.string.statistiche))
	                .build());

				// apre la form delle statistiche
				Intent 
				intent = new Intent(HomeActivity.this, StatisticheActivity.class);
				startActivity(intent);
			}
		});

		// Reopens the consent dialog so an earlier choice can be changed.
		tvGDPR.setOnClickListener(view -> showMyConsentDialog());
		
		imgDonazione.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Google Analytics
	            // Get tracker.
	            Tracker 
	            t = app.getTracker(BriscolaApplication.TrackerName.APP_TRACKER);

	            // Build and send an Event.
	            t.send(new HitBuilders.EventBuilder()
	                .setCategory("Home")
	                .setAction("Click")
	                .setLabel("Donazione")
	                .build());

				// apre la form delle donazioni
				Intent 
				intent = new Intent(HomeActivity.this, DonationActivity.class);
				startActivity(intent);
			}
		});


	}

	/**
	 * Handles the Bluetooth permission request; it checks only the first grant result and starts
	 * nothing in either case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode){
			case REQUEST_ENABLE_BT:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ){
				}
				break;
			default:
				break;
		}
	}
	
	/** 
	 * nasconde il messaggio tvFreeGames
	 * */
	public void clickFreeGames(View view)
	{
		BriscolaApplication.log(TAG, "clickFreeGames()");
		
		// Only hides the message; the View parameter is not used.
		tvFreeGames.setVisibility(View.INVISIBLE);
	}
	
    /** 
	 * Modalità non disponibile
	 * */
	public void showNonDisponibile()
	{
		Toast
		toast = Toast.makeText(this, app.res.getString(R.string.non_disponibile), Toast.LENGTH_SHORT);
		// Shown at the bottom centre, raised 30 pixels from the bottom edge.
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 30);
		toast.show();
	}

	
	@Override
	protected void onStart() 
	{
		super.onStart();
		BriscolaApplication.log("++HomeActiviy.onStart");

		// Reapplies the background every time the screen becomes visible, including on return from
		// another activity, not only on first creation.
		View homeView = findViewById(R.id.layoutSfondoHome);
		app.setSfondoView(homeView); 
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		BriscolaApplication.log("+HomeActiviy.onResume");
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		BriscolaApplication.log("-HomeActiviy.onPause");
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		BriscolaApplication.log("--HomeActiviy.onStop");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		BriscolaApplication.log("---HomeActiviy.onDestroy");
		
		// Cancelling a dialog that is still showing stops its window from outliving the activity.
		if(this.mEuDialog != null && this.mEuDialog.isShowing()) {
			this.mEuDialog.cancel();
		}
		
		// The billing connection on the application singleton is ended when this screen is
		// destroyed.
		if(app.billingClient != null){
			app.billingClient.endConnection();
		}
	}

	/**
	 * Inizializza il menu in alto
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater 
		mi = getMenuInflater();
		mi.inflate(R.menu.options_home, menu);
		return true;
	}

	/** 
	 * listener per il menu in alto
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int itemId = item.getItemId();
		// The menu offers settings and info again, plus an exit entry that only finishes this
		// activity.
		if (itemId == R.id.optImpostazioni) 
		{
			startActivityForResult(new Intent(this, ImpostazioniActivity.class), SHOW_PREFERENCES);
			return true;
		} 
		else if (itemId == R.id.optInfo) 
		{
			startActivity(new Intent(this, InfoActivity.class));
			return true;
		} 
		else if (itemId == R.id.optEsci) 
		{
			finish();
			return true;
		} 
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the Bluetooth request code is handled; other request codes, SHOW_PREFERENCES
		// included, leave the switch with no effect.
		switch (requestCode) 
		{
		case REQUEST_ENABLE_BT:
			// RESULT_OK means the user agreed to turn Bluetooth on, so the Bluetooth game screen
			// opens directly without another tap.
			if (resultCode == Activity.RESULT_OK)
			{
				startActivity(new Intent(this, ManageBTActivity.class));
			} 
			else
			{
				toastText = app.res.getString(R.string.bt_spento);
				Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}	
}
