/*
 * Keeps one player's three-slot hand, the card last played and the running score. pescaCarta fills
 * the first empty slot, giocaCarta empties a slot and remembers the card, and the finder methods
 * scan getCarte() for the lowest-weight card, optionally filtered by the briscola's suit.
 */
package it.ixlera.android.briscola;

import java.util.ArrayList;

public class Giocatore {

    public static String TAG="Giocatore";

    private Carta cartaGiocata;
    private Carta[] carte;

    /**
     * Loop counter reused by every loop in the class; it carries no meaning between calls.
     */
    private int indice;

    // codice paese del giocatore
    public String mCountryCode;

    int punteggio;
    int tempo;

    public String nome;

    public Giocatore(String _nome) {
        nome = _nome;
        reset();
    }

    public void reset()
    {
        punteggio=0;
        tempo=0;

        carte = new Carta[3];
        for(indice=0; indice<3; indice++)
            carte[indice] = null;

        cartaGiocata = null;
    }

    public void pescaCarta(Carta _carta){
        // When all three slots are full the card is dropped without notice.
        for(indice=0; indice<3; indice++)
            if (carte[indice]==null) {
                carte[indice]=_carta;
                break;
            }
    }

    // se l'indice non è valido cerca la carta tra quelle in mano
    public void giocaCarta(Carta carta, int idCarta)
    {
        // An index from 0 to 2 clears that slot without checking which card is there; any other
        // index clears the first slot holding the same object reference, and if none matches the
        // hand stays unchanged.
        cartaGiocata = carta;
        if (idCarta>=0 && idCarta < 3) carte[idCarta]=null;
        else
        for(indice=0; indice<3; indice++)
            if (carte[indice]==carta) {
                carte[indice]=null;
                break;
            }
    }

    public Carta getCarta(int _id){      
        // An id of 3 or more gives null; negative ids are not filtered and throw
        // ArrayIndexOutOfBoundsException.
        if (_id < 3) return carte[_id];
		else return null;
    }

    public Carta getCartaPiuBassa(){
		ArrayList<Carta> carteTmp = getCarte();
		// Needs at least one card in hand, since get(0) throws on an empty list; on equal weight
		// the earliest slot is kept.
		Carta cartaPiuBassa = carteTmp.get(0);
		for (Carta tmpCarta : carteTmp) {
			if (tmpCarta.getPeso()<cartaPiuBassa.getPeso())
				cartaPiuBassa = tmpCarta;
		}
		return cartaPiuBassa;
	}

	public Carta getCartaPiuBassaNoBriscola(Carta _briscola) {
		Carta carta = null;

		for (Carta tmpCarta : getCarte()) {
			// Returns null when the hand is empty or every card shares the briscola's suit.
			if (tmpCarta.seme!=_briscola.seme)
				if (carta == null || tmpCarta.getPeso()<carta.getPeso())
					carta = tmpCarta;
		}

		return (carta);
	}

	public Carta getBriscolaPiuBassa(Carta _briscola) {
		Carta carta = null;

		for (Carta tmpCarta : getCarte()) {
			// Returns null when no card in hand shares the briscola's suit.
			if (tmpCarta.seme==_briscola.seme)
				if (carta==null || tmpCarta.getPeso()<carta.getPeso())
					carta = tmpCarta;
		}

		return (carta);
	}

	public Carta getCartaGiocata(){
		return cartaGiocata;
	}
 
	public void prendePunti(int p){
		punteggio += p;
	}
	
	public int numCarte(){
		int c=0;
		for(indice=0; indice<3; indice++)
		if (carte[indice]!=null) c++;
		return c;
	}

	// get elenco delle carte (arrayList)
	public ArrayList<Carta> getCarte(){
		ArrayList<Carta> carteTmp = new ArrayList<Carta>();
		for(indice=0; indice<3; indice++)
			if (carte[indice]!=null) carteTmp.add(carte[indice]);
		return carteTmp;
	}
	
	// dump giocatore
	public String dumpNomePunti(){
		return "Giocatore: " + nome + " (P=" + punteggio + ")\n";
	}
	
	public String dumpNomePuntiCarte(){
		String tmp = "Giocatore: " + nome + " (P=" + punteggio + ")\n";
		
		tmp += "Carte: ";
		for(indice=0; indice<3; indice++) tmp += carte[indice] + ", ";
		tmp += "\n";
		
		return tmp;
	}

    public void send(int _codice, String _msg)
    {
    }

 
}
