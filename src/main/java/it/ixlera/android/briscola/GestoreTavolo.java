/*
 * Runs one briscola game on a Tavolo. avviaPartita deals the cards, sends the opponent's hand and
 * the briscola to a Bluetooth or internet opponent, picks who leads from a counter kept in the
 * app, and then starts a thread on run(). That thread loops while the game is in progress, calling
 * verificaGiocata to score each trick, deal replacement cards and open the next hand, or to end
 * the game and save the result to the database and preferences. Remote moves and notices come in
 * through mHandler. All screen work is posted to the activity's UI thread, and only when a view
 * has been set.
 */
package it.ixlera.android.briscola;

import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Handler;
import android.os.Message;

import it.ixlera.android.briscola.web.RemoteWebPlayer;
import it.ixlera.android.briscola.web.WebServerConnection;

import java.util.Date;

/**
 * The same instance is both the game controller and the body of the controllerTavolo thread
 * created in avviaPartita.
 */
public class GestoreTavolo implements Runnable {

	public static String TAG = "GestoreTavolo";
	Tavolo tavolo;
	Thread controllerTavolo;
	BriscolaApplication app;
	
	/**
	 * Set in milliseconds right after the controller thread starts; concludiPartita subtracts it
	 * from the current time to get tavolo.durataPartita.
	 */
	long timeInizioPartita;
	
	/**
	 * Base pauses in milliseconds before the Android opponent plays, scaled by app.speedFactor in
	 * mossaAvversario; with speedFactor 2.0 leading waits 1000 ms and answering waits 2000 ms.
	 */
	private int tempoDiRagionamentoPrimaCarta = 500;
	private int tempoDiRagionamentoSecondaCarta = 1000;
	
	/**
	 * Pauses in milliseconds inside verificaGiocata: the first before scoring, the second while
	 * the points are shown. Both are scaled by speedFactor and raised by half again in GIOCA_VS_1.
	 */
	private int tempoDiVerifica1 = 500;
	private int tempoDiVerifica2 = 1000;

	/**
	 * Can be null; every show method and updateTavolo then does nothing, so the game logic still
	 * runs without a screen.
	 */
	TavoloGraficoActivity viewTav;
	
	/**
	 * Must be set before avviaPartita for internet games, because sendInizioPartita is called on
	 * it without a null check. concludiPartita also calls it for games against Android.
	 */
	WebServerConnection mWSC;
	
	public GestoreTavolo() {
		app = BriscolaApplication.getInstance();
	}
	
	public void setWebServerConnection(WebServerConnection wsc) {
		BriscolaApplication.log(TAG, "setWebServerConnection()");
		mWSC = wsc;
	}
	
	@Override
	public void run() {
		BriscolaApplication.log(TAG, ">>run()");
		
		// The loop ends once the table reports the game over, either through verificaGiocata
		// reaching the last trick or through cancel().
		while(Thread.currentThread() != null && tavolo.isPartitaInCorso()) {
			BriscolaApplication.log(TAG, "++run() (inizio wait)");
        	tavolo.waitForGestoreAbilitato();
        	BriscolaApplication.log(TAG, "--run() (fine wait)");
        	
			// Checked again because the game may have ended while this thread was waiting, and
			// verifying a finished table must not happen.
			if(!tavolo.isPartitaInCorso())
				break;
        	
        	// In GIOCA_VS_1 a trick is verified only when giocatoreCheGuarda is null; otherwise
        	// the loop goes back to waiting without scoring.
        	if(app.tipoPartita == BriscolaApplication.GIOCA_VS_1) {
        		if(tavolo.giocatoreCheGuarda==null)
        			verificaGiocata();
        	}
        	else {
        		verificaGiocata();
        	}
		}

		BriscolaApplication.log(TAG, "<<run()");
	}
	
	/**
	 * Ends the game only if one is running, which lets the run loop leave at its next check.
	 */
	public void cancel() {
		if(tavolo != null && tavolo.isPartitaInCorso())
			tavolo.concludiPartita();
	}
	
