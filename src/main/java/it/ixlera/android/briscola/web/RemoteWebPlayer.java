/*
 * Runs the remote side of a Briscola match through a web server that both devices poll over HTTP.
 * richiediConnessione starts a ConnectThread, which posts a new-game request and polls for the
 * answer; on acceptance it calls attivaConnessione, which starts a ConnectedThread. That thread
 * polls for batches of tab-separated messages, sends game messages to handlerTavolo and connection
 * messages to handlerWebActivity, and hands outgoing lines to one of two lazily started writer
 * threads. The two thread fields are shared state guarded by this object's monitor: cancelThreads
 * clears them, and each thread checks it is still the current one before clearing its own field.
 */
package it.ixlera.android.briscola.web;

import android.os.Handler;

import it.ixlera.android.briscola.BriscolaApplication;
import it.ixlera.android.briscola.Giocatore;
import it.ixlera.android.briscola.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

/**
 * A Giocatore whose moves arrive from the web server; its identity fields are filled from protocol
 * messages and reset to placeholders by resetRWP.
 */
public class RemoteWebPlayer extends Giocatore
{
   /************************ VARIABILI ************************/
   // Giocatore pubblico
   public String mRemoteBTName, mRemoteAndroidId, mRemoteCountryCode, mRemoteIpAddress, mRemoteStato;
   public String mRemoteStat, mRemoteMazzo, mRemoteRanking, mRemotePti;
   /**
    * Numeric forms of ranking and points, both 0 after a reset.
    */
   public int mRemoteRankingInt, mRemotePtiInt;

   /**
    * Set only through setRemoteConnType, so it never holds -1.
    */
   private int mRemoteConnType;

   public String mAvatarID = "NO AVATAR";

   /************************ TAG ************************/
   public static String TAG = "RemoteWebPlayer";

   /**
    * Values for mRemoteStato; resetRWP always sets STATO_OFFLINE.
    */
   public static final String STATO_PLAYING = "playing";
   public static final String STATO_ONLINE = "online";
   public static final String STATO_OFFLINE = "offline";

   /************************ MESSAGGI ************************/
   public static final int MSG_HEART_BEAT = -1;

   /**
    * Message ids travel as the first tab-separated field of every line, e.g. "5\t..." for a played
    * card, and parseMessage switches on them.
    */
   public static final int MSG_NUOVA_PARTITA = 0;
   public static final int MSG_NUOVA_PARTITA_SI = 1;
   public static final int MSG_NUOVA_PARTITA_NO = 2;
   public static final int MSG_AVVIA_PARTITA = 3;

   public static final int MSG_CARTA_PESCATA = 4;
   public static final int MSG_CARTA_GIOCATA = 5;
   public static final int MSG_GIOCATOREDIMANO = 6;
   public static final int MSG_CARTA_BRISCOLA = 7;

   public static final int MSG_EMOTICON = 8;
   public static final int MSG_INTERRUZIONE = 10;

   public static final int MSG_CHAT = 9;
   public static final int MSG_CHAT_START = 11;
   public static final int MSG_CHAT_END = 12;

   /**
    * Local notifications posted to handlerTavolo only; no line carrying these ids is written to
    * the server here.
    */
   public static final int MSG_LONG_WAITING_AVV = 9001;
   public static final int MSG_LONG_WAITING_GIO = 9002;
   public static final int MSG_CONNECTION_LOST = 9003;

   /************************ VARIABILI ************************/
   private ConnectThread mConnectThread;
   /**
    * Only one of these two is meant to be live: every starter calls cancelThreads first.
    */
   private ConnectedThread mConnectedThread;
   /**
    * May be null until setHandlerTavolo is called; every use checks for null, so game messages
    * received earlier are dropped.
    */
   private Handler handlerTavolo;
   /**
    * Receives plain integer codes describing connection events, some with this player attached as
    * the message object.
    */
   protected Handler handlerWebActivity;

   private BriscolaApplication app = BriscolaApplication.getInstance();

   public RemoteWebPlayer(Handler handlerWebActivity)
   {
      // The empty name is replaced at once by resetRWP with the localized unknown-player string.
      super("");
      BriscolaApplication.log(TAG, "constructor()");
      this.handlerWebActivity = handlerWebActivity;
      resetRWP();
   }

