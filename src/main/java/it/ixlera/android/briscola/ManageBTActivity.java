/*
 * Lets the player find nearby Bluetooth devices and set up a two-player match, either by waiting
 * for a connection or by connecting to a listed device. The screen's state lives in mState and is
 * changed only through the synchronized setState: AcceptThread reads it on its own thread, and the
 * UI listeners, mHandler and mReceiver read it on the main thread. The listening side makes the
 * device discoverable, and AcceptThread accepts one socket and hands it to a RemotePlayer. The
 * connecting side builds a RemotePlayer from the chosen list entry and asks it to connect.
 * RemotePlayer reports back by posting MESSAGE_* codes to mHandler, which shows dialogs, resets
 * state and starts TavoloGraficoActivity once a match is accepted. Adapter, discovery and
 * visibility broadcasts reach mReceiver, which updates the list, the progress bars and the
 * Bluetooth toggle.
 */
package it.ixlera.android.briscola;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.ixlera.android.briscola.web.RemoteWebPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

/**
 * Schermata per mostrare tutti i dispositivi Bluetooth accessibili.
 * Da qui si possono:
 * - Configurare il proprio device
 * - Cercare altri dispositivi
 * - Fare richiesta di nuovo match
 */
public class ManageBTActivity extends Activity
{
	public static String TAG = "ManageBTActivity";
	
	// messaggi gestiti dall'handler
	public static final int MESSAGE_CONNECTION_FAILED = 1;
	/**
	 * Values of Message.what read by mHandler. AcceptThread posts some of them directly, and each
	 * RemotePlayer created here is given mHandler to post the rest.
	 */
	public static final int MESSAGE_CONNECTION_ESTABLISHED = 2;
	public static final int MESSAGE_CONNECTION_LOST = 3;
	public static final int MESSAGE_WRITE = 4;
	public static final int MESSAGE_DEVICE_NAME = 5;
	public static final int MESSAGE_RICHIEDI_NUOVA_PARTITA = 6;
	public static final int MESSAGE_NUOVA_PARTITA = 7;
	public static final int MESSAGE_NUOVA_PARTITA_SI = 8;
	public static final int MESSAGE_NUOVA_PARTITA_NO = 9;
	
	// stato connessione con dispositivo remoto
	public static final int STATE_NONE = 0;
	/**
	 * Connection phases kept in mState. STATE_NONE is the only phase that allows a new search or a
	 * click on the list. STATE_PLAYING keeps the connection open when onStop and interrompiThread
	 * run.
	 */
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_PLAYING = 4;
	
	/**
	 * Read by AcceptThread's loop on its own thread and by the main thread; writes go through the
	 * synchronized setState.
	 */
	private int mState;
	/**
	 * Request code matched in onActivityResult for the discoverability prompt. It shares the value
	 * 0 with DIALOG_NUOVA_PARTITA, but request codes and dialog ids are compared in separate
	 * places, so they never clash.
	 */
	private static int REQUEST_DISCOVERABLE = 0;
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static int DIALOG_NUOVA_PARTITA = 0;
	private static int DIALOG_BT_HELP = 1;
	
	/**
	 * Service UUID that the RFCOMM listener in AcceptThread registers, together with btName.
	 */
	protected static UUID uuid = UUID.fromString("79ae3b10-0011-2233-4455-ab9018475bec");
	
	/**
	 * Backing list of mDevicesListAdapter. It is cleared at the start of each search, and
	 * addToList adds each device at most once.
	 */
	private ArrayList<BluetoothDevice> devicesList;
	private ManageBTAdapter mDevicesListAdapter;
	/**
	 * Used to re-sort the adapter each time addToList inserts a device.
	 */
	private Comparator<BluetoothDevice> devicesComparator = new DeviceComparator(); 
	
	/**
	 * The one remote peer for the current connection. Set when a list item is clicked or when
	 * AcceptThread accepts a socket, and cancelled by interrompiThread unless a game is being
	 * played.
	 */
	protected RemotePlayer activeRP;
	/**
	 * Running listener thread while waiting for a peer, otherwise null. interrompiThread cancels
	 * it and clears it.
	 */
	private AcceptThread socketListener;
	
	protected BriscolaApplication app;
	private BluetoothAdapter bluetooth;
	private String toastText;
	/**
	 * Service record name advertised by the RFCOMM server socket.
	 */
	private String btName = "BriscolaS";
	/**
	 * Set when "cerca" had to switch Bluetooth on first. mReceiver starts discovery and clears the
	 * flag once the adapter reports STATE_ON or STATE_OFF.
	 */
	private boolean clickOnCerca = false;
	
