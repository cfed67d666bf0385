/*
 * Runs the card-table screen for a two-player game. It takes the shared Tavolo model and its
 * controllers from the application object, draws the hands, played cards, deck and scores, and
 * turns card taps into moves on the model. The controllers get this activity through setView(this)
 * and call back into its public show*, animate* and updateResultsInUi methods. The mode in
 * app.tipoPartita sets several things: the layout, whether moves, chat and emoticons go to the
 * remote opponent, and, in the single-device mode, whether an accelerometer poll decides which
 * side sees its cards and rotates the table. End-of-game, chat, help and lost-connection dialogs
 * go through the platform's showDialog, onCreateDialog and onPrepareDialog sequence.
 */
package it.ixlera.android.briscola;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Resources.NotFoundException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import it.ixlera.android.briscola.ads.MyAdManager;
import it.ixlera.android.briscola.web.RemoteWebPlayer;

/**
 * Implements SensorEventListener for the single-device mode only. That is the only mode that
 * registers with the sensor manager.
 */
public class TavoloGraficoActivity extends Activity implements SensorEventListener {
	public static String TAG = "TavoloGraficoActivity";
	
	/**
	 * Sizes idDrawableEmo to NUM_EMOTICONS + 1 entries, so with 6 the valid indexes are 0..6.
	 */
	private static final int NUM_EMOTICONS = 6;
	
	protected BriscolaApplication app;
	
	private Tavolo tavolo;
	private GestoreTavolo controllerTavolo ;
	private MyAdManager mAdManager;
	
	private ImageView[] imgCartaAvversario;
	private ImageButton[] imgCartaGiocatore;
	private ImageView imgMazzo;
	private ImageView imgBriscola;
	private ImageView imgAndroid;
	private ImageView imgVS1Help;
	private TextView tvNomeAvversario;
	private TextView tvPuntiTotaliAvversario;
	private TextView tvPuntiParzialiAvversario;
	private TextView tvNomeGiocatore;
	private TextView tvPuntiTotaliGiocatore;
	private TextView tvPuntiParzialiGiocatore;
	private ImageView imgAvatar;
	private TextView tvMsgDown;
	private TextView tvMsgUp;
	private TextView tvCarteResidue;
	private ImageView imgGiocataAvversario;
	private ImageView imgGiocataGiocatore;
	private RadioButton rbAvversario;
	private RadioButton rbGiocatore;
	private ImageView imgAvvCountry;
	
	private ImageView imgEmoButton;
	private LinearLayout emoLayout;
	private LinearLayout emoLayoutBT;
	private View emoView;
	private View emoViewBT;
	private ImageView imgEmoBT;
	private ImageView imgChatButton;
	private TextView tvChat;
	
	private Animation animVinceGiocatore;
	private Animation animVinceAvversario;
	private Animation animFadePunti;
	
	private Drawable drawDorso;
	private Drawable drawDorsoAvversario;
	private Drawable drawBordo;
	private Drawable drawOmbraCarta;
	private Drawable drawOmbraMazzo_4;
	private Drawable drawOmbraMazzo_6;
	private Drawable drawOmbraMazzo_8;
	
	/**
	 * Read once in onCreate, so a change to the preference takes effect only when the activity is
	 * recreated.
	 */
	private boolean showTotali;
	
	/**
	 * Assigned only in GIOCA_VS_1. onResume and onStop use it only under the same mode check, so
	 * it is never touched while null.
	 */
	private SensorManager sensorManager;
	
	/**
	 * Created with the activity on the main thread, so every runnable posted here runs on the UI
	 * thread and may touch views.
	 */
	private Handler mHandler = new Handler(); 
	
	/**
	 * Latest accelerometer X value from onSensorChanged. updateTavoloVs1 compares it with
	 * valueSoglia and -valueSoglia to choose the viewer.
	 */
	float valueX;
	float valueSoglia = 8f;
	/**
	 * Poll intervals in milliseconds for updateTavoloVs1. It uses the long one while nobody is
	 * looking and the short one while a side is looking.
	 */
	long longDelay = 1000L;
	long shortDelay = 50L;
	/**
	 * Remembers which player the table was last oriented for, so updateResultsInUi applies or
	 * clears the rotation animations once per change of viewer instead of on every redraw.
	 */
	private Giocatore lastGiocatoreCheGuarda = null;

	/*
	 * onCreate
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BriscolaApplication.log(TAG,"+++onCreate()");
        
        app = BriscolaApplication.getInstance();
		 
		// Only the single-device mode locks landscape and fetches the sensor manager. onStop
		// releases the orientation again.
		if (app.tipoPartita == BriscolaApplication.GIOCA_VS_1) { 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		}
        
        if (app.tipoPartita==BriscolaApplication.GIOCA_VS_1) { setContentView(R.layout.tavolo_grafico_vs1); }
        else { setContentView(R.layout.tavolo_grafico); }
        
        showTotali = app.prefs.getBoolean("PREF_PTI_TOTALI", true);
        // Reset to 1 on every creation. Only vs-Android changes it: V1 gives 2, V3 gives 0.5, and
        // any other stored value keeps 1.
        app.speedFactor = 1f;
        if (app.tipoPartita==BriscolaApplication.GIOCA_VS_ANDROID) { 
        	
            String strVelocita = app.prefs.getString("PREF_VELOCITA", "V2");
            if (strVelocita.equals("V1")) {app.speedFactor = 2f; }
            if (strVelocita.equals("V3")) {app.speedFactor = 0.5f; }
            BriscolaApplication.log("Velocit\u00e0 = " + strVelocita);
        	 
        }
    	
        tavolo = app.tavolo;
        
        // In single-device mode nobody sees the cards at first. The updateTavoloVs1 poll sets the
        // viewer from the tilt once onResume starts it.
        if (app.tipoPartita == BriscolaApplication.GIOCA_VS_1) { tavolo.giocatoreCheGuarda = null; }
        else { tavolo.setGiocatoreCheGuarda("G1"); }
        
        // inizializzaUI must run before updateResultsInUi and impostaListener. It fills the view
        // fields and inflates emoView, and both of the later calls read them.
        inizializzaUI();
        updateResultsInUi();
        
        impostaListener();
        
        controllerTavolo = app.controllerTavolo;
    	// The controllers store this activity so they can call its display methods as the game
    	// progresses.
    	if (controllerTavolo != null) { controllerTavolo.setView(this); }

    	if (app.controllerTavoloClient != null) { app.controllerTavoloClient.setView(this); }
    	
    	/* Avvio la partita */
        if (savedInstanceState==null) {
        	if (app.tipoPartita == BriscolaApplication.GIOCA_VS_ANDROID || app.tipoPartita == BriscolaApplication.GIOCA_VS_1) {
            	controllerTavolo.avviaPartita(tavolo);
        	} 
        	else if (app.tipoPartita == BriscolaApplication.GIOCA_VS_BLUETOOTH || app.tipoPartita == BriscolaApplication.GIOCA_VS_INTERNET) {
        		// In networked games only the server side starts the game. The client's game
        		// starts from its own controller, through the GIOCA_VS_BLUETOOTH path in
        		// onPrepareDialog after a game ends. The 500 ms sleep blocks the UI thread before
        		// the start.
        		if (app.isServer) { 
                	try { Thread.sleep(500); } catch (InterruptedException ie) {}

                	controllerTavolo.avviaPartita(tavolo);
        		}
        	}
        }
        
        /* Gestisco il Banner */
    	mAdManager = new MyAdManager(this);
    	
    	// The banner view is always attached to the manager, but it is shown only when the random
    	// draw below falls under the configured fraction.
    	mAdManager.setView( (AdView) findViewById(R.id.adBottom));

		if (app.tipoPartita==BriscolaApplication.GIOCA_VS_ANDROID) { 
			
			String tipoAvversario = app.prefs.getString("PREF_TIPO_AVVERSARIO", "Medio");
			// p stays 0 when the stored difficulty is none of the three names, so no banner is
			// shown in that case.
			float p = 0f;
			switch (tipoAvversario) {
		      case "Facile": 	p = app.adsConfig.hashAdsPercentage.get(200); 
		      					break;
		      case "Medio": 	p = app.adsConfig.hashAdsPercentage.get(201);
		      					break;
		      case "Difficile": p = app.adsConfig.hashAdsPercentage.get(202);
									break;
		    }
			// Math.random() is in [0,1), so a fraction of 0.3 shows the banner on about 30% of
			// creations, 0 never shows it, and 1 always does.
			if (Math.random()<p) { mAdManager.showBanner();	} 
		}
		else if (app.tipoPartita==BriscolaApplication.GIOCA_VS_INTERNET) {
			if (Math.random()<app.adsConfig.hashAdsPercentage.get(203)) 
				{ mAdManager.showBanner();	} 
		}
    	
