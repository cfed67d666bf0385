/*
 * Handles the game's traffic with a remote score and matchmaking server over HTTP, identifying the
 * device by an id worked out once in the constructor. Requests go through a single shared
 * thread-safe client: public senders build form fields or query strings and start small worker
 * threads, which call executeHttpPost or executeHttpGet with a 7-second timeout and get back the
 * body, or an empty string on failure. Connection flags are filled in on a background thread
 * started by the constructor, so they read false until it finishes. The match id in idPartita is
 * set by the match-start worker, reset to 0 by the end, interrupt and logout workers, and read
 * when end and interrupt fields are built.
 */
package it.ixlera.android.briscola.web;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import it.ixlera.android.briscola.BriscolaApplication;
import it.ixlera.android.briscola.GestoreTavolo;
import it.ixlera.android.briscola.Giocatore;
import it.ixlera.android.briscola.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebServerConnection {
	public static String TAG = "WebServerConnection";
	/**
	 * Cached connectivity flags, written only by the constructor's background thread; anything
	 * that reads them before it finishes sees false. The check methods below query the live state
	 * instead.
	 */
	public boolean mIsConnected=false;
	public boolean mIs3G=false;
	public boolean mIsWIFI=false;
	/**
	 * Values sent in the "stato" field of a match against the device: finished normally or
	 * abandoned.
	 */
	public static final int STATO_COMPLETATO=0;
	public static final int STATO_INTERROTTA=1;
	/**
	 * Codes sent in the "avversario" field, matched from the opponent preference strings "Facile",
	 * "Medio" and "Difficile".
	 */
	public static final int AVVERSARIO_FACILE=0;
	public static final int AVVERSARIO_MEDIO=1;
	public static final int AVVERSARIO_DIFFICILE=2;

	private ConnectivityManager mConnMgr;
    private BriscolaApplication app;
    
	/**
	 * Server-side id of the current online match, with 0 meaning none. Worker threads write it
	 * with no synchronization, so its value depends on which worker ran last.
	 */
	public int idPartita;

	/**
	 * Each script name below is joined to this base to make a full request address.
	 */
	public final String HTTP_BASE_URL = "https://www.briscola-server.example/android/script/";
	public final String CLASSIFICA = "_android_briscola_classifica.php";
	public final String GET_STAT_CORRENTI_PHP ="_android_briscola_get_stat_correnti.php";
	public final String GET_STAT_TOTALI_PHP = "_android_briscola_get_stat_totali.php";
	public final String GET_STAT_MIE_PHP = "_android_briscola_get_stat_mie.php";
	public final String LOGIN_PHP = "_android_briscola_login.php";
	public final String LOGOUT_PHP = "_android_briscola_logout.php";
	public final String GET_MYDATA_PHP = "_android_briscola_get_mydata.php";
	public final String GET_DATA_AMICO_PHP = "_android_briscola_get_data_amico.php";
	public final String GET_LISTA_AVVERSARI_PHP = "_android_briscola_get_lista_avversari.php";
	public final String INIZIO_PARTITA_PHP = "_android_briscola_inizio.php";
	public final String FINE_PARTITA_PHP = "_android_briscola_fine.php";
	public final String INTERROTTA_PARTITA_PHP = "_android_briscola_interrotta.php";
	public final String CHECK_PARTITE_PHP = "_android_briscola_check_partite.php";
	public final String GET_IP_PHP = "_android_briscola_get_ip.php";
	public final String GET_MY_IP_PHP = "_android_get_ip.php";
	public final String READ_CONN_Q_PHP = "_android_briscola_read_conn_q.php";
	public final String READ_CONN_A_PHP = "_android_briscola_read_conn_a.php";
	public final String WRITE_CONN_PHP = "_android_briscola_write_conn.php";
	public final String REMOVE_CONN_PHP = "_android_briscola_remove_conn.php";
	public final String CANCELLATA_PARTITA_PHP = "_android_briscola_cancellata.php";
	public final String READ_PLAY_AVVIA_PHP = "_android_briscola_read_play_avvia.php";
	public final String READ_PLAY_PHP_XXX = "_android_briscola_read_play.php";
	public final String READ_PLAY_MULTIPLE_PHP = "_android_briscola_read_play_multiple.php";
	public final String WRITE_PLAY_PHP = "_android_briscola_write_play.php";
	public final String GET_MSG = "_android_briscola_get_msg.php";
	public final String SEND_MSG_AMICO_PHP = "_android_briscola_send_msg_amico.php";
	public final String GET_GLOBAL_PARAM_PHP = "_android_briscola_get_global_param.php";
	public final String GET_ADS_CONFIG_PHP = "_android_briscola_get_ads_config.php";
	public final String VS_ANDROID_GET_STAT_TOTALI_PHP = "_vs_android_get_stat_totali.php";
	public final String VS_ANDROID_FINE_PARTITA_PHP = "_vs_android_fine.php";
	public final String VS_ANDROID_CLASSIFICA = "_vs_android_classifica.php";
	public final String POST_AVATAR = "_android_briscola_post_avatar.php";
	public final String GET_AVATAR = "_android_briscola_get_avatar.php";

	/**
	 * One client shared by every request and worker thread; closeConnection shuts down its
	 * connection manager, after which requests fail and return an empty string.
	 */
	private DefaultHttpClient httpClient;

	public WebServerConnection(Context context) {
		BriscolaApplication.log(TAG, "constructor()");
        // The client is created before any worker can be started, because every send path uses it.
        httpClient = getThreadSafeClient();
        app=BriscolaApplication.getInstance();
		
        mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        //Aggiorno in background i flag sulle connessioni disponibili
        Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				mIsConnected = isNetworkAvailable();
				mIs3G = is3GAvailable();
				mIsWIFI = isWifiAvailable();
				
					// Simulo una rete wifi
					int vRandom = (int) (Math.random()*100);
					BriscolaApplication.log(TAG, "Connectivity num=" + vRandom+ " CONVERT_WIFI=" + ManageWebActivity.CONVERT_WIFI);
					if (mIs3G && vRandom<ManageWebActivity.CONVERT_WIFI) {
						mIs3G=false;
						mIsWIFI=true;
					}
				BriscolaApplication.log(TAG, "Connectivity 3G="+mIs3G+" WIFI="+mIsWIFI);
			}
		});
        thread.start();

		// A null, empty or this specific id value is treated as unusable, and the app's own
		// generated id is used instead.
		String idRaw = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		if ( idRaw==null || idRaw.length()==0 || idRaw.equals("9774d56d682e549c")) {
			idRaw=BriscolaApplication.id(context);
		}
		MY_ANDROID_ID = idRaw;
		
		// The device id is built once in both GET and POST form, so the workers can reuse it
		// without rebuilding it per request.
		paramGet_MY_ANDROID_ID = "android_id=" + MY_ANDROID_ID;
		paramPost_MY_ANDROID_ID = new ArrayList<NameValuePair>(1);
		paramPost_MY_ANDROID_ID.add(new BasicNameValuePair("android_id", MY_ANDROID_ID));
		
		// Player name comes from preferences, falling back to the default name resource when it
		// has never been set.
		MY_NAME = app.prefs.getString("PREF_NOME_G1", app.res.getString(R.string.pref_nome_g1));
		String btNAME = null;
	        // The adapter name is read only when the device has Bluetooth and BLUETOOTH_CONNECT is
	        // granted; otherwise the name is sent as "-".
	        if (BluetoothAdapter.getDefaultAdapter() != null &&
					ActivityCompat.checkSelfPermission(BriscolaApplication.getInstance().context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
				btNAME = BluetoothAdapter.getDefaultAdapter().getName();
			}
		// The address is always sent as "-"; only the name may carry a real value.
		MY_BT_ADDRESS="-";
		if (btNAME==null) {
			MY_BT_NAME="-";
		} else {
			MY_BT_NAME=btNAME;
		}
        
		TelephonyManager tMgr =(TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		// A network country code that is missing or not two characters long (an empty string with
		// no network, for example) is swapped for the locale's country, then lowercased, so "IT"
		// becomes "it".
		String tmpCountryCode = tMgr.getNetworkCountryIso();
		if (tmpCountryCode == null || tmpCountryCode.length() != 2) {
			tmpCountryCode = app.getResources().getConfiguration().locale.getCountry();
		}
		MY_COUNTRY_CODE = tmpCountryCode.toLowerCase();
		
		BriscolaApplication.log(TAG, "WSC.ANDROID_ID      = " + MY_ANDROID_ID);
		BriscolaApplication.log(TAG, "WSC.MY_NAME         = " + MY_NAME);
		BriscolaApplication.log(TAG, "WSC.MY_BT_ADDRESS   = " + MY_BT_ADDRESS);
		BriscolaApplication.log(TAG, "WSC.MY_BT_NAME      = " + MY_BT_NAME);
		BriscolaApplication.log(TAG, "WSC.MY_COUNTRY_CODE = " + MY_COUNTRY_CODE);
		
	}
	
	/**
	 * These finals are assigned in the constructor above, so they are fixed for the object's
	 * lifetime.
	 */
	public final String MY_ANDROID_ID;
	public final String paramGet_MY_ANDROID_ID;
	public final List<NameValuePair> paramPost_MY_ANDROID_ID;
	/**
	 * Builds a fresh one-field form for any device id, unlike the prebuilt list that always
	 * carries this device's id.
	 */
	public ArrayList<NameValuePair> paramPostAndroidId(String androidId) {
		ArrayList<NameValuePair> nameValuesID = new ArrayList<NameValuePair>(1);
		nameValuesID.add(new BasicNameValuePair("android_id", androidId));
		return nameValuesID;
	}
	public String paramGetAndroidId(String androidId) {
		return "android_id=" + androidId;
	}
	public final String MY_NAME;
	public final String MY_BT_ADDRESS;
	public final String MY_BT_NAME;
	public final String MY_COUNTRY_CODE;

	/**
	 * Reports true only when some network is active and connected; with no active network the info
	 * is null and the result is false.
	 */
	private boolean isNetworkAvailable() {
		NetworkInfo netInfo = mConnMgr.getActiveNetworkInfo();  
		return netInfo != null ? netInfo.isConnected() : false;
	}
	/**
	 * Queries live state on every call, unlike the cached mIsConnected flag.
	 */
	public boolean checkNetwork() {
		return isNetworkAvailable();
	}

	private boolean isWifiAvailable() {
		NetworkInfo netInfo = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return netInfo != null ? netInfo.isConnected() : false;
	}
	public boolean checkWifi() {
		return isWifiAvailable();
	}
	
	private boolean is3GAvailable() {
		// Capture the connectivity manager state.
		NetworkInfo netInfo = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return netInfo !=null ? netInfo.isConnected() : false;
	}
	public boolean check3G() {
		return is3GAvailable();
	}
	
	/**
	 * Builds a ranking URL with the values put in unencoded; for example, limits 0 and 50 give
	 * "...?android_id=<id>&limit1=0&limit2=50".
	 */
	public String getUrlClassifica(int vLimit1, int vLimit2) {
		String _ranking_url = HTTP_BASE_URL + CLASSIFICA;
		String paramentri = "android_id=" + MY_ANDROID_ID + "&limit1="+ vLimit1 + "&limit2="+ vLimit2;
		_ranking_url += "?" + paramentri;
		return _ranking_url;
	}
	/**
	 * Fields for the login form. Deck and connection type are read at call time, while identity
	 * fields come from the constructor.
	 */
	public List<NameValuePair> getLoginParams() {
        String MAZZO = app.prefs.getString("PREF_MAZZO", "bg");
        
		String appName="";
		String versionName="";
		String versionCode="";
		// If the package lookup fails, appName is reset to "" even when it was already read, and
		// versionCode stays "".
		try {
			appName = app.res.getString(R.string.sponsor_appname1);
			versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode+"";
		} catch (PackageManager.NameNotFoundException e) {
			appName="";
			versionName="";
		}

		// WIFI is checked after 3G, so it wins when both flags are set; when neither is set, or
		// the background check has not run yet, "-1" is sent.
		String connectionType="-1";
		if (mIs3G) connectionType="0";
		if (mIsWIFI) connectionType="1";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
		nameValuePairs.add(new BasicNameValuePair("bt_address", MY_BT_ADDRESS));
		nameValuePairs.add(new BasicNameValuePair("bt_name", MY_BT_NAME));
		nameValuePairs.add(new BasicNameValuePair("android_id", MY_ANDROID_ID));
		nameValuePairs.add(new BasicNameValuePair("imei", ""));
		nameValuePairs.add(new BasicNameValuePair("country_code", MY_COUNTRY_CODE));
		nameValuePairs.add(new BasicNameValuePair("nome_giocatore", MY_NAME));
		nameValuePairs.add(new BasicNameValuePair("mazzo", MAZZO));
		nameValuePairs.add(new BasicNameValuePair("app_name", appName));
		nameValuePairs.add(new BasicNameValuePair("app_version_name", versionName));
		nameValuePairs.add(new BasicNameValuePair("app_version_code", versionCode));
		// The port is always sent as "2303", whatever the real network setup.
		nameValuePairs.add(new BasicNameValuePair("porta", "2303"));
		nameValuePairs.add(new BasicNameValuePair("connection_type", connectionType));
		return nameValuePairs;
	}

	/**
	 * The DefaultHttpClient is thread-safe.  It is recommended that the same client
	 * be re-used for all requests.  Creating a new instance of DefaultHttpClient for
	 * every request is a bit like having a new browser start for each request.
	 * 
	 * @return  HttpClient
	 */
	public DefaultHttpClient getThreadSafeClient() {

		// The first client exists only to lend its default parameters and scheme registry to a
		// second client that uses a thread-safe connection manager, so the concurrent worker
		// threads can share one pool.
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
	
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
	
		return client;
	}

	/**
	 * Safe to call when no client exists; later requests on a shut-down manager end up in the
	 * catch blocks and return "".
	 */
	public void closeConnection() {
		if (httpClient!=null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Timeout in milliseconds, used both for connecting and for waiting on socket reads.
	 */
	public String executeHttpGet(String vUrl){
		return executeHttpGetWithTimeout(7000, vUrl);
	}

	private String executeHttpGetWithTimeout(int vTimeout, String vUrl){
		String result = "";
		BriscolaApplication.log(TAG, "executeHttpGetWithTimeout() - " + vUrl);
		try {
			
			// A new parameter set replaces the shared client's parameters on each call, so
			// concurrent calls overwrite one another; every caller here passes 7000, so the values
			// agree.
			BasicHttpParams mHttpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(mHttpParams, vTimeout);
			HttpConnectionParams.setSoTimeout(mHttpParams, vTimeout);
			httpClient.setParams(mHttpParams);
			// prepare a request object
			HttpGet httpGet = new HttpGet(vUrl);

			// execute the request
			HttpResponse response = httpClient.execute(httpGet);

			// get the response from the server
			HttpEntity entity = response.getEntity();

			// read contents of the server response
			String content = EntityUtils.toString(entity);
			// Releases the connection back to the pool once the body has been read into a string.
			entity.consumeContent();
			result = content;
		} catch (ClientProtocolException e) {
			BriscolaApplication.log(TAG, "executeHttpGetWithTimeout() - ClientProtocolException - " + e);
		} catch (IOException e) {
			BriscolaApplication.log(TAG, "executeHttpGetWithTimeout() - IOException - " + e);
		} catch (Exception e) {
			BriscolaApplication.log(TAG, "executeHttpGetWithTimeout() - Exception - " + e);
		}
		// Any failure returns "", so callers cannot tell an empty reply from a failed one; callers
		// that parse numbers or prefixes treat "" as a negative result.
		return result;
	}

	/**
	 * Buffers the whole reply in memory as UTF-8 bytes; a failed request gives an empty stream,
	 * not null.
	 */
	public InputStream getInputStreamHttpGet(String vUrl) {
		BriscolaApplication.log(TAG, "getInputStreamHttpGet()");
		String vXML = executeHttpGet(vUrl);
		InputStream in=null;
		try {
			in = new ByteArrayInputStream(vXML.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			BriscolaApplication.log(TAG, "getInputStreamHttpGet() - UnsupportedEncodingException - " + e1);
		}
		return in;
	}
	
	public String executeHttpPost(String vUrl, List<NameValuePair> vPair){
		return executeHttpPostWithTimeout(7000, vUrl, vPair);
	}

	/**
	 * Same flow as the GET variant, but sends vPair as a URL-encoded form body.
	 */
	private String executeHttpPostWithTimeout(int vTimeout, String vUrl, List<NameValuePair> vPair){
		String result = "";
		BriscolaApplication.log(TAG, "executeHttpPostWithTimeout() - " + vUrl);
		try {
			
			BasicHttpParams mHttpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(mHttpParams, vTimeout);
			HttpConnectionParams.setSoTimeout(mHttpParams, vTimeout);
			httpClient.setParams(mHttpParams);

			HttpPost httpPost = new HttpPost(vUrl);
			httpPost.setEntity(new UrlEncodedFormEntity(vPair));
			
			// get the response from the server
			HttpEntity entity = httpClient.execute(httpPost).getEntity();

			// read contents of the server response
			String content = EntityUtils.toString(entity);
			entity.consumeContent();
			result = content;
		} catch (ClientProtocolException e) {
			BriscolaApplication.log(TAG, "executeHttpPostWithTimeout() - ClientProtocolException - " + e);
		} catch (IOException e) {
			BriscolaApplication.log(TAG, "executeHttpPostWithTimeout() - IOException - " + e);
		} catch (Exception e) {
			BriscolaApplication.log(TAG, "executeHttpGet() - Exception - " + e);
		}
		return result;
	}

	/**
	 * Returns null when parsing fails, for example on the empty string a failed request returns,
	 * so callers must check for null.
	 */
	public Document XMLfromString(String xml){
		BriscolaApplication.log(TAG, "XMLfromString() - " + xml);
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is); 
		} catch (ParserConfigurationException e) {
			BriscolaApplication.log(TAG, "XMLfromString() - ParserConfigurationException - " + e);
		} catch (SAXException e) {
			BriscolaApplication.log(TAG, "XMLfromString() - SAXException - " + e);
		} catch (IOException e) {
			BriscolaApplication.log(TAG, "XMLfromString() - IOException - " + e);
		} catch (Exception e) {
			BriscolaApplication.log(TAG, "executeHttpGet() - Exception - " + e);
		}
        return doc;
	}

	/**
	 * The player must be a RemoteWebPlayer; any other type fails the cast, which is caught and
	 * logged, and no request is sent.
	 */
	public void sendInizioPartita(GestoreTavolo gestoreTavolo, Giocatore vGiocatore) {
		BriscolaApplication.log(TAG, "sendInizioPartita()");
		String androidIdRemote;
		String ipClient;
		try {
			RemoteWebPlayer player = (RemoteWebPlayer) vGiocatore;
			androidIdRemote = player.mRemoteAndroidId;
			ipClient = player.mRemoteIpAddress;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("android_id_server", MY_ANDROID_ID));
			nameValuePairs.add(new BasicNameValuePair("android_id_client", androidIdRemote));
			nameValuePairs.add(new BasicNameValuePair("ip_client", ipClient));

			BriscolaApplication.log(TAG, "sendInizioPartita() - android_id_server=" + MY_ANDROID_ID);
			BriscolaApplication.log(TAG, "sendInizioPartita() - android_id_client=" + androidIdRemote);
			BriscolaApplication.log(TAG, "sendInizioPartita() - ip_client=" + ipClient);

			(new SendInizioPartitaThread(gestoreTavolo, nameValuePairs, androidIdRemote)).start();
		} catch (Exception e) {
			BriscolaApplication.log(TAG, "sendInizioPartita() - Exception - " + e);
		}
	}

	/**
	 * The "avversario" field is added only when the preference exactly matches one of the three
	 * known strings, so any other value omits it; with the default "Medio" it is sent as 1.
	 */
	public void sendFinePartitaVsAndroid(int vPunteggioGiocatore1, long vDurata) {
		BriscolaApplication.log(TAG, "sendFinePartitaVsAndroid()");
		try {
	        String MAZZO = app.prefs.getString("PREF_MAZZO", "bg");
	        String TIPO_AVVERSARIO = app.prefs.getString("PREF_TIPO_AVVERSARIO", "Medio");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
			nameValuePairs.add(new BasicNameValuePair("android_id", MY_ANDROID_ID));
			nameValuePairs.add(new BasicNameValuePair("country_code", MY_COUNTRY_CODE));
			nameValuePairs.add(new BasicNameValuePair("nome_giocatore", MY_NAME));
			nameValuePairs.add(new BasicNameValuePair("mazzo", MAZZO));
			nameValuePairs.add(new BasicNameValuePair("punti", vPunteggioGiocatore1 + ""));
			nameValuePairs.add(new BasicNameValuePair("durata", vDurata + ""));
			if ("Facile".equals(TIPO_AVVERSARIO)) nameValuePairs.add(new BasicNameValuePair("avversario",AVVERSARIO_FACILE + ""));
			if ("Medio".equals(TIPO_AVVERSARIO)) nameValuePairs.add(new BasicNameValuePair("avversario",AVVERSARIO_MEDIO + ""));
			if ("Difficile".equals(TIPO_AVVERSARIO)) nameValuePairs.add(new BasicNameValuePair("avversario",AVVERSARIO_DIFFICILE + ""));
			nameValuePairs.add(new BasicNameValuePair("stato", STATO_COMPLETATO + ""));
			(new SendFinePartitaVsAndroidThread(nameValuePairs)).start();
		} catch (Exception e) {
			BriscolaApplication.log(TAG, "sendFinePartitaVsAndroid() - Exception - " + e);
		}
	}

	/**
	 * idPartita is read here when the fields are built; if the start worker has not stored an id
	 * yet, 0 is sent.
	 */
	public void sendFinePartita(Giocatore vGiocatore, int vPunteggioGiocatore1, int vPunteggioGiocatore2) {
		BriscolaApplication.log(TAG, "sendFinePartita()");
		try {
			RemoteWebPlayer player = (RemoteWebPlayer) vGiocatore;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("android_id_server", MY_ANDROID_ID));
			nameValuePairs.add(new BasicNameValuePair("android_id_client", player.mRemoteAndroidId));
			nameValuePairs.add(new BasicNameValuePair("id_partita", idPartita + ""));
			nameValuePairs.add(new BasicNameValuePair("punti_g1", vPunteggioGiocatore1 + ""));
			nameValuePairs.add(new BasicNameValuePair("punti_g2", vPunteggioGiocatore2 + ""));
			(new SendFinePartitaThread(nameValuePairs)).start();
		} catch (Exception e) {
			BriscolaApplication.log(TAG, "sendFinePartita() - Exception - " + e);
		}
	}

	/**
	 * Same fields as a finished match, but with points and duration sent as "0" and the state as
	 * interrupted.
	 */
	public void sendInterruzionePartitaVsAndroid() {
		BriscolaApplication.log(TAG, "sendInterruzionePartitaVsAndroid()");
		try {
	        String MAZZO = app.prefs.getString("PREF_MAZZO", "bg");
	        String TIPO_AVVERSARIO = app.prefs.getString("PREF_TIPO_AVVERSARIO", "Medio");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
			nameValuePairs.add(new BasicNameValuePair("android_id", MY_ANDROID_ID));
			nameValuePairs.add(new BasicNameValuePair("country_code", MY_COUNTRY_CODE));
			nameValuePairs.add(new BasicNameValuePair("nome_giocatore", MY_NAME));
			nameValuePairs.add(new BasicNameValuePair("mazzo", MAZZO));
			nameValuePairs.add(new BasicNameValuePair("punti", "0"));
			nameValuePairs.add(new BasicNameValuePair("durata", "0"));
			if ("Facile".equals(TIPO_AVVERSARIO)) nameValuePairs.add(new BasicNameValuePair("avversario",AVVERSARIO_FACILE + ""));
			if ("Medio".equals(TIPO_AVVERSARIO)) nameValuePairs.add(new BasicNameValuePair("avversario",AVVERSARIO_MEDIO + ""));
			if ("Difficile".equals(TIPO_AVVERSARIO)) nameValuePairs.add(new BasicNameValuePair("avversario",AVVERSARIO_DIFFICILE + ""));
			nameValuePairs.add(new BasicNameValuePair("stato", STATO_INTERROTTA + ""));
			(new SendFinePartitaVsAndroidThread(nameValuePairs)).start();
		} catch (Exception e) {
			BriscolaApplication.log(TAG, "sendInterruzionePartitaVsAndroid() - Exception - " + e);
		}
	}

	/**
	 * Reports the interruption on behalf of this device.
	 */
	public void sendInterruzionePartita(boolean vInterruzioneVolontaria) {
		sendInterruzionePartita(MY_ANDROID_ID, vInterruzioneVolontaria);
	}
	/**
	 * Reports it on behalf of the remote player; a non-RemoteWebPlayer throws ClassCastException
	 * here, before the try block in the next overload.
	 */
	public void sendInterruzionePartita(Giocatore vGiocatore, boolean vInterruzioneVolontaria) {
		sendInterruzionePartita(((RemoteWebPlayer) vGiocatore).mRemoteAndroidId, vInterruzioneVolontaria);
	}
	public void sendInterruzionePartita(String vAndroidIDMittente, boolean vInterruzioneVolontaria) {
		BriscolaApplication.log(TAG, "sendInterruzionePartita() - " + vAndroidIDMittente + " volontaria=" + vInterruzioneVolontaria);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("android_id", vAndroidIDMittente));
			nameValuePairs.add(new BasicNameValuePair("id_partita", idPartita + ""));
			// Only an involuntary stop is tagged, with "per_attesa"; a voluntary one sends just
			// the id and the match.
			if (!vInterruzioneVolontaria) nameValuePairs.add(new BasicNameValuePair("tipo_interruzione", "per_attesa"));
			(new SendInterruzionePartitaThread(nameValuePairs)).start();
		} catch (Exception e) {
			BriscolaApplication.log(TAG, "sendInterruzionePartita() - Exception - " + e);
		}
	}

	/**
	 * Each of these starts a worker and returns at once; results are seen only in the log or in
	 * application fields.
	 */
	public void sendRemoveRequestToPlay() {
		BriscolaApplication.log(TAG, "sendRemoveRequestToPlay()");
		(new SendRemoveRequestToPlayThread()).start();
	}

	public void sendLogout() {
		BriscolaApplication.log(TAG, "sendLogout()");
		(new SendLogoutThread()).start();
	}

	public void getAdsConfig() {
		BriscolaApplication.log(TAG, "getAdsConfig()");
		(new GetAdsConfigThread()).start();
	}

	public void getAvatar() {
		BriscolaApplication.log(TAG, "getAvatar()");
		(new GetAvatarThread()).start();
	}

	/**
	 * The reply is stored as the avatar id only when it starts with the package prefix; any other
	 * reply, including "" on failure, keeps the previous value.
	 */
	private class GetAvatarThread extends Thread {
		String page = HTTP_BASE_URL + GET_AVATAR;
		String response = "";

		public GetAvatarThread() {}

		@Override 
		public void run() {
			BriscolaApplication.log(TAG, "GetAvatarThread.run()");
			response = executeHttpPost(page, paramPost_MY_ANDROID_ID);
			BriscolaApplication.log(TAG, "GetAvatarThread.run() - Response: " + response);
			if (response.startsWith("it.ixlera")) {
				app.myAvaterID = response;
			}
		}
	}

	private class GetAdsConfigThread extends Thread {
		String page = HTTP_BASE_URL + GET_ADS_CONFIG_PHP;
		String response = "";

		public GetAdsConfigThread() {}

		@Override 
		public void run() {
			BriscolaApplication.log(TAG, "GetAdsConfigThread.run()");
			response = executeHttpPost(page, paramPost_MY_ANDROID_ID);
			BriscolaApplication.log(TAG, "GetAdsConfigThread.run() - Response: " + response);

			/*
			 * Response: key=value pairs separated by ';'
			 */
			try {
				// Parses "key=value" pairs split by ';'; for example "1=0.5;3=0.25" stores 1→0.5f
				// and 3→0.25f. A malformed pair throws and stops parsing, and pairs before it stay
				// stored.
				StringTokenizer vStrToken = new StringTokenizer(response, ";");
				StringTokenizer vStrTokenString;
				while (vStrToken.hasMoreTokens()) {
					vStrTokenString = new StringTokenizer(vStrToken.nextToken(), "=");
					Integer key = Integer.parseInt(vStrTokenString.nextToken());
					Float value = Float.parseFloat(vStrTokenString.nextToken());
					app.adsConfig.hashAdsPercentage.put(key, value);
					BriscolaApplication.log(TAG, "GetAdsConfigThread.run() - Set key=" + key + " with value=" + value);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Clears the match id before the request goes out. sendLogout uses the no-argument
	 * constructor, so this path never shuts down the client.
	 */
	private class SendLogoutThread extends Thread {
		String page = HTTP_BASE_URL + LOGOUT_PHP;
		String response = "";
		boolean close=false;

		public SendLogoutThread() {
			close=false;
		}

		public SendLogoutThread(boolean vClose) {
			close=vClose;
		}

		@Override 
		public void run() {
			BriscolaApplication.log(TAG, "SendLogoutThread.run()");
			idPartita=0;
			response = executeHttpPost(page, paramPost_MY_ANDROID_ID);
			BriscolaApplication.log(TAG, "SendLogoutThread.run() - Response: " + response);
			response.startsWith("OK");
			if (close) closeConnection();
		}
	}

	/**
	 * Sends the device id as a GET query to withdraw this device's open play request.
	 */
	private class SendRemoveRequestToPlayThread extends Thread {
		String page = HTTP_BASE_URL + REMOVE_CONN_PHP;
		String response = "";

		@Override 
		public void run() {
			BriscolaApplication.log(TAG, "SendRemoveRequestToPlayThread.run()");
			String uri = page + "?" + paramGet_MY_ANDROID_ID;
			response = executeHttpGet(uri);
			BriscolaApplication.log(TAG, "SendRemoveRequestToPlayThread.run() - Response: " + response);
		}
	}

	private class SendInterruzionePartitaThread extends Thread {
		String page = HTTP_BASE_URL + INTERROTTA_PARTITA_PHP;
		String response = "";
		List<NameValuePair> nameValuePairs;

		public SendInterruzionePartitaThread(List<NameValuePair> vParam) {
			nameValuePairs = vParam;
		}

		@Override 
		public void run() {
			BriscolaApplication.log(TAG, "SendInterruzionePartitaThread.run()");
			// The match id is cleared before posting; the fields were already built with the old
			// id by the caller.
			idPartita=0;
			response = executeHttpPost(page, nameValuePairs);
			BriscolaApplication.log(TAG, "SendInterruzionePartitaThread.run() - Response: " + response);
		}
	}

	private class SendFinePartitaThread extends Thread {
		String page = HTTP_BASE_URL + FINE_PARTITA_PHP;
		String response = "";
		List<NameValuePair> nameValuePairs;

		public SendFinePartitaThread(List<NameValuePair> vParam) {
			nameValuePairs = vParam;
		}

		@Override 
		public void run() {
			BriscolaApplication.log(TAG, "SendFinePartitaThread.run()");
			// The match id is cleared as the end result is sent, so a later end or interrupt
			// without a new start sends 0.
			idPartita=0;
			response = executeHttpPost(page, nameValuePairs);
			BriscolaApplication.log(TAG, "SendFinePartitaThread.run() - Response: " + response);
		}
	}

	private class SendFinePartitaVsAndroidThread extends Thread {
		String page = HTTP_BASE_URL + VS_ANDROID_FINE_PARTITA_PHP;
		String response = "";
		List<NameValuePair> nameValuePairs;

		public SendFinePartitaVsAndroidThread(List<NameValuePair> vParam) {
			nameValuePairs = vParam;
		}

		@Override 
		public void run() {
			BriscolaApplication.log(TAG, "SendFinePartitaVsAndroidThread.run()");
			response = executeHttpPost(page, nameValuePairs);
			BriscolaApplication.log(TAG, "SendFinePartitaVsAndroidThread.run() - Response: " + response);
		}
	}

	/**
	 * Registers a new online match, stores the server's match id, and on WIFI waits for the
	 * opponent to confirm the start.
	 */
	private class SendInizioPartitaThread extends Thread {
		String page = HTTP_BASE_URL + INIZIO_PARTITA_PHP;
		String pageCheckAvvia = HTTP_BASE_URL + READ_PLAY_AVVIA_PHP;
		String pagePartitaCancellata = HTTP_BASE_URL + CANCELLATA_PARTITA_PHP;
		String response = "";
		GestoreTavolo gestoreTavolo;
		List<NameValuePair> nameValuePairs;
		String remoteAndroidId;

		public SendInizioPartitaThread(GestoreTavolo vGestoreTavolo, List<NameValuePair> vParam, String vRemoteAndroidID) {
			gestoreTavolo = vGestoreTavolo;
			nameValuePairs = vParam;
			remoteAndroidId=vRemoteAndroidID;
		}

		@Override 
		public void run() {
			BriscolaApplication.log(TAG, "SendInizioPartitaThread.run()");
			// Reset first, so a failed or non-numeric reply leaves 0 and not the previous match's
			// id.
			idPartita=0;
			response = executeHttpPost(page, nameValuePairs);
			BriscolaApplication.log(TAG, "SendInizioPartitaThread.run() - Response: " + response);

			try {
				idPartita = Integer.valueOf(response);
			} catch (Exception e) {
				idPartita=0;
			}
			
        	// Polling happens only on WIFI, which includes mobile connections switched to WIFI in
        	// the constructor. There are at most 5 checks, each after sleeping WAIT_AVVIA_PARTITA;
        	// for example, 2000 ms gives about 10 s plus request time. A reply starting with "OK"
        	// ends the worker at once.
        	if (mIsWIFI) {
				
				// Attendo che l'avversario avvii la partita, al massimo 5 tentativi
				for (int i = 1; i <= 5; i++) {
					try { Thread.sleep(ManageWebActivity.WAIT_AVVIA_PARTITA); } catch (Exception vE) {}
					String uri = pageCheckAvvia + 
							"?android_id_dest=" +  MY_ANDROID_ID +
							"&android_id_mitt=" + remoteAndroidId;
					BriscolaApplication.log(TAG, "SendInizioPartitaThread.run() - WAIT AVVIA_PARTITA: " + i);
					response = executeHttpGet(uri);
					BriscolaApplication.log(TAG, "SendInizioPartitaThread.run() - RESPONSE: " + response);
					if (response.startsWith("OK")) return;
				}
				
				BriscolaApplication.log(TAG, "SendInizioPartitaThread.run() - TIMEOUT AVVIA_PARTITA");
				// After five checks without "OK", the match is cancelled with the stored id (0 if
				// the start reply was not a number), and the table is told the client was lost.
				// That call runs on this worker thread, not the UI thread.
				String uri2 = pagePartitaCancellata + 
						"?id_partita=" + idPartita;
				response = executeHttpGet(uri2);
				BriscolaApplication.log(TAG, "SendInizioPartitaThread.run() - pagePartitaCancellata RESPONSE: " + response);

					gestoreTavolo.showClientLost();
			}
		}
	}

}
