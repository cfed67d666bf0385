/*
 * Stores match history, friends and messages in a local SQLite database and exposes them through
 * insert, update, delete and query methods. The constructor only prepares the open helper. open
 * must be called before any other method, since every query goes through the db field that open
 * fills, and close releases it. The nested helper creates the three tables on a fresh install and
 * migrates older schemas step by step in onUpgrade. Query methods return cursors that the caller
 * must close; the column constants pair each name with its position in those cursors.
 */
package it.ixlera.android.briscola;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import it.ixlera.android.briscola.web.MessaggioData;
import it.ixlera.android.briscola.web.RemoteWebPlayer;

import java.util.Date;

public class BriscolaDBAdapter {

    private static final String DATABASE_NAME = "partite.db";
    /**
     * Raising this number makes the helper call onUpgrade with the stored version as old_; the
     * steps there cover stored versions up to 4.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String TABLE_MESSAGGI = "messaggi";
    private static final String TABLE_AMICI = "amici";
    private static final String TABLE_STORICO = "storicoPartite";
    private static final String CREATE_TABLE_STORICO =
            "create table " + TABLE_STORICO +" (_id integer primary key autoincrement, "
                    + "nome text not null,"
                    + "punti integer,"
                    + "tempo long,"
                    + "giorno long,"
                    + "avversario text not null,"
                    + "tipo_partita integer);";
    private static final String CREATE_TABLE_AMICI =
            "create table " + TABLE_AMICI +" ("
                    + "amici_android_id text not null primary key, "
                    + "amici_name text not null,"
                    + "amici_btname text not null,"
                    + "amici_ranking integer,"
                    + "amici_pti integer,"
                    + "amici_stat text not null,"
                    + "amici_country text not null,"
                    + "amici_mazzo text not null,"
                    + "amici_stato text not null);";
    private static final String CREATE_TABLE_MESSAGGI =
            "create table " + TABLE_MESSAGGI +" ("
                    + "messaggi_id integer primary key, "
                    + "messaggi_data long,"
                    + "messaggi_titolo text,"
                    + "messaggi_messaggio text);";


    /**
     * Each *_COLUMN index equals the column's position in the projections of getAllEntries,
     * getAllEntriesPerTipo and getEntry. getEntry reads by index, so names, indices and
     * projections must change together.
     */
    public static final String KEY_ID = "_id";
    public static final int KEY_COLUMN = 0;
    public static final String KEY_NOME = "nome";
    public static final int NOME_COLUMN = 1;
    public static final String KEY_PUNTI = "punti";
    public static final int PUNTI_COLUMN = 2;
    public static final String KEY_DURATA = "tempo";
    public static final int DURATA_COLUMN = 3;
    public static final String KEY_GIORNO = "giorno";
    public static final int GIORNO_COLUMN = 4;
    public static final String KEY_AVVERSARIO = "avversario";
    public static final int AVVERSARIO_COLUMN = 5;
    public static final String KEY_TIPOPARTITA = "tipo_partita";
    public static final int TIPOPARTITA_COLUMN = 6;

    /**
     * These indices match the projection order of getAllAmici.
     */
    public static final String AMICI_KEY_ANDROID_ID = "amici_android_id";
    public static final int AMICI_INDEX_ANDROID_ID = 0;
    public static final String AMICI_KEY_NAME = "amici_name";
    public static final int AMICI_INDEX_NAME = 1;
    public static final String AMICI_KEY_BTNAME = "amici_btname";
    public static final int AMICI_INDEX_BTNAME = 2;
    public static final String AMICI_KEY_RANKING = "amici_ranking";
    public static final int AMICI_INDEX_RANKING = 3;
    public static final String AMICI_KEY_PTI = "amici_pti";
    public static final int AMICI_INDEX_PTI = 4;
    public static final String AMICI_KEY_STAT = "amici_stat";
    public static final int AMICI_INDEX_STAT = 5;
    public static final String AMICI_KEY_COUNTRY = "amici_country";
    public static final int AMICI_INDEX_COUNTRY = 6;
    public static final String AMICI_KEY_MAZZO = "amici_mazzo";
    public static final int AMICI_INDEX_MAZZO = 7;
    public static final String AMICI_KEY_STATO = "amici_stato";
    public static final int AMICI_INDEX_STATO = 8;

    /**
     * These indices match the projection order of getAllMessaggi.
     */
    public static final String MESSAGGI_KEY_ID = "messaggi_id";
    public static final int MESSAGGI_INDEX_ID = 0;
    public static final String MESSAGGI_KEY_DATA = "messaggi_data";
    public static final int MESSAGGI_INDEX_DATA = 1;
    public static final String MESSAGGI_KEY_TITOLO = "messaggi_titolo";
    public static final int MESSAGGI_INDEX_TITOLO = 2;
    public static final String MESSAGGI_KEY_MESSAGGIO = "messaggi_messaggio";
    public static final int MESSAGGI_INDEX_MESSAGGIO = 3;

