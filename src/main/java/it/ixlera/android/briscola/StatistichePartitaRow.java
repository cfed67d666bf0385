/*
 * Holds one saved game as shown in the statistics lists, plus helpers that format its duration and
 * date. The fields are package-private and set directly by the activity that reads the database.
 * Formatting is done here so the adapter only needs to call the two toString helpers.
 */
package it.ixlera.android.briscola;

import android.text.format.DateUtils;

import java.util.Date;

public class StatistichePartitaRow {
	
	static public String TAG = "StatistichePartitaRow";

	int rank;
	String nome;
	int punti;
	long durata;
	long giorno;
	String avversario;
	int tipo_partita;

	public StatistichePartitaRow() {
		rank = 0;
		nome = "";
		punti = 0;
		durata = 0;
		giorno = 0;
		avversario = "";
		tipo_partita = BriscolaApplication.GIOCA_VS_ANDROID;
	}
	
	public String tempoToString() {
		return tempoToString(durata);
	}

	public static String tempoToString(long durata) {
		// durata is in milliseconds. For example, 125000 gives 2 minutes and 5 seconds, shown as
		// 2' 05" with a leading zero padded in.
		long nMinuti = durata / (60 * 1000);
		long nSecondi = ((durata - nMinuti * 60 * 1000) / 1000);
		String result = nMinuti + "' ";
		if (nSecondi < 10) result += "0";
		result += nSecondi + "\"";
		return result;
	}

	public String giornoToString() {
		BriscolaApplication app = BriscolaApplication.getInstance();
		Date oggi = new Date();
		Date giornoRiga = new Date(giorno);
		int flags = DateUtils.FORMAT_ABBREV_ALL;
		String result = DateUtils.formatDateTime(app.context, giorno, flags);
		// The date is compared by local year, month and day, and any saved game from today shows
		// the localized stat_oggi text instead of the formatted date.
		if (oggi.getYear() == giornoRiga.getYear() && 
				oggi.getMonth() == giornoRiga.getMonth() &&
				oggi.getDate() == giornoRiga.getDate()) {
			result = app.res.getString(R.string.stat_oggi);
		}
		return result;
	}

	@Override
	public String toString() {
		return "";
	}
	
	
}