	public void avviaPartita(Tavolo _tavolo) {
		BriscolaApplication.log(TAG, "avviaPartita()");
		tavolo = _tavolo;
		
		// The local player's country code comes from the connection when there is one, otherwise
		// it is the literal "error".
		if(app.tipoPartita==BriscolaApplication.GIOCA_VS_INTERNET) {
			String countryCode = "error";
			if(mWSC!=null)
				countryCode = mWSC.MY_COUNTRY_CODE;
			tavolo.giocatore.mCountryCode = countryCode;
		}
		
		tavolo.distribuisciCarte();
		
		
		// Bluetooth messages separate number and suit with ":", and internet messages use a tab.
		// Each card in the opponent's hand is sent as its own draw message, followed by the
		// briscola.
		if(app.tipoPartita == BriscolaApplication.GIOCA_VS_BLUETOOTH) {
			for(Carta carta : tavolo.avversario.getCarte()) {
				String s = carta.num + ":" + carta.seme;
				tavolo.avversario.send(RemoteWebPlayer.MSG_CARTA_PESCATA, s);
			}
			String s = tavolo.briscola.num + ":" + tavolo.briscola.seme;
			tavolo.avversario.send(RemoteWebPlayer.MSG_CARTA_BRISCOLA, s);
		}
		
		if(app.tipoPartita == BriscolaApplication.GIOCA_VS_INTERNET) {
			//GESTIONE MULTIPLAYER REMOTO
			
			mWSC.sendInizioPartita(this, tavolo.avversario);
			
			// The start notice goes out before the cards, so the remote side learns of the game
			// before it receives its hand.
			for(Carta carta : tavolo.avversario.getCarte()) {
				String s = carta.num + "\t" + carta.seme;
				tavolo.avversario.send(RemoteWebPlayer.MSG_CARTA_PESCATA, s);
			}
			
			String s = tavolo.briscola.num + "\t" + tavolo.briscola.seme;
			tavolo.avversario.send(RemoteWebPlayer.MSG_CARTA_BRISCOLA, s);
		}
		
		//SCELGO CHI INIZIA
		Giocatore primoDiMano = null; 
		// Alternates the leader across games: 0 gives the local player and stores 1, 1 gives the
		// opponent and stores 2, and 2 or any other value gives the local player and stores 1, so
		// successive games go player, opponent, player.
		if(app.chiIniziaPartita == 0) {
			app.chiIniziaPartita = 1;
			primoDiMano = tavolo.giocatore;
		} else if(app.chiIniziaPartita == 1) {
			app.chiIniziaPartita = 2;
			primoDiMano = tavolo.avversario;
		} else {
			app.chiIniziaPartita = 1;
			primoDiMano = tavolo.giocatore;
		}
		BriscolaApplication.log(TAG, "avviaPartita() - Inizia: " + primoDiMano.nome);
		//INIZIO MANO
		tavolo.iniziaNuovaMano(primoDiMano);
		// "SERVER" means the local player leads and "CLIENT" means the remote one does. It is sent
		// after iniziaNuovaMano so the message matches the hand the table has just opened.
		if(app.tipoPartita == BriscolaApplication.GIOCA_VS_INTERNET) {
			String s = (primoDiMano==tavolo.giocatore) ? "SERVER" : "CLIENT";
			tavolo.avversario.send(RemoteWebPlayer.MSG_GIOCATOREDIMANO, s);
		}
		if(app.tipoPartita == BriscolaApplication.GIOCA_VS_BLUETOOTH) {
			String s = (primoDiMano==tavolo.giocatore) ? "SERVER" : "CLIENT";
			tavolo.avversario.send(RemoteWebPlayer.MSG_GIOCATOREDIMANO, s);
		}		
		
		// An Android opponent must be an Avversario. It is given the table and this manager before
		// avvia starts it.
		if(app.tipoPartita == BriscolaApplication.GIOCA_VS_ANDROID) {
			Avversario avv = (Avversario)tavolo.avversario;
			avv.setGestoreTavolo(tavolo, this);
			avv.avvia();
		}
		
		// The thread starts only after the deal and the first hand, so run() finds a game already
		// in progress on its first check.
		controllerTavolo = new Thread(this);
		controllerTavolo.start();
		
		timeInizioPartita= (new Date()).getTime();
	}