   public void resetRWP()
   {
      // Placeholder values shown until a MSG_NUOVA_PARTITA message fills in the real profile.
      nome = app.res.getString(R.string.bt_sconosciuto);
      mRemoteBTName = "";
      mRemoteAndroidId = "";
      mRemoteCountryCode = "";

      mRemoteIpAddress = "";
      mRemoteRanking = "--.";
      mRemoteRankingInt = 0;
      mRemotePti = "-";
      mRemotePtiInt = 0;
      mRemoteStat = "(-/-/-/-)";
      mRemoteMazzo = "-";
      mRemoteStato = STATO_OFFLINE;

      // Goes through the setter, so the -1 rule applies here too.
      setRemoteConnType(0);
   }

   public boolean equals(RemoteWebPlayer player)
   {
      // Identity rests only on the android id; null gives false. Being an overload, it is picked
      // only when the argument's static type is RemoteWebPlayer.
      return player != null && this.mRemoteAndroidId.equals(player.mRemoteAndroidId);
   }

   /************************ RICERCA/CONNESSIONE METHODS ************************/
   /**
    * Annulla eventuali thread di connessione attivi
    */
   public synchronized void attivaRicerca_()
   {
      BriscolaApplication.log(TAG, "attivaRicerca()");
      // Stops both a pending request and an open connection without starting anything new.
      cancelThreads();
   }

   /**
    * Avvia il thread che invia la richiesta di gioco all'avversario e ne attende la risposta
    */
   public synchronized void richiediConnessione(WebServerConnection mWSC)
   {
      BriscolaApplication.log(TAG, "richiediConnessione()");

      // Cancel any thread currently running a connection
      cancelThreads();

      // Start the thread to connect with the given device
      mConnectThread = new ConnectThread(mWSC);
      mConnectThread.start();
   }

   /**
    * Attivo la gestione della connessione con l'avversario: lettura e invio dei messaggi di gioco.
    */
   public synchronized void attivaConnessione(WebServerConnection mWSC, String primoMessaggio)
   {
      // An empty primoMessaggio marks the requesting side, which then sends MSG_AVVIA_PARTITA; a
      // non-empty one is the received request, parsed first.
      BriscolaApplication.log(TAG, "attivaConnessione() - WIFI");

      // Cancel any thread currently running a connection
      cancelThreads();

      // Start the thread to manage the connection and perform transmissions
      mConnectedThread = new ConnectedThread(mWSC, primoMessaggio);
      mConnectedThread.start();
   }

   /**
    * Avvio la richiesta di nuova partita. Vengono mandati il nome, il nome BT,
    * l'android id e il country code del device
    */
   public void richiediNuovaPartita(WebServerConnection mWSC)
   {
      BriscolaApplication.log(TAG, "richiediNuovaPartita()");

      // Four tab-separated fields; write prepends the id, giving "0\tname\tbt\tid\tcc", the
      // five-field layout parseMessage requires for MSG_NUOVA_PARTITA.
      String msg = mWSC.MY_NAME + "\t" + mWSC.MY_BT_NAME + "\t" + mWSC.MY_ANDROID_ID + "\t" + mWSC.MY_COUNTRY_CODE;
      send(MSG_NUOVA_PARTITA, msg);

      // Posted even when send drops the message because no ConnectedThread exists.
      handlerWebActivity.sendEmptyMessage(6);
   }

   // Send a line of text to the ConnectedThread to be transmitted through the web server
   @Override
   public void send(int msg_id, String line)
   {
      BriscolaApplication.log(TAG, "send()");

      // Create temporary object
      ConnectedThread r;
      // Take a local copy of the ConnectedThread
      if (mConnectedThread == null) return;
      r = mConnectedThread;
      // Perform the write unsynchronized
      r.write(msg_id, line);
   }

   private void msgCheckPartiteFallito()
   {
      BriscolaApplication.log(TAG, "msgCheckPartiteFallito()");

      // Fails the request before anything is sent to the opponent, then posts code 12.
      RemoteWebPlayer.this.cancelThreads();

      handlerWebActivity.sendEmptyMessage(12);
   }

   // Notifica di connessione con browser fallita
   private void msgConnessioneFallita()
   {
      BriscolaApplication.log(TAG, "msgConnessioneFallita()");

      // Tears down both threads before posting code 1, so the activity sees no active connection.
      RemoteWebPlayer.this.cancelThreads();

      handlerWebActivity.sendEmptyMessage(1);
   }

