/*
 * Holds the game's application-wide state. onCreate runs once at process start: it publishes the
 * instance through getInstance and loads resources, preferences, the database adapter and the ads
 * configuration, so other code can rely on these fields only after it has run. Screens then set
 * tipoPartita and call creaNuovoTavolo, which builds the two players for that mode and stores the
 * new table in the shared tavolo field. Logging goes through the static log methods, gated by a
 * debug flag read from resources, and id gives a per-installation identifier kept in a private
 * file.
 */
package it.ixlera.android.briscola;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import it.ixlera.android.briscola.ads.AdsConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BriscolaApplication extends Application {

    public static String TAG = "BriscolaApplication";
    /**
     * Null until onCreate runs; getInstance returns this field as it is, so it gives null before
     * then.
     */
    private static BriscolaApplication singleton = null;

    public Context context = null;
    public SharedPreferences prefs = null;
    public Resources res = null;
    public Tavolo tavolo = null;
    public GestoreTavolo controllerTavolo;
    public GestoreTavoloClient controllerTavoloClient;
    public BriscolaDBAdapter db = null;
    public byte chiIniziaPartita =  0;
    public int tipoPartita = GIOCA_VS_ANDROID; // [1](g1 vs Android), [2](g1 vs g2 hotseat), [3](g1 vs g2 bluetooth), [4](g1 vs g2 internet)
    public int tipoApp = FREE; // [1=free], [2=paid]

    public float speedFactor = 1;
    /**
     * Starts true, so log calls made before onCreate are printed; onCreate then replaces it with
     * the R.bool.debug resource.
     */
    private static boolean DEBUG = true;

    // identificativi elementi codice
    public static final int FREE = 1;
    public static final int PAID = 2;
    public static final int GIOCA_VS_ANDROID = 1;
    public static final int GIOCA_VS_1 = 2;
    public static final int GIOCA_VS_BLUETOOTH = 3;
    public static final int GIOCA_VS_INTERNET = 4;
    public static final String PREF_VITTORIE = "PREF_VITTORIE";
    public static final String PREF_PAREGGI = "PREF_PAREGGI";
    public static final String PREF_SCONFITTE = "PREF_SCONFITTE";
    public static final String PREF_LAST_MSG_ID = "PREF_LAST_MSG_ID";
    // fine identificativi

    // Parametri pubblicità
    public AdsConfig adsConfig = null;
    public boolean mShowNonPersonalizedAdRequests = false;

    public BillingClient billingClient = null;
    public List<SkuDetails> product1List = new ArrayList<>();
    public List<SkuDetails> product2List = new ArrayList<>();
    public List<SkuDetails> product3List = new ArrayList<>();

    // Web
    public String myAvaterID = "NO AVATAR";
    public boolean isServer = false; // variabile per impostare se faccio il server o il client

    // Statistiche partite giocate
    public int nPartiteGiocate = 0;
    public int vittorieBTgiocatore = 0;
    public int vittorieBTavversario = 0;
    public int vittorieWebgiocatore = 0;
    public int vittorieWebavversario = 0;

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     *
     * A single tracker is usually enough for most purposes. In case you do need multiple trackers,
     * storing them all in Application object helps ensure that they are created only once per
     * application instance.
     */
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Creates each tracker lazily on its first request and caches it by key, so later calls with
     * the same key return the same instance. Synchronized so two threads asking at once cannot
     * both create one. Every key's tracker is built from the same R.xml.app_tracker configuration.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    public static BriscolaApplication getInstance(){
        return singleton;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Published here; before this point getInstance returns null.
        singleton = this;
        res = getResources();
        context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        db = new BriscolaDBAdapter(context);
        adsConfig = new AdsConfig();
        // Until this line DEBUG keeps its default true, so the constructor logs of the
        // BriscolaDBAdapter created above are emitted whatever the resource says.
        DEBUG = res.getBoolean(R.bool.debug);
        // Expected to be FREE (1) or PAID (2); the value is taken straight from the resource
        // without a check.
        tipoApp = res.getInteger(R.integer.app_type);
        log("Tipo App: " + tipoApp);
    }

    /**
     * Builds the drawable name from the table-colour preference, e.g. the default "verde" gives
     * sfondo_home_verde; getIdentifier returns 0 when no drawable has that name.
     */
    public void setSfondoView(View backGroundWindow) {
        String bgImgName = "sfondo_home" + "_" + prefs.getString("PREF_COL_TAVOLO", "verde");
        backGroundWindow.setBackgroundResource(res.getIdentifier(bgImgName, "drawable", context.getPackageName()));
    }

    /**
     * Same lookup as setSfondoView with the sfondo_bt prefix, e.g. sfondo_bt_verde.
     */
    public void setSfondoBTView(View backGroundWindow) {
        String bgImgName = "sfondo_bt" + "_" + prefs.getString("PREF_COL_TAVOLO", "verde");
        backGroundWindow.setBackgroundResource(res.getIdentifier(bgImgName, "drawable", context.getPackageName()));
    }

    /**
     * Builds the two players for the current tipoPartita and replaces the shared tavolo with a new
     * Tavolo(g1, g2). avversario is used only in the Bluetooth and internet modes, where it must
     * be non-null. A tipoPartita outside the four codes leaves both players null.
     */
    public Tavolo creaNuovoTavolo(Giocatore avversario) {
        log("BriscolaApplication.creaTavolo()");
        String nomeG1 = "";

        Giocatore g1 = null, g2 = null;

        switch (tipoPartita) {

            case GIOCA_VS_ANDROID:
                nomeG1 = res.getString(R.string.pref_nome_g1);
                // The saved name wins; the string resource is only the fallback when PREF_NOME_G1
                // was never set.
                nomeG1 = prefs.getString("PREF_NOME_G1", nomeG1);
                g1 = new Giocatore(nomeG1);
                // Any stored value other than Facile or Difficile, including the default Medio,
                // falls through to the medium opponent.
                String tipoAvversario = prefs.getString("PREF_TIPO_AVVERSARIO", "Medio");
                if (tipoAvversario.equals("Facile")) {
                    String nome = res.getString(R.string.android_facile);
                    Drawable drawable = res.getDrawable(R.drawable.android_facile);
                    g2 = new AvversarioFacile(nome, drawable);
                } else if (tipoAvversario.equals("Difficile")) {
                    String nome = res.getString(R.string.android_difficile);
                    Drawable drawable = res.getDrawable(R.drawable.android_difficile);
                    g2 = new AvversarioDifficile(nome, drawable);
                } else {
                    /* MEDIO */
                    String nome = res.getString(R.string.android_medio);
                    Drawable drawable = res.getDrawable(R.drawable.android_medio);
                    g2 = new AvversarioMedio(nome, drawable);
                }

                break;
            case GIOCA_VS_1:
                nomeG1 = res.getString(R.string.pref_nome_g1);
                nomeG1 = prefs.getString("PREF_NOME_G1", nomeG1);
                g1 = new Giocatore(nomeG1);
                String nomeG2 = res.getString(R.string.pref_nome_g2);
                nomeG2 = prefs.getString("PREF_NOME_G2", nomeG2);
                g2 = new Giocatore(nomeG2);
                break;
            case GIOCA_VS_BLUETOOTH:
            case GIOCA_VS_INTERNET:
                nomeG1 = res.getString(R.string.pref_nome_g1);
                nomeG1 = prefs.getString("PREF_NOME_G1", nomeG1);
                g1 = new Giocatore(nomeG1);
                // The same remote opponent object passed in is reused, so it is reset before it
                // joins the new table.
                avversario.reset();
                g2 = avversario; // l'avversario remoto è quello passato come parametro
                break;
        }

        tavolo = new Tavolo(g1,g2);

        return tavolo;
    }

    /**
     * Uses the fixed tag BRISCOLA S; the overload below takes the caller's tag.
     */
    public static void log(String logString) {
        if (DEBUG) {
            Log.v("BRISCOLA S", logString);
        }
    }

    public static void log(String TAG, String logString) {
        if (DEBUG) {
            Log.v(TAG, logString);
        }
    }

    // le funzioni sotto servono a creare un UUID per avere un id univoco dell'installazione
    private static final String INSTALLATION = "INSTALLATION";
    /**
     * Returns the cached id after the first call. Otherwise it writes a random UUID to the
     * INSTALLATION file if that file does not exist yet, then reads it back, so the id stays the
     * same across restarts until app data is cleared. Any I/O failure is rethrown unchecked.
     * Synchronized so concurrent first calls do not both write the file.
     */
    public synchronized static String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String sID = null;

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file at once; the int cast of its length is enough for the 36-character
        // UUID text stored there.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            String id = UUID.randomUUID().toString();
            // Writes the 36-character textual UUID in the platform default encoding, which
            // readInstallationFile decodes the same way.
            out.write(id.getBytes());
        } finally {
            out.close();
        }
    }

}