	/**
	 * Plays the Android opponent's card. The local player's played card is read first: null means
	 * the opponent leads and waits the shorter time, and a card means it is answering and waits
	 * longer. The card is placed with position -1 and the screen is refreshed.
	 */
	public void mossaAvversario() {
		Carta cartaBanco = tavolo.giocatore.getCartaGiocata();
		//PENSA UN ATTIMO, DI PIU' SE DEVE RISPONDERE A UNA CARTA GIA' GIOCATA
		int ragioniPer = (cartaBanco == null) ? tempoDiRagionamentoPrimaCarta : tempoDiRagionamentoSecondaCarta;
		int attesa = (int)(ragioniPer* app.speedFactor);
		try { Thread.sleep(attesa); } catch(InterruptedException ie) { }
		Carta carta = ((Avversario)tavolo.avversario).scegliCartaDaGiocare(cartaBanco, tavolo.briscola);
		tavolo.mossa(tavolo.avversario, carta, -1);
		updateTavolo();
	}
	
	/**
	 * Scores one trick on the controller thread. After a first pause it compares both played
	 * cards, shows the points, waits again, animates the winner taking the cards, credits the
	 * points and records the Giocata. It then deals one card each while the deck has cards, and
	 * either starts the next hand with the winner leading or ends the game.
	 */
	public void verificaGiocata() {
		BriscolaApplication.log(TAG, "verificaGiocata()");
		tavolo.iniziaVerifica();
		Carta cartaGioc1 = tavolo.giocatoreDiMano.getCartaGiocata();
		Carta cartaGioc2 = tavolo.giocatoreNonDiMano.getCartaGiocata();
		int attesa = (int)(tempoDiVerifica1* app.speedFactor);
		//IN MODALITA' 2 L'ATTESA E' PIU' LUNGA
		if(app.tipoPartita == BriscolaApplication.GIOCA_VS_1) attesa*=1.5;
		try { Thread.sleep(attesa); } catch(InterruptedException ie) { }
		
		// If either player has not played yet, the method returns after the first pause without
		// scoring.
		if(cartaGioc1 == null || cartaGioc2 == null) {
			return;
		}
		
		//CALCOLO I PUNTI
		int punti = tavolo.calcolaPunti(cartaGioc1) + tavolo.calcolaPunti(cartaGioc2);
		Giocatore vincitore, sconfitto;
		// When isCarta1Vincente is false, the trick goes to the player who did not lead.
		if(tavolo.isCarta1Vincente(cartaGioc1, cartaGioc2)) {
			vincitore = tavolo.giocatoreDiMano;
			sconfitto = tavolo.giocatoreNonDiMano;
		} else {
			vincitore = tavolo.giocatoreNonDiMano;
			sconfitto = tavolo.giocatoreDiMano;
		}
		
		// Shown before the second pause so the points stay on screen during it.
		showPunti(vincitore, punti);
		BriscolaApplication.log(TAG, "Punti=" + punti + " ("+cartaGioc1+","+cartaGioc2+")");
		
		attesa = (int)(tempoDiVerifica2* app.speedFactor);
		//IN MODALITA' 2 L'ATTESA E' PIU' LUNGA
		if(app.tipoPartita == BriscolaApplication.GIOCA_VS_1) attesa*=1.5;
		try { Thread.sleep(attesa); } catch(InterruptedException ie) { }

		//ANIMAZIONE PER PRENDERE LE CARTE
		if(vincitore == tavolo.giocatore)
			showAnimazioneGiocatore();
		else
			showAnimazioneAvversario();
		vincitore.prendePunti(punti);
		
		//REGISTRO LA GIOCATA
		tavolo.giocate.add(new Giocata(cartaGioc1, cartaGioc2, vincitore));
		
		
		//PESCO LA CARTA DAL MAZZO
		if(tavolo.mazzo.hasCarte()) {
			// The winner draws first, so the winner's card is cartaPescata1 and the loser's is
			// cartaPescata2.
			Carta cartaPescata1 = tavolo.mazzo.pesca();
			vincitore.pescaCarta(cartaPescata1);
			Carta cartaPescata2 = tavolo.mazzo.pesca();
			sconfitto.pescaCarta(cartaPescata2);
			
			if(app.tipoPartita == BriscolaApplication.GIOCA_VS_BLUETOOTH) {
				// Only the remote opponent's new card is sent: cartaPescata1 if the opponent won
				// the trick, cartaPescata2 otherwise.
				String s = (vincitore==tavolo.avversario) ? (cartaPescata1.num + ":" + cartaPescata1.seme) : (cartaPescata2.num + ":" + cartaPescata2.seme);
				tavolo.avversario.send(RemoteWebPlayer.MSG_CARTA_PESCATA, s);
			}
			
			if(app.tipoPartita == BriscolaApplication.GIOCA_VS_INTERNET) {
				String s = (vincitore==tavolo.avversario) ? (cartaPescata1.num + "\t" + cartaPescata1.seme) : (cartaPescata2.num + "\t" + cartaPescata2.seme);
				tavolo.avversario.send(RemoteWebPlayer.MSG_CARTA_PESCATA, s);
			}
		}
		
		//CONTROLLO SE ABBIANO FINITO
		if(vincitore.numCarte() > 0) {
			//INIZIO UNA NUOVA MANO
			tavolo.concludiVerifica();
			// The winner of the trick leads the next hand, and the remote side is then told who
			// leads.
			tavolo.iniziaNuovaMano(vincitore);
			
			if(app.tipoPartita == BriscolaApplication.GIOCA_VS_BLUETOOTH) {
				String s = (vincitore==tavolo.giocatore) ? "SERVER" : "CLIENT";
				tavolo.avversario.send(RemoteWebPlayer.MSG_GIOCATOREDIMANO, s);
			}
			
			if(app.tipoPartita == BriscolaApplication.GIOCA_VS_INTERNET) {
				String s = (vincitore==tavolo.giocatore) ? "SERVER" : "CLIENT";
				tavolo.avversario.send(RemoteWebPlayer.MSG_GIOCATOREDIMANO, s);
			}
			
		} else {
			//PARTITA FINITA
			tavolo.concludiPartita();
			// The table is closed first, so once this call returns the run loop reads the game as
			// over and stops.
			concludiPartita();
		}
		
		updateTavolo();
	}

