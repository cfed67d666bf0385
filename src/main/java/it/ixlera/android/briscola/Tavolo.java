/*
 * Models the shared card table for two players and acts as a monitor between the threads that play
 * and manage a game. Every method that changes state is synchronized and ends with notifyAll, and
 * the wait methods loop until their condition holds or the game has ended. A game runs in this
 * order: reset (called from the constructor), distribuisciCarte, iniziaNuovaMano, one mossa per
 * player, iniziaVerifica and concludiVerifica. concludiPartita ends the game. isAbilitato decides,
 * from nCarteSulTavolo and the leading player, which player may move next.
 */
package it.ixlera.android.briscola;

import java.util.ArrayList;
import java.util.Date;

public class Tavolo {
	
	static public String TAG = "Tavolo";
	
	Giocatore giocatore, avversario;
	Mazzo mazzo;
	ArrayList<Giocata> giocate;
	Carta briscola;
	Giocatore giocatoreDiMano, giocatoreNonDiMano;
	String giocatoreCheGuarda;
	/**
	 * Cards played in the current hand: 0 at the start, 1 after the leader moves, 2 once both have
	 * played. -1 after concludiVerifica or concludiPartita means no player is enabled until the
	 * next iniziaNuovaMano.
	 */
	int nCarteSulTavolo;
	boolean bPartitaInCorso, bVerificaInCorso;
	/**
	 * timeInizioGiocata is when the current move's timer started; mossa charges the elapsed time
	 * to the player who moves.
	 */
	long durataPartita, timeInizioGiocata;

	public Tavolo(Giocatore _g1, Giocatore _g2) {
		
		BriscolaApplication.log("Tavolo.new()");
		
		giocatore = _g1;
		avversario = _g2;
		
		reset();
		
	}

	synchronized public void reset() {

		BriscolaApplication.log("Tavolo.reset()");

		durataPartita = 0;
		nCarteSulTavolo = 0;
		bPartitaInCorso = true;
		bVerificaInCorso = false;
		giocatoreCheGuarda = null;
		
		giocate = new ArrayList<Giocata>();
		mazzo = new Mazzo();
		briscola = null;
		
		// notifyAll wakes any thread blocked in a wait method so it re-checks its condition
		// against the fresh state.
		notifyAll();
	}
	
	synchronized public void distribuisciCarte() {
		mazzo.mischia();
		// Each player is dealt three cards in turn before the trump card is chosen from the deck.
		for(int i = 1; i <= 3; i++) {
			giocatore.pescaCarta(mazzo.pesca());
			avversario.pescaCarta(mazzo.pesca());
		}
		briscola = mazzo.scegliBriscola();
	}
	
	
	synchronized public void iniziaNuovaMano(Giocatore _giocatoreDiMano) {
		
		BriscolaApplication.log("Tavolo.iniziaNuovaMano()");
		
		timeInizioGiocata = new Date().getTime();

		giocatoreDiMano = _giocatoreDiMano;
		if (giocatoreDiMano == giocatore) {
			giocatoreNonDiMano = avversario;
		} else {
			giocatoreNonDiMano = giocatore;
		}

		nCarteSulTavolo = 0;
		// Clearing both played cards at the start of a hand lets the hand's cards be read as null
		// until each player moves.
		giocatore.giocaCarta(null, -1);
		avversario.giocaCarta(null, -1);

		notifyAll();
	}

	synchronized public void iniziaVerifica() {
		BriscolaApplication.log("Tavolo.iniziaVerifica()");
		bVerificaInCorso = true;
		
		notifyAll();
	}

	synchronized public void concludiVerifica() {
		BriscolaApplication.log("Tavolo.concludiVerifica()");
		bVerificaInCorso = false;
		nCarteSulTavolo = -1;
		giocatore.giocaCarta(null, -1);
		avversario.giocaCarta(null, -1);
		
		notifyAll();
	}
	
	synchronized public void concludiPartita() {
		BriscolaApplication.log("Tavolo.concludiPartita()");
		bPartitaInCorso = false;
		nCarteSulTavolo = -1;
		giocatore.giocaCarta(null, -1);
		avversario.giocaCarta(null, -1);
		
		notifyAll();
	}

