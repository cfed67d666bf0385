package it.ixlera.android.briscola;

import android.graphics.drawable.Drawable;

/**
 * Computer opponent that plays from its own thread. It waits until the table lets it move, then
 * asks the controller for a move. Subclasses decide which card to play.
 */
public abstract class Avversario extends Giocatore implements Runnable {
	public static String TAG = "Avversario";
	
	GestoreTavolo controllerTavolo;
	Thread threadAvversario;
	Drawable imgAndroid;
	Tavolo tavolo;
	
	public Avversario(String nome, Drawable imgAndroid) {
		super(nome);
		this.imgAndroid = imgAndroid;
	}

	
	/**
	 * Must be called before avvia(), because run() uses both tavolo and controllerTavolo.
	 */
	public void setGestoreTavolo(Tavolo tavolo, GestoreTavolo controllerTavolo) {
		this.tavolo = tavolo;
		this.controllerTavolo = controllerTavolo;
	}

	
	public void avvia() {
		// Each call starts a new thread running the same loop.
		threadAvversario = new Thread(this);
		threadAvversario.start();
	}
	
	
	@Override
	public void run() {
		BriscolaApplication.log("++"+TAG+".run()");
		
		while ((Thread.currentThread() != null) && (tavolo.isPartitaInCorso())) {
			BriscolaApplication.log("++"+TAG+".run() (inizio wait)");
			
			tavolo.waitForAvversarioAbilitato();
			
			BriscolaApplication.log("--"+TAG+".run() (fine wait)");
			// The match may have ended during the wait, so it is checked again before moving.
			if ((Thread.currentThread() != null) && (tavolo.isPartitaInCorso())) {
				controllerTavolo.mossaAvversario();
			}
		}
		BriscolaApplication.log("--"+TAG+".run()");
	}
	
	
	/**
	 * Sceglie la carta da giocare: se sul banco non c'e' ancora una carta
	 * cerca la prima mossa, altrimenti la seconda mossa.
	 * 
	 * @param cartaBanco carta gia' giocata sul tavolo, oppure null
	 * @param cartaBriscola carta che indica il seme di briscola
	 * @return carta da giocare
	 */
	public Carta scegliCartaDaGiocare(Carta cartaBanco, Carta cartaBriscola) {
		// No card on the table means this player leads.
		if (cartaBanco == null) {
			BriscolaApplication.log("Ricerca prima mossa...");
			return primaMossa(cartaBriscola);
		} else {
			BriscolaApplication.log("Ricerca seconda mossa...");
			return secondaMossa(cartaBanco, cartaBriscola);
		}
	}
	
	
	/**
	 * Questo metodo cerca la migliore carta da giocare per il primo giocatore
	 */
	public abstract Carta primaMossa(Carta cartaBriscola);
	
	
	/**
	 * Questo metodo cerca la migliore carta da giocare per il secondo giocatore
	 */
	public abstract Carta secondaMossa(Carta cartaBanco, Carta cartaBriscola);

	
}