   // Notifica di connessione con browser a buon fine
   private void msgConnessioneStabilita()
   {
      BriscolaApplication.log(TAG, "msgConnessioneStabilita()");
      handlerWebActivity.sendEmptyMessage(2);
   }

   //Notifica di connessione con un device persa
   private void msgConnessionePersa()
   {
      BriscolaApplication.log(TAG, "msgConnessionePersa()");
      // Reached when a writer exhausts its retries; cancelling first stops the reader and writers,
      // then both the activity and the table are told.
      cancelThreads();
      handlerWebActivity.sendEmptyMessage(3);
      if (handlerTavolo != null) handlerTavolo.sendEmptyMessage(MSG_CONNECTION_LOST);
   }

   private void msgSearchFallita()
   {
      BriscolaApplication.log(TAG, "msgSearchFallita()");

      // Used for a timeout and for a request the server refused; the player object goes with code
      // 10.
      RemoteWebPlayer.this.cancelThreads();

      handlerWebActivity.obtainMessage(10, this).sendToTarget();
   }

   private void msgSearchOk()
   {
      BriscolaApplication.log(TAG, "searchOk()");
      // Only notifies with code 11; threads keep running.
      handlerWebActivity.obtainMessage(11, this).sendToTarget();
   }

   private void msgWifi_SI()
   {
      BriscolaApplication.log(TAG, "msgWifi_SI()");
      // Unlike the refusal path it keeps the threads, because ConnectThread goes on to open the
      // connection.
      handlerWebActivity.obtainMessage(15, this).sendToTarget();
   }

   private void msgWifi_NO()
   {
      BriscolaApplication.log(TAG, "msgWifi_NO()");
      // The opponent declined, so the search ends and code 16 is posted.
      RemoteWebPlayer.this.cancelThreads();
      handlerWebActivity.obtainMessage(16, this).sendToTarget();
   }

   /**
    * Helper method for accessing the mutex around the threads in a synchronized manner
    * and killing any existing threads
    */
   public synchronized void cancelThreads()
   {
      BriscolaApplication.log(TAG, "cancelThreads()");

      // Cancel any thread currently running a connection
      if (mConnectThread != null)
      {
         // cancel only clears a flag; the thread exits at its next check, not at once. Nulling the
         // field lets the running thread see that it was superseded.
         mConnectThread.cancel();
         mConnectThread = null;
      }

      // Cancel any thread currently running a connection
      if (mConnectedThread != null)
      {
         // Also wakes the writer threads so they can exit.
         mConnectedThread.cancel();
         mConnectedThread = null;
      }
   }

   /**
    * Ritorna true se ho una connessione attiva con l'avversario
    */
   public boolean isActive()
   {
      boolean attivo = false;

      // True while still searching as well as while connected, since either field counts.
      if (mConnectThread != null || mConnectedThread != null) attivo = true;

      return attivo;
   }

   @Override
   public String toString()
   {
      return "(AndroidId=" + mRemoteAndroidId + ") " + "(nome=" + nome + ") " + "(BTName="
            + mRemoteBTName + ") " + "(RankingInt=" + mRemoteRankingInt + ") " + "(PtiInt="
            + mRemotePtiInt + ") " + "(Stat=" + mRemoteStat + ") " + "(Country="
            + mRemoteCountryCode + ") " + "(ConnType=" + getRemoteConnType() + ") ";
   }

   public int getRemoteConnType()
   {
      return mRemoteConnType;
   }

   public void setRemoteConnType(int remoteConnType)
   {
      // Maps -1 to 0; every other value, negative ones included, is stored as given.
      if (remoteConnType != -1) mRemoteConnType = remoteConnType;
      else
         mRemoteConnType = 0; // -1 non è un tipo valido: uso 0
   }

   /************************ CONNECT THREAD ************************/
   /**
    * This thread runs while attempting to make an outgoing connection with a device. It
    * runs straight through; the connection either succeeds or fails. Per intraprendere
    * la connessione invio la stringa MSG_NUOVA_PARTITA e attendo la risposta dell'avversario.
    */
   private class ConnectThread extends Thread
   {
      private String pageConnAnswerMsg;
      private boolean connectionInProgress;
      private WebServerConnection mWSC;