	/**
	 * Compares the two scores to find the winner. A tie, for example 60 to 60, leaves winner and
	 * looser null and is counted as a draw.
	 */
	private void concludiPartita() {
		BriscolaApplication.log(TAG, "concludiPartita()");
		//CALCOLO VINCITORE
		int myScore = tavolo.giocatore.punteggio;
		int avvScore = tavolo.avversario.punteggio;
		Giocatore winner = null;
		Giocatore looser = null;

		if(myScore > avvScore) {
			winner = tavolo.giocatore;
			looser = tavolo.avversario;
		}
		if(myScore < avvScore) {
			winner = tavolo.avversario;
			looser = tavolo.giocatore;
		}
		
		//SALVATAGGIO/PREFERENZE
		long time=(new Date()).getTime();
		tavolo.durataPartita = time - timeInizioPartita;
		
		// The database is written only when someone won, so draws add no entry.
		if(winner!=null)
		try {
			app.db.open();
			app.db.insertEntry(winner, looser, tavolo.durataPartita, app.tipoPartita);
			
			//Aggiungo l'avversario agli amici
			if(app.tipoPartita == BriscolaApplication.GIOCA_VS_INTERNET) {
				try {
					// Has its own try, so a failure to save the opponent as a friend is only
					// logged and the database is still closed.
					RemoteWebPlayer avv = (RemoteWebPlayer) tavolo.avversario;
					app.db.insertAmico(avv);
				} catch(Exception e) {
					BriscolaApplication.log(TAG, "concludiPartita() - Exception salva amico");
				}
			}
			
			app.db.close();
		} catch(SQLException sqle) {
			BriscolaApplication.log(TAG, "concludiPartita() - SQLException");
		}
		
		
		SharedPreferences.Editor editor = app.prefs.edit();
		// Each counter is read before its incremented value is put, so the commit leaves old value
		// plus one.
		int vittorie = app.prefs.getInt("PREF_VITTORIE", 0);
		int pareggi = app.prefs.getInt("PREF_PAREGGI", 0);
		int sconfitte = app.prefs.getInt("PREF_SCONFITTE", 0);
		if(winner==null) {
			editor.putInt("PREF_PAREGGI", pareggi+1);
			// On a draw, both sides' Bluetooth and web counters are incremented.
			app.vittorieBTgiocatore++;
			app.vittorieBTavversario++;
			app.vittorieWebgiocatore++;
			app.vittorieWebavversario++;
		} else if(winner==tavolo.giocatore) {
			editor.putInt("PREF_VITTORIE", vittorie+1);
			app.vittorieBTgiocatore++;
			app.vittorieWebgiocatore++;
		} else {
			editor.putInt("PREF_SCONFITTE", sconfitte+1);
			app.vittorieBTavversario++;
			app.vittorieWebavversario++;
		}
		editor.commit();
		app.nPartiteGiocate++;
		
		if(app.tipoPartita == BriscolaApplication.GIOCA_VS_ANDROID) {
			mWSC.sendFinePartitaVsAndroid(myScore, tavolo.durataPartita);
			
			// The difficulty chosen in preferences, "Medio" by default, picks which set of three
			// win, draw and loss keys is updated.
			String difficoltaAvv = app.prefs.getString("PREF_TIPO_AVVERSARIO", "Medio");
			String key_vittorie = "<empty>", key_pareggi = "<empty>", key_sconfitte = "<empty>";
			if("Facile".equals(difficoltaAvv)) {
				key_vittorie = "MY_EASY_VITTORIE";
				key_pareggi = "MY_EASY_PAREGGI";
				key_sconfitte = "MY_EASY_SCONFITTE";
			}
			if("Medio".equals(difficoltaAvv)) {
				key_vittorie = "MY_MEDIUM_VITTORIE";
				key_pareggi = "MY_MEDIUM_PAREGGI";
				key_sconfitte = "MY_MEDIUM_SCONFITTE";
			}
			if("Difficile".equals(difficoltaAvv)) {
				key_vittorie = "MY_DIFFICULT_VITTORIE";
				key_pareggi = "MY_DIFFICULT_PAREGGI";
				key_sconfitte = "MY_DIFFICULT_SCONFITTE";
			}
			
			int num_V = app.prefs.getInt(key_vittorie, 0);
			int num_P = app.prefs.getInt(key_pareggi, 0);
			int num_S = app.prefs.getInt(key_sconfitte, 0);
			
			if(winner==null) {
				editor.putInt(key_pareggi, num_P+1);
			} else if(winner==tavolo.giocatore) {
				editor.putInt(key_vittorie, num_V+1);
			} else {
				editor.putInt(key_sconfitte, num_S+1);
			}
			// The same editor is committed again, saving only the difficulty counter added after
			// the first commit.
			editor.commit();			
		}
		
		//SOLO IN REMOTO
		if(app.tipoPartita == BriscolaApplication.GIOCA_VS_INTERNET) {
			mWSC.sendFinePartita(tavolo.avversario, myScore, avvScore);
			
			// Waits half a second after sending the end-of-game notice before showing the end
			// screen.
			try { Thread.sleep(500); } catch(Exception e) { }
		}
		
		showFinePartita();
	}