        // aggiorno il tavolo
        updateResultsInUi();
    }
	
	/**
	 * Looks up and prepares every view the other methods use. It loads the deck drawables named
	 * after the PREF_MAZZO prefix and builds the two trick-winning animations, whose shared
	 * listener ends each trick with a redraw. Nothing is wired to card taps here; impostaListener
	 * does that.
	 */
	public void inizializzaUI () {
		BriscolaApplication.log(TAG,"inizializzaUI()");
		
		/* Emoticon */
		emoLayout = (LinearLayout) findViewById(R.id.emoLayout);
		emoLayoutBT = (LinearLayout) findViewById(R.id.emoLayoutBT);
		imgEmoButton = (ImageView) findViewById(R.id.imgEmoButton);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Both emoticon views are inflated without a parent. They are attached only on demand, by
		// addView into emoLayout or emoLayoutBT, and removed with removeAllViews.
		emoView = inflater.inflate(R.layout.dialog_smiley_down, null);
		emoViewBT = inflater.inflate(R.layout.dialog_smiley_up, null);
		imgEmoBT = (ImageView) emoViewBT.findViewById(R.id.imgEmoBT);
		tvChat = (TextView) findViewById(R.id.tvChat);
		imgChatButton = (ImageView) findViewById(R.id.imgChatButton);
		// Chat defaults to enabled. When it is off, the chat button does not react to clicks and
		// shows the greyed icon and the " OFF" label.
		boolean chatEnabled = app.prefs.getBoolean("PREF_CHAT_ENABLED", true);
		imgChatButton.setClickable(chatEnabled);
		if (chatEnabled) {
			imgChatButton.setImageResource(R.drawable.social_chat2); 
			tvChat.setText(" ON"); tvChat.setTextColor(Color.WHITE);
		}
		else { 
			imgChatButton.setImageResource(R.drawable.social_chat2_off); 
			tvChat.setText(" OFF"); tvChat.setTextColor(Color.GRAY);
		}
		
		tvMsgDown = (TextView) findViewById(R.id.tvMsgDown);
		tvMsgUp = (TextView) findViewById(R.id.tvMsgUp);
		
		View layoutSfondo = findViewById(R.id.layoutSfondo);
		app.setSfondoView(layoutSfondo);
		// chiudo l'emoticon view
		layoutSfondo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emoLayout.removeAllViews();	
			}
		});
		/* nomi e punteggi */
		tvNomeAvversario = (TextView) findViewById(R.id.tvNomeA);
		tvPuntiParzialiAvversario = (TextView) findViewById(R.id.tvPtiParzialiA);
		tvPuntiTotaliAvversario = (TextView) findViewById(R.id.tvPtiTotaliA);
		
		imgAvvCountry = (ImageView) findViewById(R.id.imgAvvCountry);
		if (app.tipoPartita == BriscolaApplication.GIOCA_VS_INTERNET) {
			Drawable drawFlag;
			try {
				// In internet mode the opponent is always a RemoteWebPlayer. Its country code is
				// used as a drawable name, and an unknown code gives identifier 0, which makes
				// getDrawable throw NotFoundException and falls back to noflag.
				RemoteWebPlayer rwp = (RemoteWebPlayer) tavolo.avversario;
				BriscolaApplication.log(TAG, "rwp.mRemoteCountryCode" + rwp.mRemoteCountryCode);
				int flagId = app.res.getIdentifier(rwp.mRemoteCountryCode, "drawable", app.getPackageName());
				drawFlag = app.res.getDrawable(flagId);
			} catch (NotFoundException e1) {
				drawFlag = app.res.getDrawable(R.drawable.noflag);
			}
			imgAvvCountry.setImageDrawable(drawFlag);
			imgAvvCountry.setVisibility(View.VISIBLE);
		}
		
		imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
        // Builds the avatar resource name from the last five characters of myAvaterID, for example
        // an ID ending in "ab123" gives "@drawable/avatar_ab123". The ID must have at least five
        // characters, or substring throws.
        String uri = "@drawable/avatar_" + app.myAvaterID.substring(app.myAvaterID.length()-5);
        int imageResource = getResources().getIdentifier(uri, null, getPackageName()); 
        
        BriscolaApplication.log(TAG, "imgAvatar uri = " + uri + " resource = " + imageResource);
        // getIdentifier returns 0 when no such drawable exists. The image set by the layout then
        // stays.
        if (imageResource > 0) {
        	imgAvatar.setImageDrawable(getResources().getDrawable(imageResource));}
        
        // Only the vs-Android, Bluetooth and internet modes replace the opponent picture.
        // Vs-Android uses the computer opponent's own image, and the two networked modes use fixed
        // drawables.
        if (app.tipoPartita==BriscolaApplication.GIOCA_VS_ANDROID) {
        	imgAndroid = (ImageView) findViewById(R.id.imgAndroid);
        	imgAndroid.setImageDrawable( ((Avversario)tavolo.avversario).imgAndroid );
        }
        if (app.tipoPartita==BriscolaApplication.GIOCA_VS_BLUETOOTH) {
        	imgAndroid = (ImageView) findViewById(R.id.imgAndroid);
        	imgAndroid.setImageResource( R.drawable.android_bt );
        }
		if (app.tipoPartita==BriscolaApplication.GIOCA_VS_INTERNET) {
        	imgAndroid = (ImageView) findViewById(R.id.imgAndroid);
        	imgAndroid.setImageResource( R.drawable.android_web );
        }
        
       
		tvNomeGiocatore = (TextView) findViewById(R.id.tvNomeG);
		tvPuntiParzialiGiocatore = (TextView) findViewById(R.id.tvPtiParzialiG);
		tvPuntiTotaliGiocatore = (TextView) findViewById(R.id.tvPtiTotaliG);
		
		/* radio button */
		rbGiocatore = (RadioButton) findViewById(R.id.rbGiocatore);
		rbAvversario = (RadioButton) findViewById(R.id.rbAvversario);
		tvCarteResidue = (TextView) findViewById(R.id.tvCarteResidue);
		
		// Partial points stay hidden. showPunti only runs a fade animation on them, so they appear
		// only while that animation plays.
		tvPuntiParzialiAvversario.setVisibility(View.INVISIBLE);
		tvPuntiParzialiGiocatore.setVisibility(View.INVISIBLE);
			
		// Fades from half to full opacity in 500 ms, then reverses once, so each partial-score
		// flash lasts about one second.
		animFadePunti = new AlphaAnimation(0.5f, 1.0f);
		animFadePunti.setDuration(500);
		animFadePunti.setRepeatCount(1);
		animFadePunti.setRepeatMode(Animation.REVERSE);
		
		// Shared by both trick animations. When a slide ends it clears the fill-after on the
		// played-card views and redraws, and by then the model has usually emptied the played
		// cards, so they disappear.
		Animation.AnimationListener animListener = new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {	}
			@Override public void onAnimationRepeat(Animation animation) {	}
			@Override public void onAnimationEnd(Animation animation) {
				imgGiocataAvversario.setAnimation(null);
				imgGiocataGiocatore.setAnimation(null);
				updateResultsInUi();
			}
		};
		
		
		// TranslateAnimation takes pixel offsets (fromX, toX, fromY, toY). The played cards move
		// 50 px right and 300 px down toward the player, and fillAfter keeps them there until the
		// listener clears the animation.
		animVinceGiocatore = new TranslateAnimation(0, 50, 0, 300);
		animVinceGiocatore.setDuration(500);
		animVinceGiocatore.setFillAfter(true);
		animVinceGiocatore.setAnimationListener(animListener);
		
		// Same slide, but 300 px up toward the opponent's side.
		animVinceAvversario = new TranslateAnimation(0, 50, 0, -300);
		animVinceAvversario.setDuration(500);
		animVinceAvversario.setFillAfter(true);
		animVinceAvversario.setAnimationListener(animListener);
		
		// Card drawables are found by name as the deck prefix plus a suffix, for example the
		// default "bg" gives "bg_z_dorso_b". Each selectable prefix must have all three drawables,
		// since a missing one yields identifier 0 and getDrawable(0) throws here uncaught.
		String mazzoSel = app.prefs.getString("PREF_MAZZO", "bg");
		
		// dorso carte - Player
		String nomeDorso = mazzoSel + "_z_dorso_b";
		int idDorso = app.res.getIdentifier( nomeDorso , "drawable", app.getPackageName() );
		BriscolaApplication.log("load img - " + nomeDorso + " - " + app.getPackageName());
		drawDorso = app.res.getDrawable(idDorso);
		
		// dorso carte - Avversario
		String nomeDorsoAvversario = mazzoSel + "_z_dorso_b_avversario";
		int idDorsoAvversario = app.res.getIdentifier( nomeDorsoAvversario , "drawable", app.getPackageName() );
		BriscolaApplication.log("load img - " + nomeDorsoAvversario + " - " + app.getPackageName());
		drawDorsoAvversario = app.res.getDrawable(idDorsoAvversario);
		
		// bordo carte
		String nomeBordo = mazzoSel + "_z_bordo";
		int idBordo = app.res.getIdentifier( nomeBordo , "drawable", app.getPackageName() );
		BriscolaApplication.log("load img - " + nomeBordo + " - " + app.getPackageName());
		drawBordo = app.res.getDrawable(idBordo);
		
		// ombra mazzo
		drawOmbraMazzo_8 = app.res.getDrawable(R.drawable.ombra_mazzo_8);
		drawOmbraMazzo_6 = app.res.getDrawable(R.drawable.ombra_mazzo_6);
		drawOmbraMazzo_4 = app.res.getDrawable(R.drawable.ombra_mazzo_4);
		drawOmbraCarta = app.res.getDrawable(R.drawable.ombra_carta);
		
		imgGiocataAvversario = (ImageView) findViewById(R.id.cGiocataAvversario);
		imgGiocataGiocatore = (ImageView) findViewById(R.id.cGiocataGiocatore);
		imgBriscola = (ImageView) findViewById(R.id.imgBriscola);
		imgBriscola.setVisibility(View.INVISIBLE);
		imgMazzo = (ImageView) findViewById(R.id.imgMazzo);
		
		// Three slots per hand. Index i matches the position passed to tavolo.getCarta and
		// tavolo.mossa.
		imgCartaAvversario = new ImageView[3];
		imgCartaAvversario[0] = (ImageView) findViewById(R.id.cAvversario1);
		imgCartaAvversario[1] = (ImageView) findViewById(R.id.cAvversario2);
		imgCartaAvversario[2] = (ImageView) findViewById(R.id.cAvversario3);
		
		// The opponent's hand starts face down. updateResultsInUi later decides per slot whether
		// to show faces.
		imgCartaAvversario[0].setImageDrawable(drawDorsoAvversario);
		imgCartaAvversario[1].setImageDrawable(drawDorsoAvversario);
		imgCartaAvversario[2].setImageDrawable(drawDorsoAvversario);
		
		imgCartaGiocatore = new ImageButton[3];
		imgCartaGiocatore[0] = (ImageButton) findViewById(R.id.cGiocatore1);
		imgCartaGiocatore[1] = (ImageButton) findViewById(R.id.cGiocatore2);
		imgCartaGiocatore[2] = (ImageButton) findViewById(R.id.cGiocatore3);
	}
	
	/**
	 * Wires the help button, the emoticon and chat controls and the card taps. It also fills
	 * idDrawableEmo, which showMyEmoticon and showEmoticon index into. So it must run after
	 * inizializzaUI and before any emoticon is shown.
	 */
	public void impostaListener() {
		
		/*  Help mode VS CPU */
		imgVS1Help = (ImageView) findViewById(R.id.imgVS1Help);
		// The help button exists only in some layouts, so findViewById can return null here.
		if (imgVS1Help!=null)  {
			imgVS1Help.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) { showDialog(DIALOG_VS1_HELP);}
			});
		}
		
		/* listener emoticon */
		if (app.tipoPartita==BriscolaApplication.GIOCA_VS_BLUETOOTH || app.tipoPartita==BriscolaApplication.GIOCA_VS_INTERNET) {
			imgEmoButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					BriscolaApplication.log(TAG,"imgEmoButton.click()");
					// The emoticon button toggles the picker: it removes the picker when attached
					// and adds it otherwise.
					if ( emoLayout.getChildCount()>0) { emoLayout.removeAllViews(); }
			    	else { emoLayout.addView(emoView); }
				}
			});
			
			imgChatButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					BriscolaApplication.log(TAG,"imgChatButton.click()");
					showDialog(DIALOG_CHAT);
				}
			});
			
			tvChat.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					BriscolaApplication.log(TAG,"tvChat.click()");
					// Flips the stored preference rather than a field, so this toggle and showChat
					// always read the same value. commit writes it synchronously.
					boolean chatEnabled = app.prefs.getBoolean("PREF_CHAT_ENABLED", true);
					chatEnabled = !chatEnabled;
					imgChatButton.setClickable(chatEnabled);
					if (chatEnabled) { 
						imgChatButton.setImageResource(R.drawable.social_chat2); 
						tvChat.setText(" ON"); tvChat.setTextColor(Color.WHITE);
					}
					else { 
						imgChatButton.setImageResource(R.drawable.social_chat2_off); 
						tvChat.setText(" OFF"); tvChat.setTextColor(Color.GRAY);
					}
					Editor e = app.prefs.edit();
					e.putBoolean("PREF_CHAT_ENABLED", chatEnabled);
					e.commit();
				}
			});
		}
		else {
			imgEmoButton.setVisibility(View.GONE);
			imgChatButton.setVisibility(View.GONE);
			tvChat.setVisibility(View.GONE);
		}
		
		// Index 0 holds the neutral emo00 image and 1..NUM_EMOTICONS the selectable ones.
		idDrawableEmo = new int[NUM_EMOTICONS + 1];
		idDrawableEmo[0] = R.drawable.emo00;
		for (int i=1; i<=NUM_EMOTICONS; i++) {
			
			String strId = null;
			String strEmo = null;
			
			// Names are zero-padded below 10: i = 3 gives view id "imgEmo03" and drawable "emo03".
			// The else branch only matters if NUM_EMOTICONS reaches 10.
			if (i<10) { strId = "imgEmo" + "0" + i; strEmo = "emo" + "0" + i; }
			else { strId = "imgEmo" + i; strEmo = "emo" + i; }
			int idImgEmo = app.res.getIdentifier(strId , "id", app.getPackageName());
			// Every imgEmoNN id for 1..NUM_EMOTICONS must exist in the picker layout. Otherwise
			// findViewById returns null and setting the listener throws.
			ImageView imgEmo = (ImageView) emoView.findViewById(idImgEmo);
			imgEmo.setOnClickListener(new EmoClick(i));
			
			BriscolaApplication.log("load strEmo - " + strEmo);
			idDrawableEmo[i] = app.res.getIdentifier(strEmo, "drawable", app.getPackageName());
		}
		
		/* listeners delle carte del giocatore */
		imgCartaGiocatore[0].setOnClickListener(new G1Click(0));
		imgCartaGiocatore[1].setOnClickListener(new G1Click(1));
		imgCartaGiocatore[2].setOnClickListener(new G1Click(2));
		
		// Only the single-device mode makes the opponent's cards tappable, since both players
		// share one screen there.
		if (app.tipoPartita != BriscolaApplication.GIOCA_VS_1) { return; }

		/* in vs 1 anche l'avversario ha le sue carte cliccabili   */
		imgCartaAvversario[0].setOnClickListener(new G2Click(0));
		imgCartaAvversario[1].setOnClickListener(new G2Click(1));
		imgCartaAvversario[2].setOnClickListener(new G2Click(2));
	}
	
	/**
	 * Rebuilds the whole table from the model: lead marker, totals, deck, trump, played cards and
	 * both hands. Faces are shown only to the current viewer. When G2 is viewing it applies
	 * instant 180-degree rotations so the opposite player can read the screen. The checks on
	 * animVince* keep played cards visible while a trick slide is still running.
	 */
	public void updateResultsInUi() {
		
		Giocatore g1 = tavolo.giocatore;
		Giocatore g2 = tavolo.avversario;
		
		BriscolaApplication.log("TavoloGraficoActivity.updateResultsInUI()");
		
		// Runs when the view returns to G1 after a rotation for another viewer. Clearing the
		// fill-after animations undoes the 180-degree flip, and the gravity goes back to left.
		// Updating lastGiocatoreCheGuarda makes this happen once per switch.
		if (tavolo.giocatoreCheGuarda == "G1" && lastGiocatoreCheGuarda != tavolo.giocatore) {
			tvNomeGiocatore.setAnimation(null);
			tvNomeGiocatore.setGravity(Gravity.LEFT);
			tvNomeAvversario.setAnimation(null);
			tvNomeAvversario.setGravity(Gravity.LEFT);
			tvPuntiTotaliGiocatore.setAnimation(null);
			tvPuntiTotaliAvversario.setAnimation(null);
			imgCartaAvversario[0].setAnimation(null);
			imgCartaAvversario[1].setAnimation(null);
			imgCartaAvversario[2].setAnimation(null);
			imgGiocataAvversario.setAnimation(null);
			imgGiocataGiocatore.setAnimation(null);
			imgBriscola.setAnimation(null);
			tvCarteResidue.setAnimation(null);
			
			lastGiocatoreCheGuarda = tavolo.giocatore;
		}
		
		// mostro radio button
		if (g1 == tavolo.giocatoreDiMano) {
			rbGiocatore.setVisibility(View.VISIBLE);
			rbAvversario.setVisibility(View.INVISIBLE);
		} else if (g2 == tavolo.giocatoreDiMano) {
			rbGiocatore.setVisibility(View.INVISIBLE);
			rbAvversario.setVisibility(View.VISIBLE);
		} else {
			rbGiocatore.setVisibility(View.INVISIBLE);
			rbAvversario.setVisibility(View.INVISIBLE);
		}
		
		if (showTotali) { 
			tvPuntiTotaliAvversario.setText(""+g2.punteggio); 
			tvPuntiTotaliGiocatore.setText( "" + g1.punteggio );
			tvPuntiTotaliAvversario.setVisibility(View.VISIBLE);
			tvPuntiTotaliGiocatore.setVisibility(View.VISIBLE);
		}
		else {
			tvPuntiTotaliAvversario.setVisibility(View.INVISIBLE);
			tvPuntiTotaliGiocatore.setVisibility(View.INVISIBLE);
		}
		
		// With the deck exhausted, only the empty border is drawn, the trump card is hidden, and
		// any rotation on it is cleared.
		if (tavolo.isMazzoFinito()) {
			imgMazzo.setBackgroundResource(0);
			imgMazzo.setImageDrawable(drawBordo);
			imgBriscola.setVisibility(View.INVISIBLE);
			imgBriscola.setAnimation(null);
		}
		else {
			// The stack shadow thins as the deck shrinks. Above 24 cards it is the 8 shadow,
			// 15..24 gives 6, 3..14 gives 4, and 1..2 the single-card shadow; for example, 20
			// cards left gives drawOmbraMazzo_6.
			Drawable d = drawOmbraMazzo_8;
			if (tavolo.mazzo.size()<=24) { d = drawOmbraMazzo_6; }
			if (tavolo.mazzo.size()<=14) { d = drawOmbraMazzo_4; }
			if (tavolo.mazzo.size()<=2) { d = drawOmbraCarta;}
			imgMazzo.setBackgroundDrawable(d);
			imgMazzo.setImageDrawable(drawDorso);
			
			if (tavolo.briscola != null) { 
				imgBriscola.setBackgroundDrawable(drawOmbraCarta); 
				imgBriscola.setImageDrawable(tavolo.briscola.img);
				imgBriscola.setVisibility(View.VISIBLE);
			}
		}
		// A nonzero count is shown with a leading minus, so 12 cards gives "-12" and an empty deck
		// gives "0".
		String s = (tavolo.mazzo.size()==0) ? "" : "-";
		s += tavolo.mazzo.size();
		tvCarteResidue.setText(s);
		 
		tvNomeGiocatore.setText(g1.nome);
		Carta cg = tavolo.getCartaGiocata(g1);
		if (cg == null) {
			// If the card is gone from the model but a trick slide is still running, the view is
			// left alone. The animation listener redraws it when the slide ends.
			if (imgGiocataGiocatore.getAnimation()!=animVinceAvversario && 
				imgGiocataGiocatore.getAnimation()!=animVinceGiocatore) { 
						imgGiocataGiocatore.setVisibility(View.INVISIBLE);
						imgGiocataGiocatore.setAnimation(null);
			}
		}
		else {
			 imgGiocataGiocatore.setImageDrawable(cg.img);
			 imgGiocataGiocatore.setVisibility(View.VISIBLE);
		}
		// inizializza in base a chi guarda
		Carta c;
		for (int i=0; i<3; i++) {
			c = tavolo.getCarta(g1, i);
			if (c==null) { 
				imgCartaGiocatore[i].setVisibility(View.INVISIBLE); 
				imgCartaGiocatore[i].setAnimation(null);
			}
			else { 
				// G1's cards show their faces only while G1 is the viewer. In single-device mode
				// they show the back while nobody or G2 is looking.
				if (tavolo.giocatoreCheGuarda == "G1" ) { 
					imgCartaGiocatore[i].setImageDrawable(c.img); 
				} else {
					imgCartaGiocatore[i].setImageDrawable(drawDorso);
				}
				imgCartaGiocatore[i].setVisibility(View.VISIBLE); 
			}
		}
		
		tvNomeAvversario.setText(g2.nome);
		Carta ca = tavolo.getCartaGiocata(g2);
		if (ca == null) { 
			// Checks the player's played-card view for both cards because animatePrendiCarte*
			// always start the same animation on both views at once.
			if (imgGiocataGiocatore.getAnimation()!=animVinceAvversario && 
				imgGiocataGiocatore.getAnimation()!=animVinceGiocatore) { 
				imgGiocataAvversario.setVisibility(View.INVISIBLE); 
				imgGiocataAvversario.setAnimation(null);
			}
		}
		else { 
			imgGiocataAvversario.setImageDrawable(ca.img);
			imgGiocataAvversario.setVisibility(View.VISIBLE);
		}
		
		// inizializza in base a chi guarda
		for (int i=0; i<3; i++) {
			c = tavolo.getCarta(g2, i);
			if (c==null) { 
				imgCartaAvversario[i].setVisibility(View.INVISIBLE); 
				imgCartaAvversario[i].setAnimation(null);
			}
			else { 
				// The opponent's hand shows faces only while G2 views. Otherwise single-device
				// mode uses the player's card back so both hands look alike, and the other modes
				// use the opponent back.
				if (tavolo.giocatoreCheGuarda == "G2") {
					imgCartaAvversario[i].setImageDrawable(c.img); 
				}
				else {
					if (app.tipoPartita==BriscolaApplication.GIOCA_VS_1 ) { imgCartaAvversario[i].setImageDrawable(drawDorso); }
					else { imgCartaAvversario[i].setImageDrawable(drawDorsoAvversario); }
				}
				imgCartaAvversario[i].setVisibility(View.VISIBLE); 
			}
		}
		
		/* ruoto il tavolo se guarda il giocatore 2 */
		if (tavolo.giocatoreCheGuarda == "G2") {
			
			
			// A zero-duration rotation with fillAfter flips a view 180 degrees at once and holds
			// it there. The pivot is half the measured size in pixels. The opponent's played card
			// is flipped only when shown and not in the middle of a trick slide.
			if (imgGiocataAvversario.getVisibility()==View.VISIBLE && 
					imgGiocataGiocatore.getAnimation()!=animVinceAvversario && 
					imgGiocataGiocatore.getAnimation()!=animVinceGiocatore) {
				Animation anim = new RotateAnimation(0.0f, 180.0f,
			               imgGiocataAvversario.getMeasuredWidth()/2, imgGiocataAvversario.getMeasuredHeight()/2);
				anim.setDuration(0);
			    anim.setFillAfter(true);
			    imgGiocataAvversario.startAnimation(anim);
			}
			
			// The opponent's hand is rotated again on every refresh while G2 views. Slots that
			// went empty had their animation cleared, and a newly drawn card must be flipped too.
			Animation anim = new RotateAnimation(0.0f, 180.0f, 
		               Animation.RELATIVE_TO_SELF, 0.5f,
		               Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(0);
			anim.setFillAfter(true);
			if (imgCartaAvversario[0].getVisibility()==View.VISIBLE) 
				imgCartaAvversario[0].startAnimation(anim);
			if (imgCartaAvversario[1].getVisibility()==View.VISIBLE) 
				imgCartaAvversario[1].startAnimation(anim);
			if (imgCartaAvversario[2].getVisibility()==View.VISIBLE) 
				imgCartaAvversario[2].startAnimation(anim);

			
			// Names, totals, the player's played card, the trump and the card counter are flipped
			// only on the first refresh after G2 becomes the viewer. Right gravity keeps the
			// flipped names on the correct side.
			if (lastGiocatoreCheGuarda != tavolo.avversario) {
				
				anim = new RotateAnimation(0.0f, 180.0f, 
						               Animation.RELATIVE_TO_SELF, 0.5f,
						               Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setDuration(0);
				anim.setFillAfter(true);
			
				tvNomeGiocatore.startAnimation(anim);
				tvNomeGiocatore.setGravity(Gravity.RIGHT);
				tvNomeAvversario.startAnimation(anim);
				tvNomeAvversario.setGravity(Gravity.RIGHT);
			
				// Both total-score views are rotated about the measured centre of
				// tvPuntiTotaliGiocatore. One animation object serves both.
				anim = new RotateAnimation(0.0f, 180.0f,
			               tvPuntiTotaliGiocatore.getMeasuredWidth()/2, tvPuntiTotaliGiocatore.getMeasuredHeight()/2);
				anim.setDuration(0);
				anim.setFillAfter(true);
				tvPuntiTotaliGiocatore.startAnimation(anim);
				tvPuntiTotaliAvversario.startAnimation(anim);

				// The player's played card and the trump share one rotation pivoted on the trump
				// view's measured size.
				anim = new RotateAnimation(0.0f, 180.0f,
			               imgBriscola.getMeasuredWidth()/2, imgBriscola.getMeasuredHeight()/2);
				anim.setDuration(0);
				anim.setFillAfter(true);
				if (imgGiocataGiocatore.getVisibility()==View.VISIBLE) 
								imgGiocataGiocatore.startAnimation(anim);
				if (imgBriscola.getVisibility()==View.VISIBLE) imgBriscola.startAnimation(anim);
			
				anim = new RotateAnimation(0.0f, 180.0f,
			               tvCarteResidue.getMeasuredWidth()/2, tvCarteResidue.getMeasuredHeight()/2);
				anim.setDuration(0);
				anim.setFillAfter(true);
				tvCarteResidue.startAnimation(anim);
				
				lastGiocatoreCheGuarda = tavolo.avversario;

			}
		}
		
	}
	
	/**
	 * Slides both played cards toward the opponent. updateResultsInUi recognises
	 * animVinceAvversario on these views and leaves them visible until the listener redraws.
	 */
	public void animatePrendiCarteAvversario () {
		imgGiocataAvversario.startAnimation(animVinceAvversario);
		imgGiocataGiocatore.startAnimation(animVinceAvversario);
	}
	/**
	 * Slides both played cards toward the player, using animVinceGiocatore in the same way.
	 */
	public void animatePrendiCarteGiocatore () {
		imgGiocataAvversario.startAnimation(animVinceGiocatore);
		imgGiocataGiocatore.startAnimation(animVinceGiocatore);
	}
	
	/**
	 * Drawable ids by emoticon number. Index 0 is the neutral image that the reset runnable and
	 * out-of-range ids fall back to. It is filled by impostaListener.
	 */
	private int[] idDrawableEmo;
	/**
	 * Shows the emoticon just sent on the player's own button and schedules a reset to the neutral
	 * image after 2 s. Removing the pending callback first makes repeated sends restart the 2 s
	 * wait instead of cutting it short. The id comes from EmoClick, so it is within
	 * 1..NUM_EMOTICONS.
	 */
	public void showMyEmoticon (int id) {
		BriscolaApplication.log("showMyEmoticon " + id);
		imgEmoButton.setImageResource(idDrawableEmo[id]);
		mHandler.removeCallbacks(stopShowingMyEmoticon);
		mHandler.postDelayed(stopShowingMyEmoticon, 2000L);
	}
	
	public void showMyChat (String str) {
		BriscolaApplication.log(TAG,"showMyChat " + str);
		tvMsgDown.setText(str);
		tvMsgDown.setVisibility(View.VISIBLE);
		// Display time grows by 3 s for each full ten characters: a 9-character message stays 2000
		// ms, and a 25-character one gives j = 2 and 8000 ms. The pending hide is cancelled first
		// so a new message gets its full time.
		int j = str.length()/10;
		int durata =  2000 + (j*3000);
		mHandler.removeCallbacks(stopShowingMyChat);
		mHandler.postDelayed(stopShowingMyChat, durata);
	}
	
	/**
	 * Shows an emoticon received from the opponent in the upper area for 2 s. The picture is
	 * swapped each time, but the view is attached only while emoLayoutBT is empty.
	 */
	public void showEmoticon(int id) {
		BriscolaApplication.log("TavoloGraficoActivity.showEmoticon() " + id);
		// Ids from the remote side are clamped: anything outside 0..NUM_EMOTICONS shows the
		// neutral image at index 0.
		if (id<0 || idDrawableEmo.length<=id) { id=0; }
		imgEmoBT.setImageResource(idDrawableEmo[id]);
		if (emoLayoutBT.getChildCount() ==0 ) { emoLayoutBT.addView(emoViewBT); }
		mHandler.removeCallbacks(stopShowingEmoticon);
		mHandler.postDelayed(stopShowingEmoticon, 2000L);
	}
	public void showChat(String str) {
		BriscolaApplication.log(TAG,"showChat() " + str);
		boolean chatEnabled = app.prefs.getBoolean("PREF_CHAT_ENABLED", true);
		// Incoming chat is dropped while chat is disabled. The player's own sent messages still
		// show through showMyChat.
		if (!chatEnabled) return;
		tvMsgUp.setText(str);
		tvMsgUp.setVisibility(View.VISIBLE);
		mHandler.removeCallbacks(stopShowingChat);
		int j = str.length()/10;
		int durata =  2000 + (j*3000);
		mHandler.postDelayed(stopShowingChat, durata);
	}

	/**
	 * Flashes "+points" next to the player who took the trick, for example "+11", using the shared
	 * fade animation. It never does this in single-device mode or with the preference off. g is
	 * matched by reference, so any other player shows nothing.
	 */
	public void showPunti(Giocatore g, int punti) {
		
		Giocatore g1 = tavolo.giocatore;
		Giocatore g2 = tavolo.avversario;
		
		boolean showParziali = app.prefs.getBoolean("PREF_PTI_PARZIALI", true);
		if (app.tipoPartita==BriscolaApplication.GIOCA_VS_1) { showParziali = false; }
		
		if (showParziali) {
			if (g == g1) { 
				BriscolaApplication.log("TavoloGraficoActivity.showPunti(): showParziali giocatore");
				tvPuntiParzialiGiocatore.setText("+" + punti);
				tvPuntiParzialiGiocatore.startAnimation(animFadePunti);
			}
			if (g == g2) { 
				BriscolaApplication.log("TavoloGraficoActivity.showPunti(): showParziali avversario");
				tvPuntiParzialiAvversario.setText("+" + punti);
				tvPuntiParzialiAvversario.startAnimation(animFadePunti);
			}
		}
	}

	/*
	 * showFinePartita
	 */
	public void showFinePartita() { 
		// showDialog creates the dialog once through onCreateDialog and then reuses it.
		// onPrepareDialog refreshes it on every show, which is where the results are filled in.
		BriscolaApplication.log(TAG,"showFinePartita()");
		showDialog(DIALOG_FINEPARTITA);
	} 
	public void showInterruzionePartita() { 
		BriscolaApplication.log(TAG,"showInterruzionePartita()");
		showDialog(DIALOG_INTERRUZIONE);
	} 
	public void showQuitOrWait() { 
		BriscolaApplication.log(TAG,"showQuitOrWait()");
		showDialog(DIALOG_QUIT_OR_WAIT);
	}
	public void showAlertPlay() { 
		BriscolaApplication.log(TAG,"showAlertPlay()");
		// A short toast is used instead of a dialog, so nothing is awaited and play goes on.
		String alertOppo = app.res.getString(R.string.web_dialog_alert_play);
		Toast toast = Toast.makeText(getApplicationContext(), alertOppo, Toast.LENGTH_SHORT);
		toast.show(); 
	}
	public void showClientLost() { 
		BriscolaApplication.log(TAG,"showClientLost()");
		showDialog(DIALOG_CLIENT_LOST);
	} 
	public void showConnectionLost() { 
		BriscolaApplication.log(TAG,"showConnectionLost()");
		showDialog(DIALOG_CONNECTION_LOST);
	} 
	
	/*
	 * Dialog
	 */
	private static final int DIALOG_FINEPARTITA = 1;
	/**
	 * Dialog ids passed to showDialog. onCreateDialog and onPrepareDialog branch on them, so each
	 * needs its own distinct value.
	 */
	private static final int DIALOG_VS1_HELP = 2;
	private static final int DIALOG_CHAT = 3;
	private static final int DIALOG_INTERRUZIONE = 4;
	private static final int DIALOG_QUIT_OR_WAIT = 5;
	private static final int DIALOG_CLIENT_LOST = 6;
	private static final int DIALOG_CONNECTION_LOST = 7;
	
	
	@Override
	public Dialog onCreateDialog(int id) {
		if (id==DIALOG_FINEPARTITA) { 
			View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_finepartita, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.fine_partita);
			builder.setView(dialogLayout);
			builder.setIcon(R.drawable.icon_app);
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					BriscolaApplication.log(TAG,"finePartitaDialog.onClick()");
					
					dialog.dismiss();
					
					// After a Bluetooth game the server resets the table and both players, starts
					// a new game and redraws right here. The client restarts in onPrepareDialog
					// instead, through its own controller.
					if (app.tipoPartita == BriscolaApplication.GIOCA_VS_BLUETOOTH) {
						if ( app.isServer ) {
							tavolo.reset();
							tavolo.giocatore.reset();
							tavolo.avversario.reset();
							tavolo.setGiocatoreCheGuarda("G1");
							app.controllerTavolo.avviaPartita(tavolo);
							updateResultsInUi();
						}
						if (app.tipoApp == 1) {
							Intent restartIntent = new Intent(TavoloGraficoActivity.this, AppSponsorActivity.class);
							startActivity(restartIntent);
						}
					}
					else if (app.tipoPartita == BriscolaApplication.GIOCA_VS_INTERNET) {
	        			// Internet and vs-Android games return RESULT_OK to the caller when the
	        			// game ends. Only single-device games start a fresh table in place through
	        			// creaNuovoTavolo.
	        			setResult(RESULT_OK, null);
	        			finish();
					}
					else if (app.tipoPartita == BriscolaApplication.GIOCA_VS_ANDROID) {
						setResult(RESULT_OK, null);
	        			finish();
					}
					else {
						creaNuovoTavolo();
					}
				}
			});
			
			return builder.create(); 
		}
		else if (id==DIALOG_VS1_HELP) {
			View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_help_vs1, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.istruzioni);
			builder.setView(dialogLayout);
			builder.setIcon(android.R.drawable.ic_menu_help);
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
			});

			return builder.create(); 
		}
		else if (id==DIALOG_CHAT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.social_chat2);
			builder.setTitle("Chat");
			final EditText input = new EditText(this);
			builder.setView(input);
			// Messages are limited to 50 characters. The fixed id lets onPrepareDialog find this
			// field and clear it, since the dialog is reused between shows.
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50)});
			input.setId(1234);
			
			builder.setPositiveButton(android.R.string.ok,
			    new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	BriscolaApplication.log("chatDialog.onClick OK");
			            String msg = input.getText().toString();
			            // Empty messages are neither sent nor shown. A non-empty one goes to the
			            // opponent and is echoed locally in the lower message area.
			            if (msg.length()>0) {
			            	tavolo.avversario.send(RemoteWebPlayer.MSG_CHAT, msg);
			            	showMyChat(msg);
			            }
			        }
			    });

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			    @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
			});
			return builder.create();
		}
		else if (id==DIALOG_INTERRUZIONE) { 
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.web_dialog_interruption_title);
			builder.setMessage(R.string.web_dialog_interruption_message);
			builder.setCancelable(false);
			builder.setPositiveButton( android.R.string.ok,
			    new DialogInterface.OnClickListener() {
			        @Override public void onClick(DialogInterface dialog, int which) {
			        	BriscolaApplication.log("interruptDialog.onClick OK");
			        	dialog.dismiss();
			        	setResult(RESULT_CANCELED, null);
				        finish();
			        }
			    });

			return  builder.create();
 
		}
		else if (id==DIALOG_QUIT_OR_WAIT) { 
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.web_dialog_quitorwait_title);
			builder.setMessage(R.string.web_dialog_quitorwait_message);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.esci,
			    new DialogInterface.OnClickListener() {
			        @Override public void onClick(DialogInterface dialog, int which) {
			        	BriscolaApplication.log("quitOrWaitDialog.onClick ESCI");
			        	
			        	// The opponent is told of the quit only if at least one card has been
			        	// played. The server side also notifies its controller before sending the
			        	// interruption message.
			        	if (tavolo.giocate.size()>0) {
			        		if (app.isServer) { controllerTavolo.interrompiPartitaWeb(tavolo.avversario, false); }
			        		tavolo.avversario.send(RemoteWebPlayer.MSG_INTERRUZIONE, "per_attesa");
			        	}
			        	dialog.dismiss();
			        	setResult(RESULT_CANCELED, null);
				        finish();
			        }
			    });
			
			builder.setPositiveButton( R.string.aspetta,
			    new DialogInterface.OnClickListener() {
			        // Waiting only closes the dialog. The game state is left as it is.
			        @Override public void onClick(DialogInterface dialog, int which) {
			        	BriscolaApplication.log("quitOrWaitDialog.onClick ASPETTA");
			        	dialog.dismiss();
			        }
			    });

			return  builder.create();
 
		}
		else if (id==DIALOG_CLIENT_LOST) { 
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.web_dialog_clientlost_title);
			builder.setMessage(R.string.web_dialog_clientlost_message);
			builder.setCancelable(false);
			builder.setPositiveButton( android.R.string.ok,
			    new DialogInterface.OnClickListener() {
			        @Override public void onClick(DialogInterface dialog, int which) {
			        	BriscolaApplication.log("clientLostDialog.onClick OK");
			        	dialog.dismiss();
			        	setResult(RESULT_CANCELED, null);
				        finish();
			        }
			    });

			return  builder.create();
		} 
		else if (id==DIALOG_CONNECTION_LOST) { 
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			// Reuses the quit-or-wait title with the Bluetooth connection-lost message.
			builder.setTitle(R.string.web_dialog_quitorwait_title);
			builder.setMessage(R.string.bt_conn_persa);
			builder.setCancelable(false);
			builder.setPositiveButton( android.R.string.ok, 
					new DialogInterface.OnClickListener() {
			        @Override public void onClick(DialogInterface dialog, int which) {
			        	BriscolaApplication.log("connectionLostDialog.onClick OK");
			        	dialog.dismiss();
			        	setResult(RESULT_CANCELED, null);
				        finish();
			        }
			    });

			return  builder.create();
		} 
		else { return null; }
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		if (id==DIALOG_FINEPARTITA) {
			
			AlertDialog ad = (AlertDialog) dialog;

			TextView tvHaiVinto =(TextView) ad.findViewById(R.id.tvHaiVinto);
			TextView tvPareggio =(TextView) ad.findViewById(R.id.tvPareggio);
			TextView tvHaiPerso =(TextView) ad.findViewById(R.id.tvHaiPerso);
			TextView tvG1 = (TextView) ad.findViewById(R.id.tvG1);
			TextView tvG2 = (TextView) ad.findViewById(R.id.tvG2);
			TextView tvPuntiG1 = (TextView) ad.findViewById(R.id.tvPuntiG1);
			TextView tvPuntiG2 = (TextView) ad.findViewById(R.id.tvPuntiG2);
			TextView tvDurata = (TextView) ad.findViewById(R.id.tvDurata);
			TextView tvVittorieG1 = (TextView) ad.findViewById(R.id.tvVittorieG1);
			TextView tvVittorieG2 = (TextView) ad.findViewById(R.id.tvVittorieG2);
			ImageView imgCountryG1 = (ImageView) ad.findViewById(R.id.imgCountryG1);
			ImageView imgCountryG2 = (ImageView) ad.findViewById(R.id.imgCountryG2);
			
			int p1 = tavolo.giocatore.punteggio;
			int p2 = tavolo.avversario.punteggio;
			tvPuntiG1.setText("" + p1);
			tvPuntiG2.setText("" + p2);
			String tempo = StatistichePartitaRow.tempoToString(tavolo.durataPartita);
			tvDurata.setText( app.res.getString(R.string.durata_partita) + " " + tempo );
			
			// All three outcome labels are hidden first. Exactly one of the three comparisons
			// below then holds, so exactly one label shows.
			tvHaiVinto.setVisibility(View.GONE);
			tvPareggio.setVisibility(View.GONE);
			tvHaiPerso.setVisibility(View.GONE);
			
			if (p1 > p2) { tvHaiVinto.setVisibility(View.VISIBLE); }
			if (p1 == p2) {tvPareggio.setVisibility(View.VISIBLE); }
			if (p1 < p2) {tvHaiPerso.setVisibility(View.VISIBLE); }
			
			tvVittorieG1.setVisibility(View.GONE);
			tvVittorieG2.setVisibility(View.GONE);
			// Duration is shown only outside Bluetooth and internet games. Bluetooth shows the
			// running win counts, and internet shows both flags.
			tvDurata.setVisibility(View.INVISIBLE);
			if (app.tipoPartita == BriscolaApplication.GIOCA_VS_BLUETOOTH) {
				tvVittorieG1.setText("" + app.vittorieBTgiocatore);
				tvVittorieG2.setText("" + app.vittorieBTavversario);
				tvVittorieG1.setVisibility(View.VISIBLE);
				tvVittorieG2.setVisibility(View.VISIBLE);
			}
			else if (app.tipoPartita == BriscolaApplication.GIOCA_VS_INTERNET) {
				Drawable drawFlag;
				
				try {
					// Both flags use the same lookup as inizializzaUI: an unknown country code
					// gives identifier 0, getDrawable throws, and noflag is shown.
					int flagId = app.res.getIdentifier(tavolo.giocatore.mCountryCode, "drawable", app.getPackageName());
					drawFlag = app.res.getDrawable(flagId);
				} catch (NotFoundException e) {
					drawFlag = app.res.getDrawable(R.drawable.noflag);
				}
				imgCountryG1.setImageDrawable(drawFlag);
				try {
					RemoteWebPlayer rwp = (RemoteWebPlayer)tavolo.avversario;
					int flagId2 = app.res.getIdentifier(rwp.mRemoteCountryCode, "drawable", app.getPackageName());
					drawFlag = app.res.getDrawable(flagId2);
					} catch (NotFoundException e1) {
					drawFlag = app.res.getDrawable(R.drawable.noflag);
				}
				imgCountryG2.setImageDrawable(drawFlag);
				
				imgCountryG1.setVisibility(View.VISIBLE);
				imgCountryG2.setVisibility(View.VISIBLE);
			}
			else { tvDurata.setVisibility(View.VISIBLE); } 
			
			tvG1.setText(tavolo.giocatore.nome);
			tvG2.setText(tavolo.avversario.nome);
			// Both names start with an empty star and the winner's is filled. On a tie both stay
			// empty.
			tvG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_off, 0, 0, 0);
			tvG2.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_off, 0, 0, 0);
			if (p1 > p2) { tvG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_on, 0, 0, 0); }
			if (p1 < p2) { tvG2.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_on, 0, 0, 0); }
			
			// A Bluetooth client restarts here, when the dialog appears, while the server restarts
			// when OK is pressed. So the client's new game starts without waiting for its own OK.
			if (app.tipoPartita == BriscolaApplication.GIOCA_VS_BLUETOOTH && !app.isServer) {
				
				tavolo.reset();
				tavolo.giocatore.reset();
				tavolo.avversario.reset();
				tavolo.setGiocatoreCheGuarda("G1");
				app.controllerTavoloClient.avviaPartita(tavolo);
				updateResultsInUi();
			}
		}
		if (id==DIALOG_CHAT) {
			AlertDialog ad = (AlertDialog) dialog;
			EditText input = (EditText) ad.findViewById(1234);
			input.setText("");
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		BriscolaApplication.log(TAG,"++onStart()");
	}
	/*
	 * OnResume
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		BriscolaApplication.log(TAG,"+onResume()");
		mAdManager.resume();
		
		if (app.tipoPartita == BriscolaApplication.GIOCA_VS_1) { 
			// The sensor is registered at UI rate. The viewer poll is restarted after 100 ms, and
			// removing it first prevents a second copy of the loop when onResume runs again
			// without onStop.
			Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
			
			mHandler.removeCallbacks(updateTavoloVs1);
			mHandler.postDelayed(updateTavoloVs1, 100);
		}
	}
	/*
	 * onPause
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		BriscolaApplication.log("-TavoloGraficoActiviy.onPause()");
		mAdManager.pause();
	}
	
	@Override
	public void onBackPressed() {
        BriscolaApplication.log("TavoloGraficoActiviy.onBackPressed()");
        // RESULT_OK is the default. Vs-Android and internet games override it with
        // RESULT_CANCELED.
        setResult(RESULT_OK, null);
        if (app.tipoPartita==BriscolaApplication.GIOCA_VS_ANDROID) { 
        	// A deck below 30 cards means the game is under way. Leaving then interrupts it and
        	// adds one to the interruption counter of the current difficulty, starting from 0.
        	if (tavolo.mazzo.size()<30) { 
        		controllerTavolo.interrompiPartitaVsAndroid(); 
				Editor e = app.prefs.edit();
				String tipo = app.prefs.getString("PREF_TIPO_AVVERSARIO", "Medio");
				String key = "<empty>";
				if ("Facile".equals(tipo)) key = "MY_EASY_INTERRUZIONI";
				if ("Medio".equals(tipo)) key = "MY_MEDIUM_INTERRUZIONI";
				if ("Difficile".equals(tipo)) key = "MY_DIFFICULT_INTERRUZIONI";
				e.putInt(key, app.prefs.getInt(key, 0)+1);
				e.commit();
        	} 
        	setResult(RESULT_CANCELED, null);
        }
		// A Bluetooth opponent is cancelled on every back press, whatever the game state.
		if (app.tipoPartita==BriscolaApplication.GIOCA_VS_BLUETOOTH) { ((RemotePlayer)tavolo.avversario).cancel(); }
		if (app.tipoPartita==BriscolaApplication.GIOCA_VS_INTERNET) { 
			// In internet games, leaving after play has started notifies the server-side
			// controller when this device is the server. It always sends a voluntary interruption
			// message to the opponent.
			if (tavolo.mazzo.size()<30) { 
        		if (app.isServer) controllerTavolo.interrompiPartitaWeb(true); 
        		tavolo.avversario.send(RemoteWebPlayer.MSG_INTERRUZIONE, "volontaria");
        	} 
			setResult(RESULT_CANCELED, null);
		}
        finish();
    }
	
	/*
	 * onStop
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		BriscolaApplication.log("--TavoloGraficoActiviy.onStop()");
		// Stops the tilt poll and sensor updates while the screen is not visible, and releases the
		// landscape lock set in onCreate.
		if (app.tipoPartita == BriscolaApplication.GIOCA_VS_1) { 
			mHandler.removeCallbacks(updateTavoloVs1);
			sensorManager.unregisterListener(this);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
	/*
	 * onDestroy
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BriscolaApplication.log("---TavoloGraficoActiviy.onDestroy()");
		mAdManager.destroy();
		
	}
	
	/* 
	 * OptionMenu
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    // Networked games get their own options menu, and every other mode uses the standard one.
	    if (app.tipoPartita==BriscolaApplication.GIOCA_VS_BLUETOOTH || app.tipoPartita == BriscolaApplication.GIOCA_VS_INTERNET) {
	    	inflater.inflate(R.menu.options_tavolo_bt, menu); }
	    else { inflater.inflate(R.menu.options_tavolo, menu); }
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    int itemId = item.getItemId();
	    if (itemId == R.id.optRicomincia) {
			// Restart ends the current game in the model first, then replaces the table and
			// controller with new ones.
			tavolo.concludiPartita();
			creaNuovoTavolo();
	        return true;
	    }
	    if (itemId == R.id.optStat) {
	    	startActivity( new Intent( BriscolaApplication.getInstance().context, StatisticheActivity.class ) );
	    	return true;
	    }
	    if (itemId == R.id.optInfo) {
	    	startActivity( new Intent( BriscolaApplication.getInstance().context, InfoActivity.class ) );
	    	return true;
	    }
	    if (itemId == R.id.optHome) {
	    	// Home opens the home screen and closes this one. Statistics and info are opened on
	    	// top of the table.
	    	startActivity( new Intent( BriscolaApplication.getInstance().context, HomeActivity.class ) );
	    	finish();
	    	return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Replaces the shared table and controller with new ones and starts a game. The web-server
	 * connection is copied from the old controller before the field is reassigned, because
	 * controllerTavolo still refers to the old one at that point. The viewer is set as in
	 * onCreate.
	 */
	public void creaNuovoTavolo() {
		BriscolaApplication.log("TavoloGraficoActiviy.creaNuovoTavolo()");
		
		tavolo = app.creaNuovoTavolo(null);
		app.controllerTavolo = new GestoreTavolo();
		// il nuovo controller invia i risultati con la connessione di quello vecchio (modo 1)
		app.controllerTavolo.setWebServerConnection(controllerTavolo.mWSC);
    	controllerTavolo = app.controllerTavolo;
    	controllerTavolo.setView(this);
    	
    	if (app.tipoPartita == BriscolaApplication.GIOCA_VS_1) { tavolo.setGiocatoreCheGuarda(null); }
    	else { tavolo.setGiocatoreCheGuarda("G1"); }
    	
    	controllerTavolo.avviaPartita(tavolo);
    	
        updateResultsInUi();
	}
	
	/**
	 * Takes the received emoticon out of the upper area. It is posted 2 s after showEmoticon.
	 */
	private Runnable stopShowingEmoticon=new Runnable(){
		@Override
		public void run() {
			emoLayoutBT.removeAllViews();	
		}
	};

	/**
	 * Puts the neutral image back on the player's emoticon button.
	 */
	private Runnable stopShowingMyEmoticon=new Runnable(){
		@Override
		public void run() {
			imgEmoButton.setImageResource(R.drawable.emo00);	
		}
	};
	
	/**
	 * Hides the opponent's chat line once its computed display time has passed.
	 */
	private Runnable stopShowingChat=new Runnable(){
		@Override
		public void run() {
			tvMsgUp.setVisibility(View.GONE);	
		}
	};
	private Runnable stopShowingMyChat=new Runnable(){
		@Override
		public void run() {
			tvMsgDown.setVisibility(View.GONE);	
		}
	};

	
	/**
	 * Picks the viewer from the X tilt: above 8 gives G1, below -8 gives G2, and strictly between
	 * gives nobody. Exactly 8 or -8 keeps the previous viewer; for example valueX = 9.5 selects
	 * G1. It reschedules itself every 50 ms while someone looks and every second otherwise, and
	 * redraws only when the viewer changed.
	 */
	private Runnable updateTavoloVs1 = new Runnable() {
		@Override
		public void run() {
			
			String gc = tavolo.giocatoreCheGuarda;
			
			if (valueX < valueSoglia && valueX > -valueSoglia ) {
				tavolo.setGiocatoreCheGuarda(null);
			}
			if (valueX > valueSoglia) {
				tavolo.setGiocatoreCheGuarda("G1");
			}
			if (valueX < -valueSoglia ) {
				tavolo.setGiocatoreCheGuarda("G2");
			}
			
			// controllo più spesso quando qualcuno guarda il tavolo
			if (tavolo.giocatoreCheGuarda == null) {
				mHandler.postDelayed(this, longDelay);
			}
			else {
				mHandler.postDelayed(this, shortDelay);
			}
			
			if (tavolo.giocatoreCheGuarda != gc)
				updateResultsInUi();
		}
	};
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the X axis is kept. It is read on the next updateTavoloVs1 run rather than
            // acted on here.
            valueX = event.values[0];
        }
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
		
	}

	/*
	 * Giocatore 1
	 */
	class G1Click implements View.OnClickListener {
		
		/**
		 * Hand slot 0..2 this listener plays from.
		 */
		int pos = 0;
		
		public G1Click (int pos) {
			BriscolaApplication.log("G1Click.new() - " + pos);
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			
			if (emoLayout!=null) { emoLayout.removeAllViews(); }
			
			// Taps count only while G1 is the viewer. In single-device mode this blocks play while
			// the device is not tilted toward G1.
			if (tavolo.giocatoreCheGuarda != "G1") { 
				BriscolaApplication.log("TavoloGraficoActivity.impostaListener() - giocatoreConFocus null"); 
				return;
			}
			
			// The move is applied to the local model first and then sent. Bluetooth joins num,
			// seme and position with ':', and internet joins them with tabs; for example num 3
			// from slot 1 gives "3:" + seme + ":1" over Bluetooth.
			if (tavolo.isAbilitato(tavolo.giocatore)) {
				Carta c = tavolo.getCartaGiocatore(pos); 
				
				if(c!=null) { 
					tavolo.mossa(tavolo.giocatore, c, pos);
					if (app.tipoPartita==BriscolaApplication.GIOCA_VS_BLUETOOTH) {
						String strMossa = "" + c.num + ":" + c.seme + ":" + pos;
						tavolo.avversario.send(RemoteWebPlayer.MSG_CARTA_GIOCATA, strMossa);
					}
					if (app.tipoPartita==BriscolaApplication.GIOCA_VS_INTERNET) {
						String strMossa = "" + c.num + "\t" + c.seme + "\t" + pos;
						tavolo.avversario.send(RemoteWebPlayer.MSG_CARTA_GIOCATA, strMossa);
					}
				}
			} else { 
				BriscolaApplication.log("Non è il tuo turno: aspetta!\n"); 
			}
			// Redraws even when the tap was ignored for turn order, so the table always matches
			// the model after a tap.
			updateResultsInUi();
		}
	};
	
	/*
	 * Giocatore 2
	 */
	class G2Click implements View.OnClickListener {
		
		int pos = 0;
		
		public G2Click (int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			
			// Used only in single-device mode, so the move is applied locally and nothing is sent.
			if (tavolo.giocatoreCheGuarda != "G2") { 
				BriscolaApplication.log("G2Click - giocatoreConFocus null"); 
				return;
			}
			
			if (tavolo.isAbilitato(tavolo.avversario)) {
				Carta c = tavolo.getCartaAvversario(pos); 
				if(c!=null) { 
					tavolo.mossa(tavolo.avversario, c, pos);
				}
			} else { 
				BriscolaApplication.log("Non è il tuo turno: aspetta!\n"); 
			}
			updateResultsInUi();
		}
	};
	
	/*
	 * EmoClick
	 */
	class EmoClick implements View.OnClickListener {
		
		int emoID = 0;
		
		public EmoClick(int emoID) {
			this.emoID = emoID;
		}
		
		@Override
		public void onClick(View v) {
			
			BriscolaApplication.log("EmoClick.onClick - " + emoID);
			
			// Closes the picker, sends the emoticon number as decimal text, and shows the same
			// emoticon on the player's own button.
			if (emoLayout!=null) { emoLayout.removeAllViews(); }
			String strEmo = "" + emoID;
			tavolo.avversario.send(RemoteWebPlayer.MSG_EMOTICON, strEmo);
			showMyEmoticon(emoID);
		}
	};
}
