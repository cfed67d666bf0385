package it.ixlera.android.briscola;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Iterator;

public class AvversarioMedio extends Avversario {
	public static String TAG = "AvversarioMedio";
	
	
	public AvversarioMedio(String nome, Drawable imgAndroid) {
		super(nome, imgAndroid);
	}


	/**
	 * Questo metodo cerca la migliore carta da giocare per il primo giocatore.
	 * Cerca la carta piu' bassa che non sia di briscola.
	 * Se non e' presente gioca la briscola piu' bassa.
	 */
	public Carta primaMossa(Carta cartaBriscola) {
		Carta carta = getCartaPiuBassaNoBriscola(cartaBriscola);
		
		// If no non-trump card is returned, the lowest trump is played instead.
		carta = (carta == null)? getBriscolaPiuBassa(cartaBriscola):carta;
		
		return carta;
	}

	
	/**
	 * Questo metodo cerca la migliore carta da giocare per il secondo giocatore.
	 * Cerca di dare una carta piu' alta dello stesso seme.
	 * Altrimenti, se sul banco c'e' una carta di peso almeno 60, gioca la briscola piu' bassa.
	 * Altrimenti gioca la carta piu' bassa.
	 */	
	public Carta secondaMossa(Carta cartaBanco, Carta cartaBriscola) {
		Carta ret = null;
		Carta carta;
		
		ArrayList<Carta> c = getCarte();
		Iterator<Carta> in = c.iterator();
		
		// 1. Dare una carta dello stesso seme piu' alta
		while(in.hasNext()) {
			carta = in.next();
			if((carta.seme == cartaBanco.seme)&&(carta.getPeso() > cartaBanco.getPeso())) {
				ret = carta;
				BriscolaApplication.log("... CASO 1");
				break;
			}
		}
		if(ret != null) return ret;
		
		// 2. Carico con briscola
		if(cartaBanco.getPeso() >= 60) {
			ret = getBriscolaPiuBassa(cartaBriscola);
			BriscolaApplication.log("... CASO 2");
		}
		if(ret != null) return ret;
		
		// 3. Altrimenti la carta piu' bassa
		BriscolaApplication.log("... CASO 3");
		return getCartaPiuBassa();
	}

}
