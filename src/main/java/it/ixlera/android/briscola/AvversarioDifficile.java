package it.ixlera.android.briscola;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Strategia di gioco (Ia) basata sui punti di ogni carta contro
 * le carte dell'avversario.
 * 
 * Prima mossa (ogni caso 1-3 viene tentato con probabilita' 0.7):
 * 1. una carta non di briscola (o liscia) con punteggio positivo
 * 2. una carta non carica e non di briscola, se l'avversario
 *    non ha carichi del suo seme
 * 3. una briscola non carica
 * Altrimenti uso il metodo di AvversarioMedio.
 * 
 * Seconda mossa:
 * 1. se sul banco c'e' una briscola gioco la carta piu' bassa
 * 2. se e' un liscio gioco una carta non di briscola
 * 3. se e' una figura gioco una carta dello stesso seme
 *    e se non ce l'ho una briscola non carica
 * 4. se e' un carico lo prendo con una carta piu' alta dello stesso seme
 *    o con una briscola che non sia l'asso
 * Altrimenti uso il metodo di AvversarioMedio.
 */
public class AvversarioDifficile extends AvversarioMedio {
	
	public static String TAG = "AvversarioDifficile";
	private Random randomGenerator = new Random();


	public AvversarioDifficile(String nome, Drawable imgAndroid) {
		super(nome, imgAndroid);
	}


	@Override
	public Carta primaMossa(Carta cartaBriscola) {
		ArrayList<Carta> c = getCarte();
		ArrayList<Carta> carteGiocatore = tavolo.giocatore.getCarte();
		int nc = c.size();

		if (nc <= 0) {
			return null;
		}

		// Each card's score is its worst case: the minimum puntiContro against every card in the
		// other player's hand, starting from 100. With results 5, -2 and 11 the score is -2. An
		// empty opposing hand leaves 100.
		int[] punti = new int[nc];
		for (int i=0; i<nc; i++) {
			punti[i] = 100;
			Carta carta = c.get(i);
			for (Carta cartaGiocatore : carteGiocatore) {
				int p = carta.puntiContro(cartaGiocatore, cartaBriscola);
				if (p < punti[i]) {
					punti[i] = p;
				}
			}
		}
		for (int i=0; i<nc; i++) {
			BriscolaApplication.log("Carta: " + i + " " + c.get(i) + " punteggio: " + punti[i]);
		}

		// ordinamento
		int i, j, ic;
		// ord starts as 0..nc-1 and only its entries are swapped, so c and punti stay in hand
		// order and are read through ord.
		int[] ord = new int[nc];

		for (i = 0; i < nc; i++) {
			ord[i] = i;
		}

		for (i = 0; i < nc - 1; i++) {
			for (j = i + 1; j < nc; j++) {
				if (punti[ord[j]] > punti[ord[i]]) {
					ic = ord[i];
					ord[i] = ord[j];
					ord[j] = ic;
				}
			}
		}
		for (int i1 = 0; i1 < nc; i1++) {
			int o = ord[i1];
			BriscolaApplication.log("Carta: " + o + " " + c.get(o) + " punteggio: " + punti[o]);
		}

		Carta ret = null; 
		// Cases 1-3 each draw their own random number and run with probability 0.7. All three
		// draws fail with probability 0.3*0.3*0.3 = 0.027, which goes straight to case 4.
		if (randomGenerator.nextFloat() < 0.7f) {
			// cerco di buttare una carta non briscola (o liscia) con punteggio positivo
			
			int pKo;
	
			/* CASO 1 */
			for (int i1 = 0; i1 < nc; i1++) {
				int o = ord[i1];
				Carta carta = c.get(o);
				pKo = punti[o];
				// se carta non e' briscola o liscia
				if ( (!carta.isBriscola(cartaBriscola)) || (carta.isLiscia()) ) {
					// Since the score is a minimum, a positive score means positive against every
					// opposing card.
					if (pKo > 0) {
						ret = carta;
						BriscolaApplication.log("... CASO 1");
						break;
					}
				}
			}
		}
		if (ret != null) {
			return ret;	
		}
		
		if (randomGenerator.nextFloat() < 0.7f) {
			int pKo;
			/* caso 2 */
			for (int i1 = 0; i1 < nc; i1++) {
				Carta carta = c.get(ord[i1]);
				pKo = punti[ord[i1]];
				// The card is skipped if the other hand holds any carico of its suit.
				if ((!carta.isCarico()) && (!carta.isBriscola(cartaBriscola))) {
					// controllo se non e' presente un carico del suo seme
					boolean caricoDelSeme = false;
					for (Carta cartaGiocatore : carteGiocatore) {
						if (carta.seme == cartaGiocatore.seme) {
							if (cartaGiocatore.isCarico()) {
								caricoDelSeme = true;
							}
						}
					}
					if (!caricoDelSeme) {
						// la carta e' buona da essere buttata...
						ret = carta;
						BriscolaApplication.log("... CASO 2");
						break;
					}
				}
			}
		}
		if (ret != null) {
			return ret;	
		}
		
		if (randomGenerator.nextFloat() < 0.7f) {
			/* caso 3 */
			for (int i1 = 0; i1 < nc; i1++) {
				Carta carta = c.get(ord[i1]);
				if ((carta.isBriscola(cartaBriscola)) && (!carta.isCarico())) {
					ret = carta;
					BriscolaApplication.log("... CASO 3");
					break;
				}
			}
		}
		if (ret != null) {
			return ret;	
		}
		
		/* caso 4 - uso la strategia di AvversarioMedio */
		BriscolaApplication.log("... CASO 4");
		return super.primaMossa(cartaBriscola);
	}

	
	public Carta secondaMossa(Carta cartaBanco, Carta cartaBriscola) {
		Carta ret = null;
		Carta carta;

		ArrayList<Carta> c = getCarte();
		Iterator<Carta> in = c.iterator();
		while (in.hasNext()) {
			carta = in.next();
			BriscolaApplication.log("Carta: " + carta);
		}

		if (cartaBanco.isBriscola(cartaBriscola)) {
			ret = getCartaPiuBassa();
			BriscolaApplication.log("... CASO 1");
		}
		if (ret != null) {
			return ret;
		}

		if (cartaBanco.isLiscia()) {
			// p starts at 0, so only a card scoring below zero can be picked. The lowest score
			// wins, and ties keep the earlier card.
			int p = 0;
			in = c.iterator();
			while (in.hasNext()) {
				carta = in.next();
				if (!carta.isBriscola(cartaBriscola)) {
					int pp = cartaBanco.puntiContro(carta, cartaBriscola);
					if (pp < p) {
						p = pp;
						ret = carta;
					}
				}
			}
		}
		if (ret != null) {
			BriscolaApplication.log("... CASO 2");
			return ret;
		}

		if (cartaBanco.isFigura()) {
			int p = 0;
			in = c.iterator();
			while (in.hasNext()) {
				carta = in.next();
				if (carta.seme == cartaBanco.seme) {
					int pp = cartaBanco.puntiContro(carta, cartaBriscola);
					if (pp < p) {
						p = pp;
						ret = carta;
					}
				}
			}
			// If nothing was found, the last non-carico trump in hand order is taken, because this
			// loop does not break.
			if (ret == null) {
				in = c.iterator();
				while (in.hasNext()) {
					carta = in.next();
					if ((carta.isBriscola(cartaBriscola)) && (!carta.isCarico())) {
						ret = carta;
					}
				}
			}
		}
		if (ret != null) {
			BriscolaApplication.log("... CASO 3");
			return ret;
		}

		if (cartaBanco.isCarico()) {
			ret = null;
			in = c.iterator();
			while (in.hasNext()) {
				carta = in.next();
				if (carta.seme == cartaBanco.seme) {
					// Takes the first higher same-suit card in hand order, not the lowest one that
					// would win.
					if (carta.getPeso() > cartaBanco.getPeso()) {
						ret = carta;
						break;
					}
				}
			}

			if (ret == null) {
				int p = 0;
				in = c.iterator();
				while (in.hasNext()) {
					carta = in.next();
					// Trumps with num 1 are excluded.
					if (carta.isBriscola(cartaBriscola) && carta.num != 1) {
						int pp = cartaBanco.puntiContro(carta, cartaBriscola);
						if (pp < p) {
							p = pp;
							ret = carta;
						}
					}
				}
			}
		}
		if (ret != null) {
			BriscolaApplication.log("... CASO 4");
			return ret;
		}

		BriscolaApplication.log("... CASO 5");
		return super.secondaMossa(cartaBanco, cartaBriscola);
	}

}
