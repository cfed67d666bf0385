/*
 * Gives typed access to named integer and boolean parameters kept in the application's
 * SharedPreferences, each known key paired with a built-in default. The singleton is created on
 * first getInstance() and takes prefs from BriscolaApplication at that moment, so the
 * application's preferences must be ready before then. Getters fall back to the default tables
 * when a key has no stored value; setters write through one shared editor and commit at once.
 */
package it.ixlera.android.briscola;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class GlobalParam {

    public static String TAG = "GlobalParam";

    // percentuali
    public static final String GBL_PERC_AD_MARVEL = "GBL_PERC_AD_MARVEL";
    public static final String GBL_PERC_AD_MOBFOX = "GBL_PERC_AD_MOBFOX";
    public static final String GBL_PERC_AD_MARVEL_INTERSTITIAL = "GBL_PERC_AD_MARVEL_INTERSTITIAL";
    public static final String GBL_PERC_AD_MOBFOX_INTERSTITIAL = "GBL_PERC_AD_MOBFOX_INTERSTITIAL";
    public static final String GBL_PERC_SL = "GBL_PERC_SL";

    public static final String GBL_INT_CONVERT_WIFI = "GBL_INT_CONVERT_WIFI";

    public static final String GBL_BOOL_AD_MARVEL = "GBL_BOOL_AD_MARVEL";
    // Durata attesa di avvio partita
    public static final String GBL_INT_WAIT_AVVIA_PARTITA = "GBL_INT_WAIT_AVVIA_PARTITA";
    public static final String GBL_INT_DELAY_NEXT_LOGIN = "GBL_INT_DELAY_NEXT_LOGIN";
    public static final String GBL_INT_DELAY_NEXT_SEARCH_WIFI = "GBL_INT_DELAY_NEXT_SEARCH_WIFI";
    public static final String GBL_INT_DELAY_NEXT_SEARCH_3G = "GBL_INT_DELAY_NEXT_SEARCH_3G";
    public static final String GBL_INT_DELAY_NEXT_READ_MSG = "GBL_INT_DELAY_NEXT_READ_MSG";
    public static final String GBL_INT_DELAY_CHECK_REQUEST_TO_PLAY = "GBL_INT_DELAY_CHECK_REQUEST_TO_PLAY";

    // parametri salvati in SharedPreferences
    private SharedPreferences prefs;
    private SharedPreferences.Editor mEditor;

    /**
     * Only keys listed in these tables have a default, and the getters depend on that.
     */
    private Map<String, Boolean> defaultBoolean = new HashMap<String, Boolean>();
    private Map<String, Integer> defaultInt = new HashMap<String, Integer>();

    // Sigleton
    private static GlobalParam singleton;

    private GlobalParam()
    {
        BriscolaApplication.log(TAG, "constructor()");

        prefs = BriscolaApplication.getInstance().prefs;
        mEditor = prefs.edit();

        defaultBoolean.put(GBL_BOOL_AD_MARVEL, false);

        defaultInt.put(GBL_PERC_AD_MARVEL, 0);
        defaultInt.put(GBL_PERC_AD_MOBFOX, 0);
        defaultInt.put(GBL_PERC_AD_MARVEL_INTERSTITIAL, 0);
        defaultInt.put(GBL_PERC_AD_MOBFOX_INTERSTITIAL, 0);
        defaultInt.put(GBL_PERC_SL, 0);

        defaultInt.put(GBL_INT_CONVERT_WIFI, 0);
        defaultInt.put(GBL_INT_WAIT_AVVIA_PARTITA, 3000);
        defaultInt.put(GBL_INT_DELAY_NEXT_LOGIN, 15000);
        defaultInt.put(GBL_INT_DELAY_NEXT_SEARCH_WIFI, 5000);
        defaultInt.put(GBL_INT_DELAY_NEXT_SEARCH_3G, 5000);
        defaultInt.put(GBL_INT_DELAY_NEXT_READ_MSG, 2000);
        defaultInt.put(GBL_INT_DELAY_CHECK_REQUEST_TO_PLAY, 5000);
    }

    public static GlobalParam getInstance()
    {
        // Creates the instance on the first call; later calls return the same object.
        if (singleton == null) {
            singleton = new GlobalParam();
        }
        return singleton;
    }

    // get param
    public boolean getBool(String chiave)
    {
        boolean ret;

        // Unboxing the map value throws NullPointerException for a key with no default, and the
        // catch then returns false; for example an unknown key gives false even when preferences
        // hold true for it.
        try {

            // default
            ret = defaultBoolean.get(chiave);

            BriscolaApplication.log(TAG, "getBool() " + chiave + "=" + prefs.getBoolean(chiave, ret));

            ret = prefs.getBoolean(chiave, ret);
        }
        catch (Exception e)
        {
            ret = false;
            BriscolaApplication.log(TAG, "getBool() - EXCEPTION " + chiave);
        }

        return ret;
    }

    // set param
    public synchronized void setBool(String chiave, boolean valore)
    {
        // Synchronized so concurrent setters do not interleave on the shared editor; commit()
        // returns only after the value is stored.
        BriscolaApplication.log(TAG, "setBool() " + chiave + "=" + valore);

        mEditor.putBoolean(chiave, valore);
        mEditor.commit();
    }

    // get param
    public int getInt(String chiave)
    {
        int ret;

        // Same pattern as getBool: a key missing from defaultInt returns -1, while a known key
        // such as GBL_INT_WAIT_AVVIA_PARTITA yields its stored value or else 3000.
        try {

            // default
            ret = defaultInt.get(chiave);

            BriscolaApplication.log(TAG, "getInt() " + chiave + "=" + prefs.getInt(chiave, ret));

            ret = prefs.getInt(chiave, ret);
        }
        catch (Exception e)
        {
            ret = -1;
            BriscolaApplication.log(TAG, "getInt() - EXCEPTION " + chiave);
        }

        return ret;
    }

    // set param
    public synchronized void setInt(String chiave, int valore)
    {
        BriscolaApplication.log(TAG, "setInt() " + chiave + "=" + valore);

        // Uses the same shared editor as setBool, under the same instance lock.
        mEditor.putInt(chiave, valore);
        mEditor.commit();
    }




}