	public void interrompiPartitaVsAndroid() {
		BriscolaApplication.log(TAG, "interrompiPartitaVsAndroid()");
		if(app.tipoPartita == BriscolaApplication.GIOCA_VS_ANDROID) {
			
			mWSC.sendInterruzionePartitaVsAndroid();
		}
	}
	
	/**
	 * Sends an interruption notice with no player for internet games; the overload below names the
	 * remote player.
	 */
	public void interrompiPartitaWeb(boolean isVolontaria) {
		BriscolaApplication.log(TAG, "interrompiPartitaWeb()");
		if(app.tipoPartita == BriscolaApplication.GIOCA_VS_INTERNET) {
			mWSC.sendInterruzionePartita(isVolontaria);
		}
	}
	
	public void interrompiPartitaWeb(Giocatore remoteplayer, boolean isVolontaria) {
		BriscolaApplication.log(TAG, "interrompiPartitaWeb()");
		if(app.tipoPartita == BriscolaApplication.GIOCA_VS_INTERNET) {
			mWSC.sendInterruzionePartita(remoteplayer, isVolontaria);
		}
	}
	
	// =============================================================================
	//  GRAFICA
	// =============================================================================

	public void setView(TavoloGraficoActivity viewTable) {
		viewTav = viewTable;
	}
	