      public ConnectThread(WebServerConnection mWSC)
      {
         BriscolaApplication.log(TAG, "ConnectThread.constructor()" + this);
         this.mWSC = mWSC;
         // Answer script addressed by this device's own id, so it returns replies meant for this
         // device.
         pageConnAnswerMsg = "https://www.cardgame-server.example/android/script/_android_briscola_read_conn_a.php?" + mWSC.paramGet_MY_ANDROID_ID;
         // Cleared by cancel or by a refused request write; the loop reads it after each sleep.
         connectionInProgress = true;
      }

      @Override
      public void run()
      {
         BriscolaApplication.log(TAG, ">>ConnectThread.run()");

         // Controllo se l'utente ha la partita attiva con un altro device
         if (BriscolaApplication.getInstance().tipoApp == 1)
         {
            String pageCheckPartite = "https://www.cardgame-server.example/android/script/_android_briscola_check_partite.php?" + mWSC.paramGet_MY_ANDROID_ID;
            String responseCheck = mWSC.executeHttpGet(pageCheckPartite);
            if (!responseCheck.startsWith("OK"))
            {
               BriscolaApplication.log(TAG, "<<ConnectThread.run() - CHECK_PARTITE_ERROR");
               msgCheckPartiteFallito();
               return;
            }
         }

         // WIFI MODE
         BriscolaApplication.log(TAG, ">>ConnectThread.run() - WIFI");

         // Invio richiesta di gioco
         writeWIFI_Conn_RequestToPlay();

         // Leggo la risposta
         int num = 0;
         String response;
         String parts[];
         int id = -1;

         // num starts at 1 and is checked before polling, so at most MAX_NUM_TENTATIVI_CONNECT
         // polls run, each preceded by a DELAY_NEXT_READ_MSG sleep.
         while (true)
         {
            num++;

            // Numero massimo di tentativi
            if (num > ManageWebActivity.MAX_NUM_TENTATIVI_CONNECT)
            {
               BriscolaApplication.log(TAG, "<<ConnectThread.run() - WIFI TIMEOUT");
               // The timeout path clears the field directly, then reports failure through
               // msgSearchFallita.
               mConnectThread = null;
               msgSearchFallita();
               return;
            }

            // Aspetto un tot di secondi
            try { Thread.sleep(ManageWebActivity.DELAY_NEXT_READ_MSG); }
            catch (Exception e)
            {
            }

            // Controllo se la connessione è stata interrotta (o la richiesta non è stata accettata dal server)
            if (!connectionInProgress)
            {
               BriscolaApplication.log(TAG, "<<ConnectThread.run() - connectionInProgress INTERROTTA");
               synchronized (RemoteWebPlayer.this)
               {
                  // cancellato da cancelThreads: i thread attuali sono di un'altra richiesta
                  if (mConnectThread != this) return;
                  mConnectThread = null;
               }
               msgSearchFallita();
               return;
            }

            // Only on the third attempt is code 13, with the opponent's name, posted to the
            // activity, once per request.
            if (num == 3) handlerWebActivity.obtainMessage(13, nome).sendToTarget();

            BriscolaApplication.log(TAG, "ConnectThread.run() - (" + num + ")");
            response = mWSC.executeHttpGet(pageConnAnswerMsg);
            // The single-argument decode uses the platform default charset.
            response = URLDecoder.decode(response);

            BriscolaApplication.log(TAG, "ConnectThread.run() - (" + num + ") response: " + response);
            parts = response.split("\\t");
            id = -1;
            // A missing or non-numeric first field leaves id at -1, which just means keep polling.
            try { id = Integer.valueOf(parts[0]).intValue(); }
            catch (Exception e)
            {
            }

            if (id == MSG_NUOVA_PARTITA_SI)
            {
               // The pending request is removed from the server once accepted, before the activity
               // is told.
               mWSC.sendRemoveRequestToPlay();
               msgWifi_SI();
               break;
            } else if (id == MSG_NUOVA_PARTITA_NO)
            {
               msgWifi_NO();
               return;
            } else if (!connectionInProgress)
            {
               BriscolaApplication.log(TAG, "<<ConnectThread.run() - connectionInProgress INTERROTTA");
               return;
            } else BriscolaApplication.log(TAG, "ConnectThread.run() - Connessione WIFI creata");
         }

         // Reset the ConnectThread because we're done
         synchronized (RemoteWebPlayer.this)
         {
            // If cancelThreads ran after the loop, another request owns the fields and no
            // connection must be opened for this one.
            if (mConnectThread != this) return;
            mConnectThread = null;
         }

         // Empty first message: the new ConnectedThread will send MSG_AVVIA_PARTITA to start the
         // match.
         attivaConnessione(mWSC, "");

         BriscolaApplication.log(TAG, "<<ConnectThread.run()");
      }

