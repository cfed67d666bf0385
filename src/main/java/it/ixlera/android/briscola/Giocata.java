/*
 * Holds one scored trick, two cards and the taker; verificaGiocata fills the first card slot with
 * the lead player's card.
 */
package it.ixlera.android.briscola;

public class Giocata {

    public static String TAG="Giocata";

    public Carta cartaGiocatore;
    public Carta cartaAvversario;
    public Giocatore vincente;

    public Giocata(Carta _cartaGiocatore, Carta _cartaAvversario, Giocatore _vincente) {
        cartaGiocatore=_cartaGiocatore;
        cartaAvversario=_cartaAvversario;
        vincente=_vincente;
    }

}