	synchronized public boolean isAbilitato(Giocatore giocatore) {
		
		// The leader may play only with no cards down, and the other player only after exactly one
		// card is down. For example, with nCarteSulTavolo at 1, only the player who is not leading
		// is enabled.
		boolean bAbilitatoDaMano = giocatoreDiMano == giocatore 
				&& nCarteSulTavolo == 0;
		
		boolean bAbilitatoSeNonDiMano = giocatoreDiMano != giocatore 
				&& nCarteSulTavolo == 1;
		return bPartitaInCorso && (bAbilitatoDaMano || bAbilitatoSeNonDiMano);
	}

	synchronized public boolean isGiocatoreAbilitato() {
		
		return isAbilitato(giocatore);
	}

	synchronized public boolean isAvversarioAbilitato() {
		
		return isAbilitato(avversario);
	}
	
	synchronized public void waitForAvversarioAbilitato() {

		BriscolaApplication.log("+Tavolo.waitForAvversarioAbilitato() (inizio wait)");
		// The loop re-checks after every wake-up because notifyAll wakes all waiters. An interrupt
		// is ignored and the loop keeps waiting, and it exits early once the game ends.
		while(bPartitaInCorso && !isAvversarioAbilitato()) {
			try {
				wait();
			} catch (InterruptedException e) {
			}	
		}
		BriscolaApplication.log("-Tavolo.waitForAvversarioAbilitato() (fine wait)");
	}

	synchronized public void waitForGestoreAbilitato() {

		BriscolaApplication.log("+Tavolo.waitForGestoreAbilitato() (inizio wait)");
		// Waits until both cards are down and no verification is running. Because concludiVerifica
		// sets the count to -1, the next wait blocks again until the next hand's two moves.
		while(bPartitaInCorso && (nCarteSulTavolo < 2
				|| bVerificaInCorso)) {
			try {
				wait();
			} catch (InterruptedException e) {
			}	
		}
		BriscolaApplication.log("-Tavolo.waitForGestoreAbilitato() (fine wait)");
	}

	synchronized public void waitForFineVerifica() {

		BriscolaApplication.log("+Tavolo.waitForFineVerifica() (inizio wait)");
		while(bPartitaInCorso
				&& bVerificaInCorso) {
			try {
				wait();
			} catch (InterruptedException e) {
			}	
		}
		BriscolaApplication.log("-Tavolo.waitForFineVerifica() (fine wait)");
	}
	
	synchronized public boolean isPartitaInCorso() {
		return bPartitaInCorso;
	}
	
	public boolean isMazzoFinito() {
		return !mazzo.hasCarte();
	}
	
	synchronized public void setGiocatoreCheGuarda(String _nomeGiocatoreCheGuarda) {
		giocatoreCheGuarda = _nomeGiocatoreCheGuarda;
		notifyAll();
	}
		
	synchronized public void mossa(Giocatore giocatore, Carta carta, int nPosizione) {
		
		BriscolaApplication.log("Tavolo.mossa() - " + giocatore.nome + " - " + carta);

		giocatore.giocaCarta(carta, nPosizione);
		
		nCarteSulTavolo += 1;
		
		long timeFineGiocata = new Date().getTime();
		// The mover is charged the time since the timer last started, and the timer then restarts
		// for the next move. The leader's time is counted from iniziaNuovaMano.
		giocatore.tempo += timeFineGiocata - timeInizioGiocata;
		
		timeInizioGiocata = new Date().getTime();

		notifyAll();

	}

	/**
	 * Returns the total points of both cards, positive if g1 takes the trick and negative
	 * otherwise. For example, g1 a three and g2 an ace of another suit, neither trump, gives +21.
	 */
	public int puntiG1(Carta g1, Carta g2) {
		
		int nPuntiGiocata = calcolaPunti(g1) 
							+ calcolaPunti(g2);
		boolean bG1Vincente = isCarta1Vincente(g1, g2);
		return bG1Vincente ? nPuntiGiocata : -nPuntiGiocata;
	}