      private void writeWIFI_Conn_RequestToPlay()
      {
         String nomeUno = mWSC.MY_NAME;
         String btName = mWSC.MY_BT_NAME;
         String androidId = mWSC.MY_ANDROID_ID;
         String countryCode = mWSC.MY_COUNTRY_CODE;
         String msg = MSG_NUOVA_PARTITA + "\t" + nomeUno + "\t" + btName + "\t" + androidId + "\t" + countryCode;
         // Recipient id and message are URL-encoded; this device's own id is appended as it is.
         String page = "https://www.cardgame-server.example/android/script/_android_briscola_write_conn.php?android_id_dest=" + URLEncoder.encode(mRemoteAndroidId) + "&android_id_mitt=" + mWSC.MY_ANDROID_ID + "&msg=" + URLEncoder.encode(msg);
         BriscolaApplication.log(TAG, "ConnectedThread.writeWIFI_Conn_RequestToPlay() - " + page);
         String response = mWSC.executeHttpGet(page);
         BriscolaApplication.log(TAG, "ConnectedThread.writeWIFI_Conn_RequestToPlay() - " + response);
         if (!response.startsWith("OK")) connectionInProgress = false;
      }

      public void cancel()
      {
         BriscolaApplication.log(TAG, "ConnectThread.cancel() " + this);

         // Only the flag changes; a thread asleep or inside an HTTP call finishes that step first.
         connectionInProgress = false;
      }
   }

   /************************ CONNECTED THREAD ************************/
   private class ConnectedThread extends Thread
   {
      private WebServerConnection mWSC = null;

      /**
       * Built from the opponent id known now; runWIFI rebuilds it after parsing a first message
       * that may change that id.
       */
      private String pageReadMsg = null;
      private String primoMessaggio;

      /**
       * Millisecond timestamps: AVV is refreshed by any non-empty response and by sending a played
       * card, GIO by any write and by received lines starting with "5".
       */
      private long lastMsgValido_AVV;
      private long lastMsgValido_GIO;

      private WriteWIFI_Conn writeConn;
      private WriteWIFI_Play writePlay;
      /**
       * Set true in run before polling starts; cancel clears it, which also stops both writer
       * loops.
       */
      private boolean readingMsg;

      public ConnectedThread(WebServerConnection mWSC, String primoMessaggio)
      {
         BriscolaApplication.log(TAG, "ConnectedThread.constructor() WIFI" + this);

         this.mWSC = mWSC;
         this.primoMessaggio = primoMessaggio;
         pageReadMsg = "https://www.cardgame-server.example/android/script/_android_briscola_read_play_multiple.php?android_id_dest=" + mWSC.MY_ANDROID_ID + "&android_id_mitt=" + URLEncoder.encode(mRemoteAndroidId);
      }

      // Controllo da quanto tempo aspetto i messaggi dell'avversario
      public void verificaTempoAttesaAvversario()
      {
         // Controllo che non mi abbia abbandonato ??
         long time = new Date().getTime();
         long diff = time - lastMsgValido_AVV;
         BriscolaApplication.log(TAG, "ConnectedThread.verificaTempoAttesaAvversario() = " + diff);

         // quanto tempo è passato dall'ultimo messaggio ricevuto valido
         if (diff > 30000L)
         {
            if (handlerTavolo != null)
            {
               BriscolaApplication.log(TAG, "ConnectedThread.verificaTempoAttesa() - DELAY_MAX_WAITING_TIME_AVV");
               handlerTavolo.sendEmptyMessage(MSG_LONG_WAITING_AVV);
               lastMsgValido_AVV = new Date().getTime();
            }
         }
      }

      // Controllo da quanto tempo aspetto una giocata
      public void verificaTempoAttesaGiocatore()
      {
         long time = new Date().getTime();
         long diff = time - lastMsgValido_GIO;
         BriscolaApplication.log(TAG, "ConnectedThread.verificaTempoAttesaGiocatore() = " + diff);

         // quanto tempo è passato dall'ultimo messaggio ricevuto valido
         if (diff > 10000L)
         {
            if (handlerTavolo != null)
            {
               BriscolaApplication.log(TAG, "ConnectedThread.verificaTempoAttesa() - DELAY_MAX_WAITING_TIME_GIO");
               handlerTavolo.sendEmptyMessage(MSG_LONG_WAITING_GIO);
               lastMsgValido_GIO = new Date().getTime();
            }
         }
      }