	/**
	 * Called from the controller thread, so the refresh is posted to the UI thread.
	 */
	public void updateTavolo() {
		if(viewTav!=null)
			viewTav.runOnUiThread(new Runnable() {
	        	public void run() {
	        		viewTav.updateResultsInUi();
	        	}
        	});
	}
	
	private void showPunti(final Giocatore _vincitore, final int _punti) {
		if(viewTav!=null)
			viewTav.runOnUiThread(new Runnable() {
	        	public void run() {
	        		viewTav.showPunti(_vincitore, _punti);
	        	}
        	});
	}

	private void showFinePartita() {
		if(viewTav!=null)
			viewTav.runOnUiThread(new Runnable() {
	        	public void run() {
	        		viewTav.showFinePartita();
	        	}
        	});
	}
	
	private void showAnimazioneGiocatore() {
		if(viewTav!=null)
			viewTav.runOnUiThread(new Runnable() {
	        	public void run() {
	        		viewTav.animatePrendiCarteGiocatore();
	        	}
        	});
	}

	private void showAnimazioneAvversario() {
		if(viewTav!=null)
			viewTav.runOnUiThread(new Runnable() {
	        	public void run() {
	        		viewTav.animatePrendiCarteAvversario();
	        	}
        	});
	}

	private void showEmoticon(final int _emoID) {
		if(viewTav!=null)
			viewTav.runOnUiThread(new Runnable() {
	        	public void run() {
	        		viewTav.showEmoticon(_emoID);
	        	}
        	});
	}
	
	private void showChat(final String _msg) {
		if(viewTav!=null)
			viewTav.runOnUiThread(new Runnable() {
	        	public void run() {
	        		viewTav.showChat(_msg);
	        	}
        	});
	}

	private void showInterruzionePartita() {
		if(viewTav!=null)
			viewTav.runOnUiThread(new Runnable() {
        		public void run() {
        			viewTav.showInterruzionePartita();
        		}
        	});
	}
	
	public void showQuitOrWait() {
		if(viewTav!=null)
			viewTav.runOnUiThread(new Runnable() {
        		public void run() {
        			viewTav.showQuitOrWait();
        		}
        	});
	}

	public void showAlertPlay() {
		if(viewTav!=null)
			viewTav.runOnUiThread(new Runnable() {
        		public void run() {
        			viewTav.showAlertPlay();
        		}
        	});
	}

	public void showConnectionLost() {
		if(viewTav!=null)
			viewTav.runOnUiThread(new Runnable() {
        		public void run() {
        			viewTav.showConnectionLost();
        		}
        	});
	}
	
	/**
	 * Here the activity is checked again inside the posted task, because it may be closing by the
	 * time the task runs.
	 */
	public void showClientLost() {
		if(viewTav!=null)
			viewTav.runOnUiThread(new Runnable() {
        		public void run() {
        			//L'ACTIVITY POTREBBE ESSERE GIA' IN CHIUSURA
        			if(viewTav==null || viewTav.isFinishing())
        				return;
        			
        			viewTav.showClientLost();
        		}
        	});
	}
		
	// =============================================================================
	//  HANDLER MESSAGGI
	// =============================================================================
	
