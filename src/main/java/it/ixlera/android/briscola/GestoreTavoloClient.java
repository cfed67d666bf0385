/*
 * Runs the client side of a card table: avviaPartita stores the Tavolo, shuffles its deck and
 * starts a worker thread whose run loop waits on the table and then calls verificaGiocata.
 * verificaGiocata scores each pair of played cards, credits the winner, records a Giocata and then
 * either resumes play or closes the game with statistics. Remote events arrive as Android Messages
 * in handleMessage, which waits for any running verification to end before applying cards, turn
 * changes, chat or alerts to the same Tavolo. Screen updates are posted to the
 * TavoloGraficoActivity through runOnUiThread, because the calls come from the worker thread and
 * the message thread.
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
 * Serves both as the Handler that receives remote messages and as the Runnable run by
 * controllerTavoloClient; the no-argument Handler constructor binds it to the Looper of the thread
 * that creates it.
 */
public class GestoreTavoloClient extends Handler implements Runnable {

	public static String TAG = "GestoreTavoloClient";

    /**
     * Worker thread started by avviaPartita; verificaGiocata sets it to null when the game ends,
     * which is one of the two conditions that stop the run loop.
     */
    Thread controllerTavoloClient;
	Tavolo tavolo;
    private WebServerConnection mWSC;
    /**
     * Wall-clock start in milliseconds, subtracted in concludiPartita to get tavolo.durataPartita.
     */
    long timeInizioPartita;

    // costanti di tempo
    // - tempo minimo di visualizzazione carta
    private int tempoDiVerifica1 = 500;
    // - tempo minimo di visualizzazione punti
    private int tempoDiVerifica2 = 1000;

	BriscolaApplication app = BriscolaApplication.getInstance();
	TavoloGraficoActivity viewTav = null;

    public GestoreTavoloClient()
    {

    }

    public void setWebServerConnection(WebServerConnection _wsc)
    {
        app.log(TAG, "setWebServerConnection()");
        mWSC = _wsc;
    }

    public void avviaPartita(Tavolo _tavolo)
    {
        // For internet games setWebServerConnection must be called first, otherwise the local
        // player's country code is set to "error".
        app.log(TAG, "avviaPartita()");
		tavolo = _tavolo;

        // partita web: setta il "player country code" nel giocatore locale
        if (app.tipoPartita == BriscolaApplication.GIOCA_VS_INTERNET)
        {
            if (mWSC!=null) {
                tavolo.giocatore.mCountryCode = mWSC.MY_COUNTRY_CODE;
            }
            else {
                tavolo.giocatore.mCountryCode = "error";
            }
        }

		tavolo.mazzo.mischia();

        controllerTavoloClient = new Thread(this);
		controllerTavoloClient.start();
        timeInizioPartita = new Date().getTime();
	}

    @Override
	public void run() {
        // Each pass blocks in tavolo.waitForGestoreAbilitato() until the table releases it,
        // re-checks the game state after waking, and only then verifies the trick.
        app.log(TAG, ">>run() - " + Thread.currentThread() + " - " + tavolo.isPartitaInCorso());

		// ripeto finché la condizione è valida
		while (controllerTavoloClient !=null && tavolo.isPartitaInCorso()) {
            // aspetta di essere ri-abilitato
            app.log(TAG, "++run() (inizio wait)");
            tavolo.waitForGestoreAbilitato();
            app.log(TAG, "--run() (fine wait)");

            // appena sbloccato, verifica se è finita la partita prima di verificare giocata
            if (!tavolo.isPartitaInCorso())
                break;

            verificaGiocata();
            
		}
        app.log(TAG, "<<run()");
	}

	public void cancel()
	{
        // Ends the table's game only when one is running, so calling it twice or before
        // avviaPartita does nothing.
        if (tavolo!=null && tavolo.isPartitaInCorso())
            tavolo.concludiPartita();
	}