	ProgressBar progressElenco;
	TextView tvElenco;
	ProgressBar progressBT;
	ImageView imgBTHelp;
	ListView listGiocatori;
	LinearLayout layoutBT;
	ProgressDialog dialogConnecting;
	Dialog dialogListening;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the layout must be set before setBTVisibile and inizializzaUI look up
		// views, app and bluetooth must be assigned before inizializzaUI reads preferences and the
		// device name, and inizializzaUI must assign listGiocatori before setupListView gives it
		// an adapter.
		super.onCreate(savedInstanceState);
		BriscolaApplication.log("+++ManageBTActivity.onCreate()");
        
        // inizializzo i layout
        setContentView(R.layout.elenco_bt);
		
		// ottieni i dati dall'applicazione attuale
        app = BriscolaApplication.getInstance();
		
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		
		// stato del bottone del bluetooth
        setBTVisibile(bluetooth.isEnabled());
        
        // stato iniziale: nessuna connessione
        setState(STATE_NONE);
		
        // inizializza i componenti grafici
        inizializzaUI();
        
        // imposta la listview con la lista di device bluetooth
        setupListView();
        
        // Inizializza i bottoni con i relativi listeners
        setupButtons();
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        BriscolaApplication.log("++ManageBTActivity.onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        BriscolaApplication.log("+ManageBTActivity.onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        BriscolaApplication.log("-ManageBTActivity.onPause()");
    }
    
    /**
     * Imposta lo stato di connessione
     * @param state
     */
    private synchronized void setState(int state)
    {
        BriscolaApplication.log("ManageBTActivity.setState() " + mState + " -> " + state);
        mState = state;
    }
    