	public boolean isCarta1Vincente(Carta g1, Carta g2) {
		boolean bG1Vincente;
		
		if (g1.seme == g2.seme) {
			// For cards of the same suit, the higher getPeso wins, so the card points in
			// calcolaPunti do not decide the trick.
			int nPesoG1 = g1.getPeso();
			int nPesoG2 = g2.getPeso();
			bG1Vincente = nPesoG1 > nPesoG2;
		} else {
			// a semi diversi vince la prima carta, salvo briscola giocata solo dalla seconda
			bG1Vincente = (g1.seme == briscola.seme || g2.seme != briscola.seme);
		}
		return bG1Vincente;
	}

	public int calcolaPunti(Carta carta) {
		if (carta == null) {
			return 0;
		}
		
		// Only these card numbers score, and everything else counts 0. A null card also counts 0,
		// so an empty slot adds nothing.
		switch(carta.num) {
			case 1: return 11;
			case 3: return 10;
			case 10: return 4;
			case 9: return 3;
			case 8: return 2;
		}
		return 0;
	}
	
	public Carta getCarta(Giocatore g, int s) {
		return g.getCarta(s);
	}
	
	public Carta getCartaGiocatore(int s) {
		return getCarta(giocatore, s);
	}

	public Carta getCartaAvversario(int s) {
		return getCarta(avversario, s);
	}

	private String dumpCarta(Giocatore g, int s) {
		String result;
		// An empty slot gives an empty string, so callers can print it without a null check.
		if (g.getCarta(s) != null) {
				result = g.getCarta(s).toString();
		} else {
			result = "";
		}		
		return result;
	}

	public String dumpCartaGiocatore(int s) {
		return dumpCarta(giocatore, s);
	}

	public String dumpCartaAvversario(int s) {
		return dumpCarta(avversario, s);
	}

	public Carta getCartaGiocata(Giocatore g) {
		return g.getCartaGiocata();
	}
	
	public Carta getCartaGiocataGiocatore() {
		return getCartaGiocata(giocatore);
	}

	public Carta getCartaGiocataAvversario() {
		return getCartaGiocata(avversario);
	}
	   
	private String dumpCartaGiocata(Giocatore g) {
		String result;
		if (g.getCartaGiocata() != null) {
				result = g.getCartaGiocata().toString();
		} else {
			result = "";
		}		
		return result;
	}

	public String dumpCartaGiocataGiocatore() {
		return dumpCartaGiocata(giocatore);
	}

	public String dumpCartaGiocataAvversario() {
		return dumpCartaGiocata(avversario);
	}

	public String dumpBriscola() {
		return briscola.toString();
	}
	
	/**
	 * Builds a debug text of the table: the last recorded giocata, both players, the deck and the
	 * leader, with the outcome once the game is over. It reads giocatoreDiMano, so it needs
	 * iniziaNuovaMano to have run first.
	 */
	public String dumpTavolo() {
		
		String result = "";
		if (giocate.size() > 0) {
			Giocata ultimaGiocata = giocate.get(giocate.size() - 1);
			result += "---------------------------------\n";
			result += "Ultima giocata: " ;
			result += "G<" + ultimaGiocata.cartaGiocatore + "> ";
			result += "A<" + ultimaGiocata.cartaAvversario + ">\n";
		} else {
			result += "---------------------------------\n";
		}
		result += giocatore.dumpNomePunti();
		result += avversario.dumpNomePuntiCarte();
		result += "Mazzo " + mazzo.dumpMazzoPerPartita(false);
		result += "Mano: " + this.giocatoreDiMano.nome + "\n";
		
		if (!bPartitaInCorso) {
			result += "==FINE PARTITA==\n";
			Giocatore vincitore;
			// A tie picks avversario as vincitore, but the equality check below prints Pareggio
			// instead, so that choice is never shown.
			if (this.giocatore.punteggio > avversario.punteggio) {
				vincitore = this.giocatore;
			} else {
				vincitore = avversario;
			}
			if (this.giocatore.punteggio == avversario.punteggio) {
				result += "Pareggio !!";
			} else {
				result += "Vince: " + vincitore.nome + "\n";				
			}
		}
		return result;
		
	}	

}
