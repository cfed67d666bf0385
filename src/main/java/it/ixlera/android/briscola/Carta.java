package it.ixlera.android.briscola;

import android.graphics.drawable.Drawable;

public class Carta {

	public int num;
	public String seme;
	public Drawable img;
	public static String TAG = "Carta";
	
	public Carta(int n, String s, Drawable i) {
		this.num = n;
		this.seme = s;
		this.img = i;
	}
	
	public Carta() {
		this.num = 0;
		this.seme = "";
		this.img = null;
	}
	
	/**
	 * Trick strength within a suit, independent of card points. Tre outranks Re and only Asso
	 * beats it. Numbers outside 1..10, such as the no-arg card's 0, weigh 0.
	 */
	public int getPeso() {
		
		switch (this.num) {
			case 1: // Asso
				return 100;
			case 2: // Due
				return 10;
			case 3: // Tre
				return 90;
			case 4: // Quattro
				return 20;
			case 5: // Cinque
				return 30;
			case 6: // Sei
				return 40;
			case 7: // Sette
				return 50;
			case 8: // Fante
				return 60;
			case 9: // Cavallo
				return 70;
			case 10: // Re
				return 80;
			default:
				return 0;
		}
	}
	
	/**
	 * Card points total 30 per suit, 120 over a 40-card deck.
	 */
	public int getPunti() {
		
		switch (this.num) {
			case 1: // Asso
				return 11;
			case 2: // Due
				return 0;
			case 3: // Tre
				return 10;
			case 4: // Quattro
				return 0;
			case 5: // Cinque
				return 0;
			case 6: // Sei
				return 0;
			case 7: // Sette
				return 0;
			case 8: // Fante
				return 2;
			case 9: // Cavallo
				return 3;
			case 10: // Re
				return 4;
			default:
				return 0;
		}
	}
	
	public boolean isCarico() {
		return this.num == 1 || this.num == 3;
	}
	
	public boolean isFigura() {
		return this.num == 8 || this.num == 9 || this.num == 10;
	}
	
	public boolean isLiscia() {
		return this.num == 2 || this.num == 4 || this.num == 5 || this.num == 6 || this.num == 7;
	}
	
	public boolean isBriscola(Carta briscola) {
		return this.seme == briscola.seme;
	}

	public String toString() {
		return String.valueOf(this.num) + "-" + this.seme;
	}

	// ritorna la somma dei punti delle due carte: positiva se vince "this", negativa se vince "altra"
	public int puntiContro(Carta altra, Carta briscola) {
		// Example: Asso (11) against Re (4) of the same suit gives +15, since weight 100 beats 80.
		// With different suits, this wins unless altra matches briscola's suit.
		int v = this.getPunti() + altra.getPunti();
		// se stesso seme uso i pesi (se this ha peso minore vince altra)
		if (this.seme == altra.seme) {
			if (this.getPeso() < altra.getPeso())
				v = -v;
		}
		// seme diverso: vince altra se ha il seme di briscola
		else if (altra.seme == briscola.seme)
			v = -v;
		return v;
		
	}
}
