package it.ixlera.android.briscola;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Iterator;

public class AvversarioFacile extends Avversario {
	public static String TAG = "AvversarioFacile";
	
	
	public AvversarioFacile(String nome, Drawable imgAndroid) {
		super(nome, imgAndroid);
	}


	/**
	 * Gioca una carta a caso come primo giocatore
	 */
	public Carta primaMossa(Carta cartaBriscola) {
		// The index is in 0..size-1: with 3 cards a draw of 0.99 gives 2. An empty hand makes get
		// throw.
		int indice =(int) (Math.random() * getCarte().size());
		return getCarte().get(indice);
	}

	
	/**
	 * Questo metodo cerca la migliore carta da giocare per il secondo giocatore
	 */	
	public Carta secondaMossa(Carta cartaBanco, Carta cartaBriscola) {
		Carta ret = null;
		Carta carta;
		
		ArrayList<Carta> c = getCarte();
		Iterator<Carta> in = c.iterator();
		
		// 1. Dare una carta dello stesso seme piu' alta
		while(in.hasNext()) {
			carta = in.next();
			// The first qualifying card in hand order wins.
			if((carta.seme == cartaBanco.seme)&&(carta.getPeso() > cartaBanco.getPeso())) {
				ret = carta;
				BriscolaApplication.log("... CASO 1");
				break;
			}
		}
		if(ret != null) return ret;
		
		// 2. Altrimenti una carta a caso
		int indice =(int) (Math.random() * c.size());
		return c.get(indice);		
	}

}