    public static String TAG = "BriscolaDBAdapter";
    private final Context context;
    private BriscolaDBOpenHelper dbHelper;
    /**
     * Null until open is called; every method below except close assumes it is set.
     */
    private SQLiteDatabase db;

    public BriscolaDBAdapter(Context context) {
        BriscolaApplication.log(TAG, "constructor()");
        this.context = context;
        dbHelper = new BriscolaDBOpenHelper(context, DATABASE_NAME,null,DATABASE_VERSION);
    }

    /**
     * If a writable database cannot be obtained, falls back to a read-only one, after which write
     * calls will not succeed.
     */
    public void open() throws SQLException {
        try {
            db = dbHelper.getWritableDatabase();
        }
        catch (SQLiteException e) {
            db = dbHelper.getReadableDatabase();
        }

    }

    public void close() {
        if (db!= null)
            db.close();
    }

    private static class BriscolaDBOpenHelper extends SQLiteOpenHelper {

        public BriscolaDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            BriscolaApplication.log(TAG, "BriscolaDBOpenHelper.constructor()");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            BriscolaApplication.log(TAG, "BriscolaDBOpenHelper.onCreate()");
            db.execSQL(CREATE_TABLE_STORICO);
            db.execSQL(CREATE_TABLE_AMICI);
            db.execSQL(CREATE_TABLE_MESSAGGI);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int old_, int new_) {
            BriscolaApplication.log(TAG, "BriscolaDBOpenHelper.onUpgrade()");
            BriscolaApplication.log(TAG, "old = " + old_);
            BriscolaApplication.log(TAG, "new = " + new_);

            /* PER UPGRADE CON TIPO_PARTITA */
            if (old_ <= 2) {
                BriscolaApplication.log(TAG, "_old <= 2");
                try{

                    // The column default is 1, and the update below sets every existing row to
                    // GIOCA_VS_ANDROID, so all earlier history counts as games against the device.
                    db.execSQL("alter table "+TABLE_STORICO+" add tipo_partita integer default 1;");

                    ContentValues updatedValues = new ContentValues();
                    updatedValues.put(KEY_TIPOPARTITA, BriscolaApplication.GIOCA_VS_ANDROID);

                    db.update(TABLE_STORICO, updatedValues, null, null);
                }
                catch (SQLException e) {
                    BriscolaApplication.log(TAG, "SQLException " + e);
                }
            }

            /* PER UPGRADE CON AMICI */
            if (old_ <= 3) {
                BriscolaApplication.log(TAG, "_old <= 3");
                db.execSQL(CREATE_TABLE_AMICI);
            }

            /* PER UPGRADE CON MAZZO e STATO IN AMICI*/
            if (old_ <= 4) {
                BriscolaApplication.log(TAG, "_old <= 4");
                // Runs outside the try, so a failure here is not swallowed and aborts the upgrade.
                db.execSQL(CREATE_TABLE_MESSAGGI);
                try{

                    // Existing friend rows get '-' as mazzo and 'offline' as stato; the update
                    // below writes the same values to every row.
                    db.execSQL("alter table "+TABLE_AMICI+" add amici_mazzo text default '-';");
                    db.execSQL("alter table "+TABLE_AMICI+" add amici_stato text default 'offline';");
                    BriscolaApplication.log(TAG, "alter table done");

                    ContentValues updatedValues = new ContentValues();
                    updatedValues.put(AMICI_KEY_MAZZO, "-");
                    updatedValues.put(AMICI_KEY_STATO, "offline");

                    db.update(TABLE_AMICI, updatedValues, null, null);
                }
                catch (SQLException e) {
                    BriscolaApplication.log(TAG, "SQLException " + e);
                }
            }

        }

    }

    /**
     * Records one finished match from g1's side. Only g1.punteggio is stored as points, the day is
     * the current time in milliseconds, and a remote player's device name is appended, e.g. name
     * "Player" on device "Tab" becomes "Player (Tab)". Returns the new row id, or -1 when insert
     * fails.
     */
    public long insertEntry(Giocatore g1, Giocatore g2, long durata, int tipo_partita) {
        String nome = g1.nome;
        if (g1 instanceof RemotePlayer)
            nome += " (" + ((RemotePlayer)g1).getDeviceName() + ")";
        String nomeAvv = g2.nome;
        if (g2 instanceof RemotePlayer)
            nomeAvv += " (" + ((RemotePlayer)g2).getDeviceName() + ")";
        ContentValues newPartitaValues = new ContentValues();
        newPartitaValues.put(KEY_NOME, nome);
        newPartitaValues.put(KEY_PUNTI, g1.punteggio);
        newPartitaValues.put(KEY_DURATA, durata);
        newPartitaValues.put(KEY_GIORNO, new Date().getTime());
        newPartitaValues.put(KEY_AVVERSARIO, nomeAvv);
        newPartitaValues.put(KEY_TIPOPARTITA, tipo_partita);
        return db.insert(TABLE_STORICO, null, newPartitaValues);
    }

    /**
     * Overwrites every column except the key in the row whose android id matches. Returns the
     * number of rows changed, 0 when that friend is not stored, in which case nothing is inserted.
     */
    public long updateAmico(RemoteWebPlayer remoteWebPlayer) {
        BriscolaApplication.log(TAG, "updateAmico() - " + remoteWebPlayer);
        ContentValues newAmicoValues = new ContentValues();
        newAmicoValues.put(AMICI_KEY_NAME, remoteWebPlayer.nome);
        newAmicoValues.put(AMICI_KEY_BTNAME, remoteWebPlayer.mRemoteBTName);
        newAmicoValues.put(AMICI_KEY_RANKING, remoteWebPlayer.mRemoteRankingInt);
        newAmicoValues.put(AMICI_KEY_PTI, remoteWebPlayer.mRemotePtiInt);
        newAmicoValues.put(AMICI_KEY_STAT, remoteWebPlayer.mRemoteStat);
        newAmicoValues.put(AMICI_KEY_COUNTRY, remoteWebPlayer.mRemoteCountryCode);
        newAmicoValues.put(AMICI_KEY_MAZZO, remoteWebPlayer.mRemoteMazzo);
        newAmicoValues.put(AMICI_KEY_STATO, remoteWebPlayer.mRemoteStato);
        return db.update(TABLE_AMICI, newAmicoValues, AMICI_KEY_ANDROID_ID + " = ?", new String[]{String.valueOf(remoteWebPlayer.mRemoteAndroidId)});
    }

    /**
     * Keeps at most 20 friends. At 20 or more rows a new android id is refused with -1, while a
     * known id is still accepted. In every accepted case the old row with that id is deleted and
     * the new values inserted, so the call acts as a replace. Example: with 20 stored and the id
     * already present, the row is deleted then inserted and the count stays 20.
     */
    public long insertAmico(RemoteWebPlayer remoteWebPlayer) {
        BriscolaApplication.log(TAG, "insertAmico() - " + remoteWebPlayer);
        ContentValues newAmicoValues = new ContentValues();
        newAmicoValues.put(AMICI_KEY_ANDROID_ID, remoteWebPlayer.mRemoteAndroidId);
        newAmicoValues.put(AMICI_KEY_NAME, remoteWebPlayer.nome);
        newAmicoValues.put(AMICI_KEY_BTNAME, remoteWebPlayer.mRemoteBTName);
        newAmicoValues.put(AMICI_KEY_RANKING, remoteWebPlayer.mRemoteRankingInt);
        newAmicoValues.put(AMICI_KEY_PTI, remoteWebPlayer.mRemotePtiInt);
        newAmicoValues.put(AMICI_KEY_STAT, remoteWebPlayer.mRemoteStat);
        newAmicoValues.put(AMICI_KEY_COUNTRY, remoteWebPlayer.mRemoteCountryCode);
        newAmicoValues.put(AMICI_KEY_MAZZO, remoteWebPlayer.mRemoteMazzo);
        newAmicoValues.put(AMICI_KEY_STATO, remoteWebPlayer.mRemoteStato);
        // rimuovo l'eventuale amico con lo stesso android id prima di ri-inserirlo
        Cursor amici = getAllAmici();
        // Counting runs a full query over the table; the cursor is closed right after.
        int nAmici = amici.getCount();
        amici.close();
        // al limite si aggiorna solo un amico gia' presente
        if (nAmici >= 20 && !existsAmico(remoteWebPlayer.mRemoteAndroidId)) {
            BriscolaApplication.log(TAG, "insertAmico() - NO INSERT: limite raggiunto");
            return -1;
        }
        else
            removeAmico(remoteWebPlayer.mRemoteAndroidId);
        return db.insert(TABLE_AMICI, null, newAmicoValues);
    }

    public boolean existsAmico(String androidId) {
        BriscolaApplication.log(TAG, "existsAmico() - " + androidId);
        // The id is bound as a parameter; only the row count is used.
        Cursor cursor = db.rawQuery("select 1  from " + TABLE_AMICI + " where " + AMICI_KEY_ANDROID_ID + " = ? ", new String[]{androidId});
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    public long insertMessaggio(MessaggioData messaggio) {
        BriscolaApplication.log(TAG, "insertMessaggio() - " + messaggio);
        // A null sender, or one not found in amici, returns -1 and nothing is stored. msgId is the
        // table's primary key, so storing an id already present makes insert return -1.
        if (messaggio.mittente != null && (messaggio.mittente.startsWith("-") || existsAmico(messaggio.mittente))) { // i messaggi broadcast (cioè con mittente che inizia con "-") non serve che siano tra gli amici
            ContentValues newMessaggioValues = new ContentValues();
            newMessaggioValues.put(MESSAGGI_KEY_ID, messaggio.msgId);
            newMessaggioValues.put(MESSAGGI_KEY_DATA, messaggio.getDataMessaggio());
            newMessaggioValues.put(MESSAGGI_KEY_TITOLO, messaggio.titolo);
            newMessaggioValues.put(MESSAGGI_KEY_MESSAGGIO, messaggio.messaggio);
            return db.insert(TABLE_MESSAGGI, null, newMessaggioValues);
        }
        return -1;
    }

    /**
     * True when at least one row was deleted; false when no friend had that id.
     */
    public boolean removeAmico(String androidId) {
        return db.delete(TABLE_AMICI, AMICI_KEY_ANDROID_ID + " = ?", new String[]{String.valueOf(androidId)}) > 0;
    }

    public boolean removeMessaggio(int id) {
        // Deletes by message id; returns true only if a row matched.
        return db.delete(TABLE_MESSAGGI, MESSAGGI_KEY_ID + " = '" + id + "'", null) > 0;
    }

    public Cursor getAllMessaggi() {
        // Newest messages first, by messaggi_data descending.
        return db.query(TABLE_MESSAGGI, new String[] {
                MESSAGGI_KEY_ID,
                MESSAGGI_KEY_DATA,
                MESSAGGI_KEY_TITOLO,
                MESSAGGI_KEY_MESSAGGIO}, null, null, null, null, MESSAGGI_KEY_DATA+ " desc");
    }

    public Cursor getAllAmici() {
        // Ordered by ranking ascending, with columns in the AMICI_INDEX_* order.
        return db.query(TABLE_AMICI, new String[] {
                AMICI_KEY_ANDROID_ID,
                AMICI_KEY_NAME,
                AMICI_KEY_BTNAME,
                AMICI_KEY_RANKING,
                AMICI_KEY_PTI,
                AMICI_KEY_STAT,
                AMICI_KEY_COUNTRY,
                AMICI_KEY_MAZZO,
                AMICI_KEY_STATO}, null, null, null, null, AMICI_KEY_RANKING);
    }

    public Cursor getAllEntries() {
        // Highest score first; among equal scores, the shorter duration comes first.
        return db.query(TABLE_STORICO, new String[] {
                KEY_ID,
                KEY_NOME,
                KEY_PUNTI,
                KEY_DURATA,
                KEY_GIORNO,
                KEY_AVVERSARIO,
                KEY_TIPOPARTITA}, null, null, null, null, KEY_PUNTI+" desc,"+KEY_DURATA);
    }

    public Cursor getAllEntriesPerTipo(int tipo_partita) {
        // Same ordering as getAllEntries, limited to one game-mode code such as GIOCA_VS_ANDROID.
        String where = KEY_TIPOPARTITA+"="+tipo_partita;
        return db.query(TABLE_STORICO, new String[] {KEY_ID, KEY_NOME, KEY_PUNTI, KEY_DURATA, KEY_GIORNO, KEY_AVVERSARIO, KEY_TIPOPARTITA}, where, null, null, null, KEY_PUNTI+" desc,"+KEY_DURATA);
    }

    /**
     * Returns the history row with that _id, or null when none exists; the cursor is closed on
     * both paths.
     */
    public StatistichePartitaRow getEntry(long rowIndex) {
        StatistichePartitaRow value = new StatistichePartitaRow();

        String where = KEY_ID + "=" + rowIndex;

        Cursor cursor = db.query(true, TABLE_STORICO, new String[] {KEY_ID, KEY_NOME, KEY_PUNTI, KEY_DURATA, KEY_GIORNO, KEY_AVVERSARIO, KEY_TIPOPARTITA}, where, null, null, null, null, null);
        if (cursor.getCount() == 0 || ! cursor.moveToFirst()) {
            value = null;
        }
        else {
            value.nome = cursor.getString(NOME_COLUMN);
            value.punti = cursor.getInt(PUNTI_COLUMN);
            value.durata = cursor.getLong(DURATA_COLUMN);
            value.giorno = cursor.getLong(GIORNO_COLUMN);
            value.avversario = cursor.getString(AVVERSARIO_COLUMN);
            value.tipo_partita = cursor.getInt(TIPOPARTITA_COLUMN);
        }
        cursor.close();

        return value;
    }

    public boolean updateEntry(long rowIndex, StatistichePartitaRow value) {

        return true;
    }
}