      public void runWIFI()
      {
         BriscolaApplication.log(TAG, ">>ConnectedThread.runWIFI()");

         // The receiving side parses the request it was given, which can set mRemoteAndroidId, so
         // the read URL is rebuilt afterwards.
         if (primoMessaggio.length() > 0)
         {
            parseMessage(primoMessaggio);
            // L'android id dell'avversario può essere stato aggiornato dal primo messaggio
            pageReadMsg = "https://www.cardgame-server.example/android/script/_android_briscola_read_play_multiple.php?android_id_dest=" + mWSC.MY_ANDROID_ID + "&android_id_mitt=" + URLEncoder.encode(mRemoteAndroidId);
         } else write(MSG_AVVIA_PARTITA, "");

         // Starts both wait clocks when polling begins, overriding the value the write above just
         // set.
         lastMsgValido_GIO = new Date().getTime();
         lastMsgValido_AVV = new Date().getTime();

         String response;
         String[] msgs;
         long start, end;

         // Continuo a leggere i messaggi dal server finché connesso
         while (readingMsg)
         {
            start = new Date().getTime();

            BriscolaApplication.log(TAG, "ConnectedThread.runWIFI() - readingMsg START");

            response = mWSC.executeHttpGet(pageReadMsg);

            BriscolaApplication.log(TAG, "ConnectedThread.runWIFI() - readingMsg END= " + response);

            // An empty response means nothing new, and only then are the wait limits checked.
            if (response.length() > 0)
            {
               // The server returns several lines at once joined by "<>"; each is parsed in order.
               msgs = response.split("<>");
               for (String msg : msgs)
               {
                  parseMessage(msg);
                  // Among the defined ids only MSG_CARTA_GIOCATA begins with the digit 5.
                  if (msg.startsWith("5")) lastMsgValido_GIO = new Date().getTime();
               }
               lastMsgValido_AVV = new Date().getTime();
            } else
            {
               verificaTempoAttesaAvversario();
               verificaTempoAttesaGiocatore();
            }

            // Aspetto un tot di secondi
            try
            {
               end = new Date().getTime();
               start = end - start;
               // Keeps the polling period near DELAY_NEXT_READ_MSG: with a delay of 2000 ms and a
               // request taking 1500 ms, it sleeps 500 ms; a request taking longer than the delay
               // gives no sleep.
               long delay = ManageWebActivity.DELAY_NEXT_READ_MSG - start;
               if (delay > 0)
               {
                  BriscolaApplication.log(TAG, "ConnectedThread.runWIFI() - SLEEP " + delay);
                  Thread.sleep(delay);
               }
            }
            catch (Exception e)
            {
            }
         }

         synchronized (RemoteWebPlayer.this)
         {
            // Clears the field only if no newer ConnectedThread has replaced this one.
            if (mConnectedThread == this) mConnectedThread = null;
         }

         BriscolaApplication.log(TAG, "<<ConnectedThread.runWIFI()");
      }

      public void run()
      {
         BriscolaApplication.log(TAG, ">>ConnectedThread.run()");

         readingMsg = true;
         runWIFI();

         BriscolaApplication.log(TAG, "<<ConnectedThread.run()");
      }