    public void verificaGiocata()
    {
        // Runs on the worker thread. After tavolo.iniziaVerifica() and a first pause, it acts only
        // when both players have a played card; the first card is always the player on lead's,
        // which is the order isCarta1Vincente expects. If either card is null nothing changes
        // after the pause.
        app.log(TAG, "verificaGiocata()");

        tavolo.iniziaVerifica();

        Carta carta1 = tavolo.giocatoreDiMano.getCartaGiocata();
        Carta carta2 = tavolo.giocatoreNonDiMano.getCartaGiocata();

        // Delays scale with app.speedFactor: a factor of 0.5 gives 250 ms here and 500 ms for the
        // later pause; the cast truncates, so 1.5 gives 750 and 1500.
        int tempo = (int)(tempoDiVerifica1*app.speedFactor);
        try { Thread.sleep(tempo);  } catch (InterruptedException e) {}

        if (carta1!=null && carta2!=null) {

            // conta punti
            int p=tavolo.calcolaPunti(carta1) + tavolo.calcolaPunti(carta2);

            Giocatore vincente;

            boolean isCarta1Vinc = tavolo.isCarta1Vincente(carta1, carta2);
            if (isCarta1Vinc) {
                vincente = tavolo.giocatoreDiMano;
            }
            else {
                vincente = tavolo.giocatoreNonDiMano;
            }

            // visualizza punti
            showPunti(vincente, p);

            app.log("Punti=" + p + " (" + carta1 + "," + carta2 + ")");

            tempo = (int)(tempoDiVerifica2*app.speedFactor);
            try { Thread.sleep(tempo);  } catch (InterruptedException e) {}

            // visualizza animazioni
            if (vincente == tavolo.giocatore)
                showAnimazioneGiocatore();
            else
                showAnimazioneAvversario();

            // assegna punteggio
            vincente.prendePunti(p);

            // inserisce la giocata nella "mossa"
            tavolo.giocate.add(new Giocata(carta1, carta2, vincente));

            // se il vincente non ha più carte la partita è conclusa
            if (vincente.numCarte()==0) {
                // Only the trick winner's hand is checked. Clearing controllerTavoloClient first
                // makes the run loop exit, tavolo.concludiPartita() closes the table state, and
                // the local concludiPartita() then records results and shows the end screen;
                // otherwise concludiVerifica() lets play continue.
                controllerTavoloClient = null;
                tavolo.concludiPartita();
                concludiPartita();
            }
            else
            {
                tavolo.concludiVerifica();
            }

            // Refreshes the table after the trick in both the continuing and the final case.
            updateTavolo();
        }
    }

    /**
     * inserisce punti
     * inserisce dati su db
     * mostra finestra
     */
    private void concludiPartita()
    {
        app.log(TAG, "GestoreTavoloBT.concludiPartita()");

        // Equal scores leave both vincente and perdente null, which marks a draw: no database row
        // is written and only the draw counters change.
        int punti1 = tavolo.giocatore.punteggio;
        int punti2 = tavolo.avversario.punteggio;

        Giocatore vincente = null;
        Giocatore perdente = null;

        if (punti1>punti2) {
            vincente=tavolo.giocatore;
            perdente=tavolo.avversario;
        }
        if (punti1<punti2) {
            vincente=tavolo.avversario;
            perdente=tavolo.giocatore;
        }

        long timeFine = new Date().getTime();

        // Example: a start of 1,000,000 and an end of 1,300,000 give 300,000 ms, five minutes.
        tavolo.durataPartita = timeFine - timeInizioPartita;

        if (vincente!=null)
        {
            // Only decisive games are stored. android.database.SQLException is unchecked; catching
            // it lets the preference counters and the end screen below still run when the database
            // fails.
            try {

                app.db.open();
                app.db.insertEntry(vincente, perdente, tavolo.durataPartita, app.tipoPartita);

                // partita web: salva l'avversario tra gli amici
                if (app.tipoPartita==BriscolaApplication.GIOCA_VS_INTERNET) {

                    // Has its own try so that a failed cast, when the opponent is not a
                    // RemoteWebPlayer, or a failed friend insert is only logged and db.close() is
                    // still reached.
                    try {
                        RemoteWebPlayer friend = (RemoteWebPlayer) tavolo.avversario;
                        app.db.insertAmico(friend);
                    }
                    catch (Exception e) {
                        app.log(TAG, "concludiPartita() - Exception salva amico");
                    }
                }

                app.db.close();
            }catch (SQLException sqle) {
                app.log(TAG, "concludiPartita() - SQLException");
            }
        }

        // Lifetime totals live in SharedPreferences under PREF_VITTORIE, PREF_PAREGGI and
        // PREF_SCONFITTE, defaulting to 0; only the changed key is written, and commit() stores it
        // synchronously.
        SharedPreferences.Editor ed = app.prefs.edit();

        int vittorie = app.prefs.getInt("PREF_VITTORIE", 0);
        int pareggi = app.prefs.getInt("PREF_PAREGGI", 0);
        int sconfitte = app.prefs.getInt("PREF_SCONFITTE", 0);

        if (vincente==null)
        {
            // On a draw all four in-memory counters, Bluetooth and web for both sides, go up by
            // one; a win or a loss raises only the winning side's two counters.
            pareggi++;
            ed.putInt("PREF_PAREGGI", pareggi);
            app.vittorieBTgiocatore++;
            app.vittorieBTavversario++;
            app.vittorieWebgiocatore++;
            app.vittorieWebavversario++;
        }
        else if (vincente==tavolo.giocatore)
        {
            vittorie++;
            ed.putInt("PREF_VITTORIE", vittorie);
            app.vittorieBTgiocatore++;
            app.vittorieWebgiocatore++;
        }
        else
        {
            sconfitte++;
            ed.putInt("PREF_SCONFITTE", sconfitte);
            app.vittorieBTavversario++;
            app.vittorieWebavversario++;
        }

        ed.commit();

        showFinePartita();
    }