	public Handler mHandler = new Handler() {
    	@Override
        public void handleMessage(final Message msg) {
    		BriscolaApplication.log(TAG, "handleMessage()");
    		
    		// Message fields are read from index 1 upward; values[0] is not used here.
    		final String[] values = (String[]) msg.obj;
    		
    		// In mode 4 the client's start notice (code 3) can arrive before the table has called
    		// avviaPartita: there is no game to update yet.
    		if (tavolo == null) return;
    		
    		BriscolaApplication.log(TAG, "++handleMessage() (inizio wait)");
    		// Waits until any trick verification is over, so a remote move or notice is never
    		// applied while a trick is being scored.
    		tavolo.waitForFineVerifica();
    		BriscolaApplication.log(TAG, "--handleMessage() (fine wait)");
    		
            switch (msg.what) {
            
            case RemoteWebPlayer.MSG_EMOTICON:
            	BriscolaApplication.log(TAG, "handleMessage() - MSG_EMOTICON");
	        	final int emoID = Integer.valueOf(values[1]);
	        	showEmoticon(emoID);
	        	break;
            	
            case RemoteWebPlayer.MSG_CHAT:
            	BriscolaApplication.log(TAG, "handleMessage() - MSG_CHAT");
            	final String chatMSG = values[1];
            	showChat(chatMSG);
            	break;
            	
            case RemoteWebPlayer.MSG_CARTA_GIOCATA:
            	BriscolaApplication.log(TAG, "handleMessage() - MSG_CARTA_GIOCATA");
	        	int num = Integer.valueOf(values[1]);
	            String seme = values[2];
	        	int idCarta = Integer.valueOf(values[3]);
	            Carta carta = tavolo.mazzo.getCarta(num, seme);
	            
	            //I VALORI 0 E 2 SI SCAMBIANO, GLI ALTRI RESTANO UGUALI
				int posCarta = 0;
				if(idCarta==0)
					posCarta = 2;
				else if(idCarta!=2)
					posCarta = idCarta;
				
	            // The remapped index is the slot from which the opponent's card is played, for
	            // example idCarta 0 becomes slot 2 and 1 stays 1.
	            tavolo.mossa(tavolo.avversario, carta, posCarta);
                break;
                
            case RemoteWebPlayer.MSG_INTERRUZIONE:
            	BriscolaApplication.log(TAG, "handleMessage() - MSG_INTERRUZIONE");
        		if(app.tipoPartita==BriscolaApplication.GIOCA_VS_INTERNET) {
        			// The interruption counts as voluntary only when a second field exists and
        			// starts with "volontaria"; then it is passed on with the opponent, otherwise
        			// with the overload that takes no player.
        			boolean isVolontaria = (values.length>1) ? values[1].startsWith("volontaria") : false;
        			if(isVolontaria)
        				mWSC.sendInterruzionePartita(tavolo.avversario, true);
        			else
        				mWSC.sendInterruzionePartita(false);
        		}
        		showInterruzionePartita();
                break;
                
            case RemoteWebPlayer.MSG_CONNECTION_LOST:
            	BriscolaApplication.log(TAG, "handleMessage() - MSG_CONNECTION_LOST");
            	if(app.tipoPartita==BriscolaApplication.GIOCA_VS_INTERNET)
            		showConnectionLost();
                break;
                
            case RemoteWebPlayer.MSG_LONG_WAITING_AVV:
            	BriscolaApplication.log(TAG, "handleMessage() - MSG_LONG_WAITING_AVV");
            	//abbandona oppure aspetta
            	if(app.tipoPartita==BriscolaApplication.GIOCA_VS_INTERNET) {
            		// Offers to quit or wait only while it is the opponent's turn.
            		if(tavolo.isAbilitato(tavolo.avversario))
            			showQuitOrWait();
            	}
                break;
                
            case RemoteWebPlayer.MSG_LONG_WAITING_GIO:
            	BriscolaApplication.log(TAG, "handleMessage() - MSG_LONG_WAITING_GIO");
            	//alert -> hurry up!
            	if(app.tipoPartita==BriscolaApplication.GIOCA_VS_INTERNET) {
            		// Warns the local player to hurry only while it is their turn.
            		if(tavolo.isAbilitato(tavolo.giocatore))
            			showAlertPlay();
            	}
            	break;
            
            default:
            	break;
            }
            
            // Every message, including unknown codes, ends with a screen refresh.
            updateTavolo();
        }
    };
    
    
}