      /**
       * Splits a line on tabs and dispatches on its numeric id; non-numeric ids return early and
       * unknown ids fall through the switch.
       */
      private void parseMessage(String msg)
      {
         BriscolaApplication.log(TAG, "ConnectedThread.parseMessage() - " + msg);
         String parts[] = msg.split("\\t");
         int id = -1;
         try { id = Integer.valueOf(parts[0]).intValue(); }
         catch (Exception e)
         {
            return;
         }

         switch (id)
         {
            case MSG_NUOVA_PARTITA:
               // Requires exactly five fields: id, name, BT name, android id and country code.
               if (parts.length == 5)
               {
                  if (parts[1] != null) nome = parts[1];
                  if (parts[2] != null) mRemoteBTName = parts[2];
                  if (parts[3] != null) mRemoteAndroidId = parts[3];
                  if (parts[4] != null) mRemoteCountryCode = parts[4];
                  BriscolaApplication.log(TAG, "ConnectedThread.parseMessage() - nome=" + nome);
                  BriscolaApplication.log(TAG, "ConnectedThread.parseMessage() - mRemoteBTName=" + mRemoteBTName);
                  BriscolaApplication.log(TAG, "ConnectedThread.parseMessage() - mRemoteAndroidId=" + mRemoteAndroidId);
                  BriscolaApplication.log(TAG, "ConnectedThread.parseMessage() - mRemoteCountryCode=" + mRemoteCountryCode);
                  // Code 7 tells the activity a new-game request arrived with the fields above.
                  handlerWebActivity.sendEmptyMessage(7);
               }
               break;

            case MSG_NUOVA_PARTITA_SI:
               handlerWebActivity.sendEmptyMessage(8);
               break;

            case MSG_NUOVA_PARTITA_NO:
               handlerWebActivity.sendEmptyMessage(9);
               break;

            case MSG_AVVIA_PARTITA:
            case MSG_CARTA_PESCATA:
            case MSG_CARTA_GIOCATA:
            case MSG_GIOCATOREDIMANO:
            case MSG_CARTA_BRISCOLA:
            case MSG_EMOTICON:
            case MSG_CHAT:
            case MSG_INTERRUZIONE:
            case MSG_CHAT_START:
            case MSG_CHAT_END:
               // The whole parts array goes to the table, with the id still at index 0.
               if (handlerTavolo != null) handlerTavolo.obtainMessage(id, parts).sendToTarget();
               break;
         }
      }

      // Accodo il messaggio al thread di scrittura adatto
      public void write(int msg_id, String msg)
      {
         BriscolaApplication.log(TAG, "ConnectedThread.write() - MSG_ID: " + msg_id);

         String line = msg_id + "\t" + msg;

         // Updated last-good-msg timer
         lastMsgValido_GIO = new Date().getTime();

         // Aggiorno il tempo per il controllo avversario se uscito
         if (msg_id == MSG_CARTA_GIOCATA) lastMsgValido_AVV = new Date().getTime();

         if (msg_id == MSG_NUOVA_PARTITA_SI || msg_id == MSG_NUOVA_PARTITA_NO)
         {
            // Start the thread to manage the writeWIFI
            if (writeConn == null)
            {
               // Writer threads start on first use and live as long as readingMsg stays true.
               writeConn = new WriteWIFI_Conn();
               writeConn.start();
            }

            writeConn.send(line);
         } else
         {
            // Start the thread to manage the writeWIFI
            if (writePlay == null)
            {
               writePlay = new WriteWIFI_Play();
               writePlay.start();
            }

            writePlay.send(line);
         }
      }

      public void cancel()
      {
         BriscolaApplication.log(TAG, "ConnectedSocket.cancel() " + this);

         // Cleared before the "end" lines are queued, so woken writers see false and exit without
         // sending them.
         readingMsg = false;

         if (writeConn != null) writeConn.send("end");
         if (writePlay != null) writePlay.send("end");
      }

      /************************ WRITE WIFI CONN THREAD ************************/
      /****************** (risposte alla richiesta di partita) *************************/
      private class WriteWIFI_Conn extends Thread
      {
         /**
          * FIFO queue guarded by the writer's monitor; send appends and wakes the waiting run
          * loop.
          */
         private ArrayList<String> coda = new ArrayList<String>();
         private String page, response;

         public WriteWIFI_Conn()
         {
         }

         public synchronized void send(String msg)
         {
            coda.add(msg);
            notifyAll();
         }

         public synchronized String getLine()
         {
            // Waits once; if woken with the queue still empty it returns null and run loops again.
            if (coda.isEmpty()) try { wait(); }
            catch (InterruptedException e)
            {
            }
            if (coda.size() > 0) return coda.remove(0);
            else
               return null;
         }