    /**
     * Runs on the Handler's Looper thread. msg.obj must be a String[] whose payload starts at
     * index 1; parts[0] is not read here, and a non-numeric field makes Integer.valueOf throw
     * NumberFormatException, which is not caught.
     */
    @Override
    public void handleMessage(Message msg) {

        app.log(TAG, "handleMessage()");

        String[] parts = (String[]) msg.obj;

        // attende il completamento della verifica
        app.log(TAG, "++handleMessage() (inizio wait)");
        // Every message, chat and alerts included, passes this wait first, so one arriving during
        // verificaGiocata is applied only after that verification, and the delivering thread is
        // held meanwhile.
        tavolo.waitForFineVerifica();
        app.log(TAG, "--handleMessage() (fine wait)");

        switch (msg.what) {

            case RemoteWebPlayer.MSG_CARTA_PESCATA:
                app.log(TAG, "handleMessage() - MSG_CARTA_PESCATA");
                int numero = Integer.valueOf(parts[1]);
                String seme = parts[2];

                Carta carta = tavolo.mazzo.getCarta(numero, seme);
                app.log(TAG, "handleMessage() - Carta: " + carta);

                // The local player receives the real card; the opponent gets a blank new Carta()
                // in the next free slot of its hand.
                tavolo.giocatore.pescaCarta(carta);
                tavolo.avversario.pescaCarta(new Carta());

                // allinea il mazzo locale togliendo le due carte pescate
                if (tavolo.mazzo.hasCarte()) tavolo.mazzo.pesca();
                if (tavolo.mazzo.hasCarte()) tavolo.mazzo.pesca();
                break;

            case RemoteWebPlayer.MSG_CARTA_GIOCATA:
                app.log(TAG, "handleMessage() - MSG_CARTA_GIOCATA");

                numero = Integer.valueOf(parts[1]);
                seme = parts[2];
                int idCarta = Integer.valueOf(parts[3]);

                carta = tavolo.mazzo.getCarta(numero, seme);

                // converte l'indice ricevuto: 0 e 2 vengono scambiati
                int posCarta = idCarta;
                // Examples: 0 becomes 2, 2 becomes 0, 1 stays 1, and any other value passes
                // through unchanged.
                if (idCarta==0) posCarta = 2;
                else if (idCarta==2) posCarta = 0;

                tavolo.mossa(tavolo.avversario, carta, posCarta);
                break;

            case RemoteWebPlayer.MSG_GIOCATOREDIMANO:
                app.log(TAG, "handleMessage() - MSG_GIOCATOREDIMANO");
                // "CLIENT" gives the lead to the local player; any other value gives it to the
                // opponent.
                if (parts[1].equals("CLIENT"))
                    tavolo.iniziaNuovaMano(tavolo.giocatore);
                else
                    tavolo.iniziaNuovaMano(tavolo.avversario);
                break;

            case RemoteWebPlayer.MSG_CARTA_BRISCOLA:
                app.log(TAG, "handleMessage() - MSG_CARTA_BRISCOLA");

                numero = Integer.valueOf(parts[1]);
                seme = parts[2];

                // The briscola is looked up in the local deck by number and suit, like every card
                // received here.
                carta = tavolo.mazzo.getCarta(numero, seme);
                app.log(TAG, "handleMessage() - Briscola: " + carta);

                tavolo.briscola = carta;
                break;

            case RemoteWebPlayer.MSG_EMOTICON:
                app.log(TAG, "handleMessage() - MSG_EMOTICON");
                int emoID = Integer.valueOf(parts[1]);
                showEmoticon(emoID);
                break;

            case RemoteWebPlayer.MSG_CHAT:
                app.log(TAG, "handleMessage() - MSG_CHAT");
                String chatmsg = parts[1];
                showChat(chatmsg);
                break;

            case RemoteWebPlayer.MSG_INTERRUZIONE:
                app.log(TAG, "handleMessage() - MSG_INTERRUZIONE");
                showInterruzionePartita();
                break;

            case RemoteWebPlayer.MSG_LONG_WAITING_AVV:
                app.log(TAG, "handleMessage() - MSG_LONG_WAITING_AVV");
                // The quit-or-wait prompt appears only in internet games while the opponent is the
                // one enabled to play; this case and the next two refresh the table themselves and
                // return.
                if (app.tipoPartita==BriscolaApplication.GIOCA_VS_INTERNET && tavolo.isAbilitato(tavolo.avversario))
                    showQuitOrWait();
                updateTavolo();
                return;

            case RemoteWebPlayer.MSG_LONG_WAITING_GIO:
                app.log(TAG, "handleMessage() - MSG_LONG_WAITING_GIO");
                // The play reminder appears only in internet games while the local player is the
                // one enabled to play.
                if (app.tipoPartita==BriscolaApplication.GIOCA_VS_INTERNET && tavolo.isAbilitato(tavolo.giocatore))
                    showAlertPlay();
                updateTavolo();
                return;

            case RemoteWebPlayer.MSG_CONNECTION_LOST:
                app.log(TAG, "handleMessage() - MSG_CONNECTION_LOST");
                if (app.tipoPartita==BriscolaApplication.GIOCA_VS_INTERNET)
                    showConnectionLost();
                updateTavolo();
                return;

            default: break;
		}
        // Shared refresh for the cases that break out of the switch.
        updateTavolo();
    }