    /**
     * Switches to listening mode. Earlier threads and dialogs are torn down first, and the state
     * is set to STATE_LISTEN before the thread starts, because AcceptThread only activates an
     * accepted socket while mState is still STATE_LISTEN.
     */
    public synchronized void avviaServerSocket()
    {
    	BriscolaApplication.log("ManageBTActivity.avviaServerSocket()");
    	
        // verranno interrotti i thread se gia' in esecuzione
        interrompiThread();
        
        setState(STATE_LISTEN);
        
        // avvia accettando connessioni remote
        socketListener = new AcceptThread();
        socketListener.start();
        
        // mostra il dialog di attesa
        dialogListening = new Dialog(ManageBTActivity.this);
        dialogListening.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogListening.setContentView(R.layout.dialog_attesa_bt);
        dialogListening.setCancelable(true);
        // Cancelling the waiting dialog (back key or tap outside) drops back to STATE_NONE and
        // closes the listening socket, which ends AcceptThread's blocking accept.
        dialogListening.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				BriscolaApplication.log("ManageBTActivity.list.onItemClick().onCancel()");
				setState(STATE_NONE);
				interrompiThread();
			}
		});
        dialogListening.show();
        
    }
    
    /**
     * Stops any connection work in progress. It cancels the RemotePlayer only outside
     * STATE_PLAYING, so a running game keeps its link. It always closes the listener and dismisses
     * both progress dialogs. Callers set mState themselves, either before or after calling this.
     */
    public synchronized void interrompiThread()
    {
    	BriscolaApplication.log("ManageBTActivity.interrompiThread()");
    
    	// blocca il thread invio/ricezione solo se non sta giocando
    	if (mState != STATE_PLAYING)
    	{
	        if (activeRP != null)
	        {
	            activeRP.cancel();
	            activeRP = null;
	        }
    	}
        
        // stoppa il connectionlistener
        if (socketListener != null)
        {
        	// stoppa il thread che attende le connessioni in ingresso
        	socketListener.cancel();
        	// Cancel closes the server socket. The pending accept in run then throws IOException,
        	// and the loop exits.
        	socketListener = null;
        }
        
        if (dialogConnecting != null)
        	dialogConnecting.dismiss();
        
        if (dialogListening != null)
        	dialogListening.dismiss();
    }


	/**
	 * Inizializza tutti i componenti grafici
	 */
	public void inizializzaUI()
	{
		// imposta il layout dello sfondo
        View sfondo = findViewById(R.id.layoutSfondoBT);
        // Fills the header with this device's Bluetooth name and the stored win count, and caches
        // the views that the receiver and listeners toggle later.
        app.setSfondoView(sfondo);
        
        // imposta il contenuto delle views
        TextView tvNomeMio		= (TextView)findViewById(R.id.tvMyDispositivo);
        TextView tvMyVittorie	= (TextView)findViewById(R.id.tvMyVittorie);
        
        tvNomeMio.setText(bluetooth.getName());
        int vittorie 	= app.prefs.getInt("PREF_VITTORIE", 	0);
        int sconfitte 	= app.prefs.getInt("PREF_SCONFITTE", 	0);
        int pareggi 	= app.prefs.getInt("PREF_PAREGGI", 	0);
        // The percentage is wins over all stored games, with the multiplication done in int and
        // the division in double. For example, 3 wins, 1 loss and 0 draws give 300/4.0 = 75%, and
        // 2 of 3 give 66.67, rounded to 67%. With no games, 0/0.0 is NaN, and Math.round turns it
        // into 0%.
        tvMyVittorie.setText(" " + 
        						vittorie + " " +  
        						"(" + (int)Math.round(vittorie*100/(((vittorie+sconfitte+pareggi)*1.0)))  + "%)");
        
        progressElenco = (ProgressBar) findViewById(R.id.progressElenco);
        // Both spinners start hidden. mReceiver shows them while discovery runs or while the
        // adapter is switching on or off.
        progressElenco.setVisibility(View.INVISIBLE);
        progressBT = (ProgressBar) findViewById(R.id.progressBT);
        progressBT.setVisibility(View.INVISIBLE);
        
        tvElenco = (TextView)findViewById(R.id.tvElenco);
        listGiocatori = (ListView)findViewById(R.id.listGiocatoriBT);

	}
 
    /**
     * Inizializza la lista che conterra' tutti i device bluetooth accessibili
     */
    private void setupListView() 
    {
        BriscolaApplication.log("ManageBTActivity.setupListView()");

        // crea un adapter per il listview
        devicesList = new ArrayList<BluetoothDevice>();
        // The adapter wraps devicesList directly, so later changes to the list appear after
        // notifyDataSetChanged.
        mDevicesListAdapter = new ManageBTAdapter(this, R.layout.elenco_bt_row,
        											R.id.tvBTDispositivo,
        											devicesList);
        listGiocatori.setAdapter(mDevicesListAdapter);
        
        listGiocatori.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            	BriscolaApplication.log("ManageBTActivity.list.onItemClick()");
        		progressElenco.setVisibility(View.INVISIBLE);
        		
            	// The check and the change to STATE_CONNECTING happen under the activity lock.
            	// Repeated clicks, or a click while listening, are ignored until the state returns
            	// to STATE_NONE.
            	synchronized (ManageBTActivity.this)
            	{
            		if (mState == STATE_NONE)
        			{
        				setState(STATE_CONNECTING);
        				
        				// Position indexes devicesList directly, which is valid because the
        				// adapter shows that same list in its sorted order.
        				BluetoothDevice device = devicesList.get(position);
        				String messaggio = app.res.getString(R.string.bt_conn_incorso1) 			+ 
	   										" " + 
	   										device.getName() + 
	   										" " +
	   										app.res.getString(R.string.bt_conn_incorso2);
        				// mostra il dialog di connessione in corso
        				dialogConnecting = ProgressDialog.show(ManageBTActivity.this,  
								"",  
								messaggio,  
								true,
								true,
								new DialogInterface.OnCancelListener() {
									
									// Cancelling the connecting dialog resets the state and,
									// through interrompiThread, cancels the RemotePlayer being
									// created here.
									@Override
									public void onCancel(DialogInterface dialog) {
										BriscolaApplication.log("ManageBTActivity.list.onItemClick().onCancel()");
										setState(STATE_NONE);
										interrompiThread();
									}
								});   
        				
        				// azzera punteggio
        				app.vittorieBTgiocatore  = 0;
        				// Connecting side: the table is created as client (isServer false) with
        				// GestoreTavoloClient. The table handler must be attached before
        				// richiediConnessione, so that whatever the peer sends after connecting
        				// already has somewhere to go.
        				app.vittorieBTavversario = 0;
	        				
        				// crea il giocatore remoto
        				activeRP = new RemotePlayer(device, mHandler);
        				
        				// crea un nuovo tavolo di gioco
						app.creaNuovoTavolo(activeRP);
        				app.isServer = false;
        				app.controllerTavoloClient = new GestoreTavoloClient();
        				app.controllerTavoloClient.avviaPartita(app.tavolo);
        				
        				// prepara il giocatore remoto con un handler per tavolo da gioco
	        			activeRP.mHandlerTavolo = app.controllerTavoloClient;
		        		activeRP.richiediConnessione();
        			}
            	}
            }
        });
    }
    
    /**
     * Aggiunge un device al listview se corrisponde ai criteri
     * @param device - elemento da aggiungere all'elenco
     */
    private void addToList(BluetoothDevice device)
    {
        // Adds a discovered device unless an equal BluetoothDevice is already listed. Discovery
        // can report the same device more than once, and the equals check keeps the list free of
        // duplicates.
        BriscolaApplication.log("ManageBTActivity.addToList() - " + device.getName());
        // controlla se l'elemento e' gia' stato aggiunto
        boolean doAdd = true;
        for (BluetoothDevice d : devicesList) 
        {
        	if (d.equals(device))
        		doAdd = false;
        }

        // aggiunge
        if (doAdd)
        {
        	devicesList.add(device);
	        // Sorting goes through the adapter, which reorders devicesList itself. The list is
	        // re-sorted on every insertion.
	        mDevicesListAdapter.sort(devicesComparator);
	        mDevicesListAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Imposta i bottoni della schermata
     */
    public void setupButtons()
    {
        BriscolaApplication.log("ManageBTActivity.setupButtons()");
        
        // ottieni i riferimenti per ogni bottone del layout 
        TextView tvStart   	= (TextView) findViewById(R.id.tvStart);
        TextView tvJoin   		= (TextView) findViewById(R.id.tvJoin);

        // Associa un listener per l'evento click sul bottone "start"
        tvStart.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	BriscolaApplication.log("ManageBTActivity.startButton.onClick()");
            	
                // Ensure this device is discoverable
            	interrompiThread();
            	// Listening starts only after the system discoverability prompt returns to
            	// onActivityResult. Any earlier listener or connection is stopped before the
            	// prompt, and the request asks for 60 seconds of visibility.
            	Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
                
                startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE);
            }
        });
        
        // Associa un listener per l'evento click sul bottone "cerca"
        tvJoin.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	BriscolaApplication.log("ManageBTActivity.joinButton.onClick()");
            	
            	// A search is skipped while listening, connecting, connected or playing, and the
            	// connection in course is kept.
            	if (mState != STATE_NONE)
            		return;
            	// The list is cleared only when no discovery is running, so a second tap during a
            	// search keeps the results already found.
            	interrompiThread();
            	
                if (!bluetooth.isDiscovering())
                {
	                devicesList.clear();
	                mDevicesListAdapter.notifyDataSetChanged();
	                
	                if (bluetooth.isEnabled())
	                {
	                	bluetooth.startDiscovery();
	                }
	                else
	                {
	                	// avvia ricerca non appena il bluetooth viene abilitato
	                	clickOnCerca = true;
	                	// Enabling is asynchronous, so discovery is deferred to mReceiver's
	                	// STATE_ON branch through clickOnCerca.
	                	bluetooth.enable();
	                }
                }
            }
        });
        
        LinearLayout layoutHelp = (LinearLayout) findViewById(R.id.layoutHelp);
        layoutHelp.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	 BriscolaApplication.log("ManageBTActivity.imgBTHelp.onClick()");
            	 showDialog(DIALOG_BT_HELP);
            }
            
        });
        
        layoutBT = (LinearLayout) findViewById(R.id.layoutBT);
        layoutBT.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
        	{
        		BriscolaApplication.log("ManageBTActivity.layoutBT.onClick()");
        		// The toggle only asks the adapter to change; the button colours are updated when
        		// ACTION_STATE_CHANGED reaches mReceiver.
        		if (bluetooth.isEnabled())
        			bluetooth.disable();
        		else
        			bluetooth.enable();
        	}
        });
        
        // One receiver handles five actions. FOUND feeds addToList, DISCOVERY_STARTED and
        // DISCOVERY_FINISHED drive the spinner and empty-list text, SCAN_MODE_CHANGED stops
        // listening when visibility ends, and STATE_CHANGED updates the toggle.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.registerReceiver(mReceiver, filter);
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	BriscolaApplication.log("ManageBTActivity.onActivityResult()");
        if (requestCode == REQUEST_DISCOVERABLE) 
        {
            // For a discoverability request, Android returns the granted duration as resultCode,
            // or RESULT_CANCELED (0) when the user refuses, so any positive value means the device
            // is visible and listening can start.
            if (resultCode > 0) 
            {
            	progressElenco.setVisibility(View.INVISIBLE);
            	avviaServerSocket();
            }
            else
            {
				// On refusal, a pending listen is abandoned and its server socket is closed.
				if (mState == STATE_LISTEN)
					setState(STATE_NONE);
				if (socketListener != null)
					socketListener.cancel();
            }
        }
    }
    
    /**
     * Imposta il pulsate bluetooth in basso a seconda dello stato
     * @param bVisibile
     */
	private void setBTVisibile(boolean bVisibile) 
	{
		// Shows the Bluetooth switch as on or off. In the on state the "si" label is white text on
		// blue. The inactive label gets the same grey for text and background, so its text blends
		// in.
		TextView tvSi = (TextView) findViewById(R.id.tvSi);
		TextView tvNo = (TextView) findViewById(R.id.tvNo);
		
		if (bVisibile)
		{
			tvSi.setBackgroundColor(Color.BLUE);
			tvSi.setTextColor(-1);
			tvNo.setBackgroundColor(0xFF555555);
			tvNo.setTextColor(0xFF555555);
		}
		else
		{
			tvSi.setBackgroundColor(0xFF555555);
			tvSi.setTextColor(0xFF555555);
			tvNo.setBackgroundColor(0xFF999999);
			tvNo.setTextColor(0xFF555555);
		}
	}
    
	/**
	 * Server side of the connection. The constructor opens an RFCOMM server socket registered
	 * under btName and uuid, and leaves it null if that fails. run then blocks in accept until
	 * mState becomes STATE_CONNECTED or accept throws. cancel, from interrompiThread or from run
	 * itself, closes the socket to end the wait. At most one accepted socket is activated, and any
	 * socket accepted outside STATE_LISTEN is closed.
	 */
	private class AcceptThread extends Thread 
	{
	    private final BluetoothServerSocket mmServerSocket;
	 
	    public AcceptThread() 
	    {
	    	// Use a temporary object that is later assigned to mmServerSocket,
	    	// because mmServerSocket is final
	    	
	    	BriscolaApplication.log("ManageBTActivity.AcceptThread.constructor()");
	    	// listenUsingRfcommWithServiceRecord can throw, so the result is kept in a local first
	    	// and the final field is assigned exactly once.
	    	BluetoothServerSocket tmp = null;
	    	try 
	    	{
	    		// uuid identifica il servizio dell'app
	    		tmp = bluetooth.listenUsingRfcommWithServiceRecord(btName, uuid);
	    	} 
	    	catch (IOException e) 
	    	{ BriscolaApplication.log("ManageBTActivity.AcceptThread.constructor() - IOException"); }
	    	
	    	mmServerSocket = tmp;
	    }
	 
	    public void run() 
	    {
	    	BriscolaApplication.log("ManageBTActivity.AcceptThread.run()");
	    	BluetoothSocket socket = null;
	    	
	    	// The server socket could not be opened: nothing to wait for
	    	if (mmServerSocket == null)
	    	{
	    		// With no server socket, the failure is reported to mHandler, which resets the
	    		// state, dismisses the waiting dialog and shows the failure toast.
	    		mHandler.sendEmptyMessage(MESSAGE_CONNECTION_FAILED);
	    		return;
	    	}
	    	
	    	// Keep listening until exception occurs or a socket is returned
	    	while (mState != STATE_CONNECTED) 
	    	{
	    		try 
	    		{
	    			BriscolaApplication.log("ManageBTActivity.AcceptThread.run() - mmServerSocket.accept()");
	    			socket = mmServerSocket.accept();
	    		} 
	    		catch (IOException e) 
	    		{ BriscolaApplication.log("ManageBTActivity.AcceptThread.run() - IOException"); 	break;    }
	         

	    		// If a connection was accepted
	    		if (socket != null) 
	    		{
	    			BriscolaApplication.log("ManageBTActivity.AcceptThread.run() - Connessione accettata");
	    		
	            	BluetoothDevice device = socket.getRemoteDevice();
	            	
	    			// crea il giocatore remoto
	            	activeRP = new RemotePlayer(device, mHandler);
	    			
	    			// attiva la connessione solo se in attesa
	    			if (mState == STATE_LISTEN)
	    			{
	    				BriscolaApplication.log("ManageBTActivity.AcceptThread.run() - Attiva la connessione");

	    				// The state is set to STATE_CONNECTED from this thread before the message
	    				// is posted, so the loop stops after this pass. mHandler dismisses the
	    				// waiting dialog on the main thread.
	    				setState(STATE_CONNECTED);
	    				mHandler.sendEmptyMessage(MESSAGE_CONNECTION_ESTABLISHED);
	    				activeRP.attivaConnessione(socket);
	    				// Closing the server socket at this point stops further peers from
	    				// connecting while this socket stays open inside the RemotePlayer.
	    				cancel();
	    			}
	    			else
	    			{
	    				// Reached when listening was cancelled or already satisfied while accept
	    				// was returning. The extra socket is closed.
	    				try 
	    				{
	    					// altrimenti nuova connessione indesiderata
	    					socket.close();
	    				} 
	    				catch (IOException e) 
	    				{ BriscolaApplication.log("ManageBTActivity.AcceptThread.run() - IOException2"); }
	    			}
	    		}
	    	}
	    	BriscolaApplication.log("<<ManageBTActivity.AcceptThread.run()");
	    }
	 
	    /** Will cancel the listening socket, and cause the thread to finish */
	    public void cancel() 
	    {
	    	BriscolaApplication.log("ManageBTActivity.AcceptThread.cancel()");
	    	try 
	    	{
	    		if (mmServerSocket != null)
	    			mmServerSocket.close();
	    	} 
	    	catch (IOException e) 
	    	{ BriscolaApplication.log("ManageBTActivity.AcceptThread.cancel() - IOException"); }
	    }
	}
	
    /**
     * Builds the two managed dialogs once per id. Text that changes between showings is filled in
     * by onPrepareDialog.
     */
    @Override
    public Dialog onCreateDialog(int dialog)
    {
    	// dialog scelta partita
    	if (dialog == DIALOG_NUOVA_PARTITA)
    	{
	    	// recupera l'oggetto che rappresentera' il layout del dialog
			LayoutInflater li = LayoutInflater.from(this);
			View dialogView = li.inflate(R.layout.dialog_nuovapartita_bt, null);
	
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        // imposta il titolo
			alertDialogBuilder.setTitle(R.string.bt_vuoi_giocare);
			alertDialogBuilder.setIcon(R.drawable.icon_app);
	        
	        // imposta il view personalizzato
	        alertDialogBuilder.setView(dialogView);
	        
	        // impedisce il proseguimento se non scegli per forza
	        alertDialogBuilder.setCancelable(false);
	        alertDialogBuilder.setPositiveButton(R.string.si, 
	        										new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog,int id) 
	            {
	            	BriscolaApplication.log("ManageBTActivity.onCreateDialog() - Yes");
	            	if (activeRP != null)
	            	{
	            		// invia all'avversario l'accettazione con il nome del giocatore
	            		String nomeG1 = app.prefs.getString("PREF_NOME_G1", app.res.getString(R.string.pref_nome_g1));
	            		activeRP.send(RemoteWebPlayer.MSG_NUOVA_PARTITA_SI, nomeG1);
	            		// STATE_PLAYING keeps onStop and interrompiThread from tearing down
	            		// activeRP while the table activity covers this screen.
	            		setState(STATE_PLAYING);
	            		
	            		// azzera punteggio
	    				app.vittorieBTgiocatore  = 0;
	    				app.vittorieBTavversario = 0;
	    				
	    				app.creaNuovoTavolo(activeRP);
	    				// Accepting side: the table is created as server with GestoreTavolo, and
	    				// the RemotePlayer's incoming moves are routed to that controller's
	    				// handler.
	    				app.isServer = true;
		    			app.controllerTavolo = new GestoreTavolo();
	    				activeRP.mHandlerTavolo = app.controllerTavolo.mHandler;
	    				
	    				// avvia l'activity del tavolo da gioco
	    				Intent tavolo = new Intent(ManageBTActivity.this, TavoloGraficoActivity.class);
		            	startActivity(tavolo);
	            	}
	            	dialog.dismiss();
	            }
	        });
	        alertDialogBuilder.setNegativeButton(R.string.no, 
			                				new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog,int id) 
	            {
	            	BriscolaApplication.log("ManageBTActivity.onCreateDialog() - No");
	            	if (activeRP != null)
	            	{
	            		// Refusal sends an empty payload and returns to STATE_NONE. The link
	            		// itself stays open until something calls interrompiThread.
	            		activeRP.send(RemoteWebPlayer.MSG_NUOVA_PARTITA_NO, "");
	            		setState(STATE_NONE);
	            	}
	            	dialog.dismiss();
	            }
	        });
	        
	        return alertDialogBuilder.create();
    	}
    	else if (dialog == DIALOG_BT_HELP)
    	{
    		// recupera l'oggetto che rappresentera' il layout del dialog
			LayoutInflater li = LayoutInflater.from(this);
			View dialogView = li.inflate(R.layout.dialog_help_bt, null);
	
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        // imposta il titolo
			alertDialogBuilder.setTitle(R.string.istruzioni);
	        
	        // imposta il view personalizzato
	        alertDialogBuilder.setView(dialogView);
	        
	        // impedisce il proseguimento se non scegli per forza
	        alertDialogBuilder.setIcon(android.R.drawable.ic_menu_help);
	        // Like the match dialog, the help dialog closes only through its Ok button.
	        alertDialogBuilder.setCancelable(false);
	        alertDialogBuilder.setPositiveButton("Ok", 
	        										new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog,int id) 
	            {
	            	dialog.dismiss();
	            }
	        });
	        
	        return alertDialogBuilder.create();
    	}
        
        return null;
    }
    
    @Override
    public void onPrepareDialog(int dialog, Dialog dialogView)
    {
    	// Runs before every showing of the match dialog, because onCreateDialog builds it only
    	// once. It puts the requesting peer's device name and player name into the custom view,
    	// and uses "-" when no RemotePlayer exists.
    	if (dialog == DIALOG_NUOVA_PARTITA)
    	{
    		String devName = "-";
    		String nome    = "-";

    		if (activeRP != null)
    		{
    			devName = activeRP.getDeviceName();
    			nome = activeRP.nome;
    		}
    		
	        TextView tvAvvDispositivo = (TextView)((AlertDialog)dialogView).findViewById(R.id.tvAvvDispositivo);
	        TextView tvAvvNome = (TextView)((AlertDialog)dialogView).findViewById(R.id.tvAvvNome);
	        tvAvvDispositivo.setText(devName);
	        tvAvvNome.setText(nome);
    	}
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        BriscolaApplication.log("--ManageBTActivity.onStop()");
        
        // Starting TavoloGraficoActivity stops this activity, so connections are kept during a
        // game and released otherwise.
        if (mState != STATE_PLAYING)
        {
	        interrompiThread();
	        setState(STATE_NONE);
        }
    }
    

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        BriscolaApplication.log("---ManageBTActivity.onDestroy()");
        
        // Unlike onStop, destruction tears everything down even during a game, then stops any
        // discovery and unregisters the receiver registered in setupButtons.
        interrompiThread();
        setState(STATE_NONE);
        
        // Make sure we're not doing discovery anymore
        if (bluetooth != null)
        	bluetooth.cancelDiscovery();

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }
    

	/**
     * Handler usato per comunicare tra il connectionlistener (server)
     * le socket con gli avversari collegati
     */
    private final Handler mHandler = new Handler() 
    {
        // Created on the main thread with the activity, so messages posted from AcceptThread or a
        // RemotePlayer are handled here, on the UI thread, where dialogs and toasts can be shown.
        @Override
        public void handleMessage(Message msg) 
        {
        	BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.handleMessage()");
            switch (msg.what) 
            {
                case MESSAGE_WRITE:
                	BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.handleMessage() - MESSAGE_WRITE");
                    break;
                    
                // connessione fallita
                case MESSAGE_CONNECTION_FAILED:
                	BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.handleMessage() - MESSAGE_CONNECTION_FAILED");
                	
                    // mostra un messaggio
                    setState(STATE_NONE);
                    interrompiThread();
                    toastText = app.res.getString(R.string.bt_conn_fallita);
                    Toast.makeText(getApplicationContext(), 
                    			   toastText, 
                    			   Toast.LENGTH_SHORT).show();
                    break;
                    
                // connessione stabilita
                case MESSAGE_CONNECTION_ESTABLISHED:
                	BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.handleMessage() - MESSAGE_CONNECTION_ESTABLISHED");
                	
            		// Both sides arrive here. Setting the state again covers the connecting side,
            		// which was still STATE_CONNECTING. Closing whichever progress dialog is up
            		// leaves the screen ready for the match request.
            		setState(STATE_CONNECTED);
            		if (dialogListening != null)
            			dialogListening.dismiss();
            		if (dialogConnecting != null)
            			dialogConnecting.dismiss();
                	break;
                	
                // connessione persa
                case MESSAGE_CONNECTION_LOST:
                	BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.handleMessage() - MESSAGE_CONNECTION_LOST");	                	
                    // mostra un messaggio
                    setState(STATE_NONE);
                    interrompiThread();
                    toastText = app.res.getString(R.string.bt_conn_persa);
                    Toast.makeText(getApplicationContext(), 
			        			   toastText, 
			        			   Toast.LENGTH_LONG).show();
                	break;
                    
                // nome del dispositivo Android connesso
                case MESSAGE_DEVICE_NAME:
                	BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.handleMessage() - MESSAGE_DEVICE_NAME");
                    break;
                    
                case MESSAGE_RICHIEDI_NUOVA_PARTITA:
                	BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.handleMessage() - MESSAGE_RICHIEDI_NUOVA_PARTITA");
                	
                	// Shown while this device waits for the peer to accept the match. The cancel
                	// listener does nothing, so dismissing the dialog leaves the state and
                	// connection unchanged.
                	toastText = activeRP.getDeviceName() + " " +  
                	       	   	app.res.getString(R.string.bt_conn_incorso3);
                	
                	// mostra il dialog "connessione in corso"
    				dialogConnecting = ProgressDialog.show(ManageBTActivity.this,  
    								"",  
    								toastText,  
    								true,
    								true,
    								new DialogInterface.OnCancelListener() {
    									
    									@Override
    									public void onCancel(DialogInterface dialog) {
    									}
    								});   
                	
                	break;
                	
                case MESSAGE_NUOVA_PARTITA:
                	BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.handleMessage() - MESSAGE_NUOVA_PARTITA");
                	// mostra il dialogo per accettare o rifiutare un nuovo match dall'avversario remoto
                	showDialog(DIALOG_NUOVA_PARTITA);
                	break;
                	
                	
                case MESSAGE_NUOVA_PARTITA_SI:
                	BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.handleMessage() - MESSAGE_NUOVA_PARTITA_SI");
                	
                	// avvia l'activity del tavolo da gioco come client
            		setState(STATE_PLAYING);
            		if (dialogConnecting != null)
            			dialogConnecting.dismiss();
            		
            		Intent tavolo = new Intent(ManageBTActivity.this, TavoloGraficoActivity.class);
	            	startActivity(tavolo);
                	break;
                	
                case MESSAGE_NUOVA_PARTITA_NO:
                	BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.handleMessage() - MESSAGE_NUOVA_PARTITA_NO");
                	
                    // mostra un messaggio
                	toastText = activeRP.getDeviceName()  + " " +  
                				app.res.getString(R.string.bt_no_partita);
                    Toast.makeText(getApplicationContext(), 
                    			   toastText, 
                    			   Toast.LENGTH_LONG).show();
                    
                    // Peer refused: the state goes back to STATE_NONE and the connection is
                    // closed.
                    setState(STATE_NONE);
                    interrompiThread();
                	
                    break;
                	
            }
        }
    };
    
        
    /**
     * Receiver for the BT status and found!
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
    {
    	
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.onReceive()");
            // Each action is checked with a separate if, so exactly one block runs for a given
            // broadcast.
            String action = intent.getAction();
            
            // cambio di stato dell'adattatore bluetooth
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
            	BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.onReceive() - BluetoothAdapter.ACTION_SCAN_MODE_CHANGED");
                // A missing extra is read as STATE_OFF, which follows the settled-state branch.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                
                switch (state)
                {
                	case BluetoothAdapter.STATE_TURNING_ON:
                	case BluetoothAdapter.STATE_TURNING_OFF:
                		// Spinner during transitions. Once the adapter settles, the toggle is
                		// redrawn from the adapter's actual state.
                		progressBT.setVisibility(View.VISIBLE);
                		break;
                        
                	case BluetoothAdapter.STATE_ON:
                	case BluetoothAdapter.STATE_OFF:
	                	progressBT.setVisibility(View.INVISIBLE);
	                	
	                	// stato del bottone del bluetooth
	                    setBTVisibile(bluetooth.isEnabled());
	                    
	                    // avvia la ricerca dispositivi se richiesta dal bottone "cerca"
	                    if (clickOnCerca && !bluetooth.isDiscovering())
                        {
                        	// The deferred search from "cerca" runs once the adapter has settled.
                        	// If it settled off (for example the user refused to enable it),
                        	// startDiscovery does not start a search and the flag is still
                        	// cleared.
                        	bluetooth.startDiscovery();
                        	clickOnCerca = false;
                        }
	                    
	                	break;
	                	
	                default:
	                	break;
                }
            }
        	
            // dispositivo trovato
        	if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.onReceive() - BluetoothDevice.ACTION_FOUND");
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                addToList(device);
            }
            
            // evento ricerca dispositivi iniziata
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) 
            {
            	 BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.onReceive() - BluetoothAdapter.ACTION_DISCOVERY_STARTED");
            	 // Show that the scan started
            	 progressElenco.setVisibility(View.VISIBLE);
            	 listGiocatori.setVisibility(View.VISIBLE);
            	 tvElenco.setVisibility(View.INVISIBLE);
            }
             
            // evento ricerca dispositivi terminata
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
            {
            	BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.onReceive() - BluetoothAdapter.ACTION_DISCOVERY_FINISHED");
            	
            	// Show that the scan finished
            	progressElenco.setVisibility(View.INVISIBLE);
            	
            	// An empty search swaps the list for the tvElenco text, which the next
            	// DISCOVERY_STARTED hides again.
            	if (devicesList.isEmpty())
            	{
	            	tvElenco.setVisibility(View.VISIBLE);
	            	listGiocatori.setVisibility(View.INVISIBLE);
            	}
            }
            
            // evento cambiamento di "discoverability"
            if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) 
            {
            	BriscolaApplication.log("ManageBTActivity.BroadcastReceiver.onReceive() - BluetoothAdapter.ACTION_SCAN_MODE_CHANGED");
				// A missing extra is read as SCAN_MODE_NONE, so it is treated as visibility having
				// ended.
				int scanmode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE);
            	
				// il dispositivo non e' piu' visibile: interrompe l'attesa
				if (scanmode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
				{
					// Listening depends on being discoverable. When the timeout granted in
					// onActivityResult ends, a pending listen is cancelled and the waiting dialog
					// is closed.
					if (mState == STATE_LISTEN)
					{
						setState(STATE_NONE);
						// A peer already accepted (STATE_CONNECTED) keeps its connection.
						interrompiThread();
					}
					
					if (dialogListening != null)
						dialogListening.dismiss();
				}
            }
        }
    };
    
}