         public void run()
         {
            String msg;

            while (readingMsg)
            {
               msg = getLine();
               // Checked after waking so the "end" line queued by cancel is never sent.
               if (!readingMsg) break;
               if (msg == null) continue;

               // Rebuilt per message, so it uses the opponent id current at send time.
               page = "https://www.cardgame-server.example/android/script/_android_briscola_write_conn.php?android_id_dest=" + URLEncoder.encode(mRemoteAndroidId) + "&android_id_mitt=" + mWSC.MY_ANDROID_ID + "&msg=" + URLEncoder.encode(msg);

               response = mWSC.executeHttpGet(page);
               BriscolaApplication.log(TAG, "ConnectedThread.WriteWIFI_Conn() Tentativo1 - PAGE: " + page + " - RESPONSE: " + response);
               // Up to three attempts; after the third non-OK answer the connection is declared
               // lost, which cancels this ConnectedThread.
               if (!response.startsWith("OK"))
               {
                  BriscolaApplication.log(TAG, "writeWIFI_Conn ERROR1");
                  response = mWSC.executeHttpGet(page);
                  BriscolaApplication.log(TAG, "ConnectedThread.WriteWIFI_Conn() Tentativo2 - PAGE: " + page + " - RESPONSE: " + response);
                  if (!response.startsWith("OK"))
                  {
                     BriscolaApplication.log(TAG, "writeWIFI_Conn ERROR2");
                     response = mWSC.executeHttpGet(page);
                     BriscolaApplication.log(TAG, "ConnectedThread.WriteWIFI_Conn() Tentativo3 - PAGE: " + page + " - RESPONSE: " + response);
                     if (!response.startsWith("OK"))
                     {
                        BriscolaApplication.log(TAG, "writeWIFI_Conn ERROR3");
                        msgConnessionePersa();
                     }
                  }
               }
            }
         }
      }

      /************************ WRITE WIFI PLAY THREAD ************************/
      /****************** (messaggi di gioco) *************************/
      private class WriteWIFI_Play extends Thread
      {
         private ArrayList<String> coda = new ArrayList<String>();
         private String page, response;

         public WriteWIFI_Play()
         {
         }

         public synchronized void send(String msg)
         {
            coda.add(msg);
            notifyAll();
         }

         public synchronized String getLine()
         {
            if (coda.isEmpty()) try { wait(); }
            catch (InterruptedException e)
            {
            }
            if (coda.size() > 0) return coda.remove(0);
            else
               return null;
         }

         public void run()
         {
            String msg;

            while (readingMsg)
            {
               msg = getLine();
               if (!readingMsg) break;
               if (msg == null) continue;

               // Unlike the connection writer, game messages carry the current match id.
               page = "https://www.cardgame-server.example/android/script/_android_briscola_write_play.php?android_id_dest=" + URLEncoder.encode(mRemoteAndroidId) + "&android_id_mitt=" + mWSC.MY_ANDROID_ID + "&id_partita=" + mWSC.idPartita + "&msg=" + URLEncoder.encode(msg);

               response = mWSC.executeHttpGet(page);
               BriscolaApplication.log(TAG, "ConnectedThread.WriteWIFI_Play() Tentavivo1 - PAGE: " + page + " - RESPONSE: " + response);
               // Up to four attempts before declaring the connection lost.
               if (!response.startsWith("OK"))
               {
                  BriscolaApplication.log(TAG, "writeWIFI_Play ERROR1");
                  response = mWSC.executeHttpGet(page);
                  BriscolaApplication.log(TAG, "ConnectedThread.WriteWIFI_Play() Tentavivo2 - PAGE: " + page + " - RESPONSE: " + response);
                  if (!response.startsWith("OK"))
                  {
                     BriscolaApplication.log(TAG, "writeWIFI_Play ERROR2");
                     response = mWSC.executeHttpGet(page);
                     BriscolaApplication.log(TAG, "ConnectedThread.WriteWIFI_Play() Tentavivo3 - PAGE: " + page + " - RESPONSE: " + response);
                     if (!response.startsWith("OK"))
                     {
                        response = mWSC.executeHttpGet(page);
                        BriscolaApplication.log(TAG, "ConnectedThread.WriteWIFI_Play() Tentavivo4 - PAGE: " + page + " - RESPONSE: " + response);
                        if (!response.startsWith("OK"))
                        {
                           BriscolaApplication.log(TAG, "writeWIFI_Play ERROR3");
                           msgConnessionePersa();
                        }
                     }
                  }
               }
            }
         }
      }
   }

   protected void setHandlerTavolo(Handler h)
   {
      BriscolaApplication.log(TAG, "setHandlerTavolo() - Giocatore:" + nome);
      // Until this is called, game messages and wait or lost notifications for the table are
      // dropped.
      handlerTavolo = h;
   }
}