    public void setView(TavoloGraficoActivity _viewTav)
    {
        viewTav=_viewTav;
    }
    
    public void updateTavolo()
    {
        // anti NPE se la view non è ancora impostata
        if (viewTav==null) return; 

        // Posts to the UI thread because callers run on the worker or message thread, which may
        // not touch views.
        viewTav.runOnUiThread(new Runnable() {
            public void run() {
				viewTav.updateResultsInUi();
            }
        });
    }
    
    /**
     * This helper and the next three reach viewTav with no null check, so setView must have been
     * called before a trick is verified.
     */
    private void showPunti(final Giocatore _vincitore, final int _punti){
        viewTav.runOnUiThread(new Runnable() {
            public void run() {
				viewTav.showPunti(_vincitore, _punti);
            }
        });
    }

    /**
     * Posted last in concludiPartita, after the database and preference writes.
     */
    private void showFinePartita(){
        viewTav.runOnUiThread(new Runnable() {
            public void run() {
                viewTav.showFinePartita();
            }
        });
    }

    private void showAnimazioneGiocatore(){
        viewTav.runOnUiThread(new Runnable() {
            public void run() {
                viewTav.animatePrendiCarteGiocatore();
            }
        });
    }

    private void showAnimazioneAvversario(){
        viewTav.runOnUiThread(new Runnable() {
            public void run() {
                viewTav.animatePrendiCarteAvversario();
            }
        });
    }

    private void showEmoticon(final int _emoID){
        viewTav.runOnUiThread(new Runnable() {
            public void run() {
                viewTav.showEmoticon(_emoID);
            }
        });
    }

    private void showChat(final String _msg){
        // la viewTav potrebbe essere già chiusa
        if (viewTav!=null)
            viewTav.runOnUiThread(new Runnable() {
                public void run() {
                    viewTav.showChat(_msg);
                }

        });
    }

    private void showInterruzionePartita(){
        // la viewTav potrebbe essere già chiusa
        if (viewTav!=null)  
            viewTav.runOnUiThread(new Runnable() {
                public void run() {
                    viewTav.showInterruzionePartita();
                }
        });
    }

    public void showQuitOrWait(){
        // la viewTav potrebbe essere già chiusa
        if (viewTav!=null)
            viewTav.runOnUiThread(new Runnable() {
                public void run() {
                    viewTav.showQuitOrWait();
                }
            });
    }

    public void showAlertPlay(){
        // la viewTav potrebbe essere già chiusa
        if (viewTav!=null)
            viewTav.runOnUiThread(new Runnable() {
                public void run() {
                    viewTav.showAlertPlay();
                }
            });
    }

    public void showConnectionLost(){
        // la viewTav potrebbe essere già chiusa
        if (viewTav!=null)
            viewTav.runOnUiThread(new Runnable() {
                public void run() {
                    viewTav.showConnectionLost();
                }
            });
    }

      
}
