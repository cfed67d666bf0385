package it.ixlera.android.briscola.web;

/**
 * Messaggio ricevuto dal server, come lo salva BriscolaDBAdapter.insertMessaggio.
 */
public class MessaggioData {

	public int msgId;
	public String mittente;
	public String titolo;
	public String messaggio;
	public long dataMessaggio;

	public long getDataMessaggio() {
		return dataMessaggio;
	}
}
