package it.ixlera.android.briscola;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Mazzo di 40 carte. I semi sono le quattro costanti qui sotto (stringhe interne), perche' il
 * codice confronta i semi con ==. carte tiene tutte le 40 carte, mazzo quelle ancora da pescare:
 * la prima e' la prossima pescata, l'ultima e' la briscola scoperta.
 */
public class Mazzo {

	public static String TAG = "Mazzo";

	public static final String BASTONI = "bastoni";
	public static final String COPPE = "coppe";
	public static final String DENARI = "denari";
	public static final String SPADE = "spade";
	public static final String[] SEMI = {BASTONI, COPPE, DENARI, SPADE};

	private ArrayList<Carta> carte = new ArrayList<Carta>();
	private ArrayList<Carta> mazzo = new ArrayList<Carta>();

	public Mazzo() {
		BriscolaApplication app = BriscolaApplication.getInstance();
		// immagini del mazzo scelto: <mazzo>_<seme>_<num>, es. bg_coppe_1
		String mazzoSel = app.prefs.getString(ImpostazioniActivity.PREF_MAZZO, "bg");
		for (String seme : SEMI) {
			for (int num = 1; num <= 10; num++) {
				int id = app.res.getIdentifier(mazzoSel + "_" + seme + "_" + num, "drawable", app.getPackageName());
				carte.add(new Carta(num, seme, app.res.getDrawable(id)));
			}
		}
		mazzo.addAll(carte);
	}

	public void mischia() {
		Collections.shuffle(mazzo);
	}

	public Carta pesca() {
		return mazzo.remove(0);
	}

	public boolean hasCarte() {
		return !mazzo.isEmpty();
	}

	public int size() {
		return mazzo.size();
	}

	// la briscola e' l'ultima carta del mazzo: resta nel mazzo e viene pescata per ultima
	public Carta scegliBriscola() {
		return mazzo.get(mazzo.size() - 1);
	}

	// cerca la carta per valore (es. numero e seme letti dalla rete) e ritorna l'istanza del mazzo
	public Carta getCarta(int num, String seme) {
		for (Carta carta : carte) {
			if (carta.num == num && carta.seme.equals(seme)) return carta;
		}
		return null;
	}

	public String dumpMazzoPerPartita(boolean conCarte) {
		String tmp = "(" + mazzo.size() + ")";
		if (conCarte) tmp += ": " + mazzo;
		return tmp + "\n";
	}
}
