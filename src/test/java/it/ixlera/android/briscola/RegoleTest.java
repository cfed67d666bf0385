package it.ixlera.android.briscola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.android.billingclient.api.RisultatiServerTest;

import it.ixlera.android.briscola.web.WebServerConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/** Le regole su cui poggiano le partite: mazzo, presa, scelte dei livelli, conti di fine partita. */
@RunWith(RisultatiServerTest.Runner.class)	// la post https di fine partita come su Android
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RegoleTest {

	private final BriscolaApplication app = BriscolaApplication.getInstance();
	private final Mazzo m = new Mazzo();

	private Carta c(int num, String seme) {
		return m.getCarta(num, seme);
	}

	private static Giocatore mano(Giocatore g, Carta... carte) {
		for (Carta carta : carte) g.pescaCarta(carta);
		return g;
	}

	@Test
	public void mazzo() {
		Set<String> diverse = new HashSet<String>();
		Tavolo t = new Tavolo(new Giocatore("a"), new Giocatore("b"));
		Mazzo mazzo = t.mazzo;
		while (mazzo.hasCarte()) {
			Carta carta = mazzo.pesca();
			diverse.add(carta.toString());
			assertTrue(carta.seme == Mazzo.BASTONI || carta.seme == Mazzo.COPPE || carta.seme == Mazzo.DENARI || carta.seme == Mazzo.SPADE);
		}
		assertEquals(40, diverse.size());

		// dopo la distribuzione 34 carte (pari); la briscola resta in fondo e si pesca per ultima
		t.reset();
		t.distribuisciCarte();
		assertEquals(34, t.mazzo.size());
		Carta ultima = null;
		while (t.mazzo.hasCarte()) ultima = t.mazzo.pesca();
		assertSame(t.briscola, ultima);
		// per valore (seme letto dalla rete: stringa uguale, non la stessa) torna l'istanza del mazzo
		assertSame(ultima, t.mazzo.getCarta(ultima.num, new String(ultima.seme)));
	}

	@Test
	public void presaEPunti() {
		Tavolo t = new Tavolo(new Giocatore("a"), new Giocatore("b"));
		t.briscola = c(5, Mazzo.DENARI);
		assertTrue(t.isCarta1Vincente(c(3, Mazzo.COPPE), c(10, Mazzo.COPPE)));	// il tre batte il re
		assertFalse(t.isCarta1Vincente(c(3, Mazzo.COPPE), c(1, Mazzo.COPPE)));	// solo l'asso batte il tre
		assertTrue(t.isCarta1Vincente(c(2, Mazzo.COPPE), c(1, Mazzo.SPADE)));		// semi diversi: vince la prima
		assertFalse(t.isCarta1Vincente(c(1, Mazzo.COPPE), c(2, Mazzo.DENARI)));	// salvo briscola della seconda
		assertTrue(t.isCarta1Vincente(c(4, Mazzo.DENARI), c(1, Mazzo.SPADE)));		// briscola della prima
		assertEquals(21, t.puntiG1(c(1, Mazzo.COPPE), c(3, Mazzo.COPPE)));
		assertEquals(-4, t.puntiG1(c(10, Mazzo.COPPE), c(2, Mazzo.DENARI)));
		int totale = 0;
		for (String seme : Mazzo.SEMI) for (int n = 1; n <= 10; n++) totale += t.calcolaPunti(c(n, seme));
		assertEquals(120, totale);
	}

	@Test
	public void sceltaDeiLivelli() {
		Carta bri = c(5, Mazzo.DENARI);
		// Facile: risponde con una piu' alta dello stesso seme, se c'e'
		Avversario f = (Avversario) mano(new AvversarioFacile("f", null), c(2, Mazzo.SPADE), c(9, Mazzo.COPPE), c(4, Mazzo.BASTONI));
		assertSame(c(9, Mazzo.COPPE), f.scegliCartaDaGiocare(c(8, Mazzo.COPPE), bri));
		assertTrue(f.getCarte().contains(f.scegliCartaDaGiocare(c(10, Mazzo.COPPE), bri)));	// se no a caso

		// Medio: di mano la piu' bassa non briscola, o la briscola piu' bassa
		Avversario md = (Avversario) mano(new AvversarioMedio("m", null), c(1, Mazzo.DENARI), c(9, Mazzo.COPPE), c(6, Mazzo.SPADE));
		assertSame(c(6, Mazzo.SPADE), md.scegliCartaDaGiocare(null, bri));
		Avversario solo = (Avversario) mano(new AvversarioMedio("m", null), c(1, Mazzo.DENARI), c(7, Mazzo.DENARI));
		assertSame(c(7, Mazzo.DENARI), solo.scegliCartaDaGiocare(null, bri));
		assertSame(c(9, Mazzo.COPPE), md.scegliCartaDaGiocare(c(8, Mazzo.COPPE), bri));	// piu' alta dello stesso seme
		assertSame(c(1, Mazzo.DENARI), md.scegliCartaDaGiocare(c(3, Mazzo.BASTONI), bri));	// carico: briscola
		assertSame(c(6, Mazzo.SPADE), md.scegliCartaDaGiocare(c(4, Mazzo.BASTONI), bri));	// liscio: la piu' bassa

		// Difficile, seconda mossa
		Avversario d = (Avversario) mano(new AvversarioDifficile("d", null), c(1, Mazzo.COPPE), c(6, Mazzo.COPPE), c(9, Mazzo.DENARI));
		assertSame(c(6, Mazzo.COPPE), d.scegliCartaDaGiocare(c(7, Mazzo.DENARI), bri));	// briscola sul banco: la piu' bassa
		assertSame(c(1, Mazzo.COPPE), d.scegliCartaDaGiocare(c(2, Mazzo.COPPE), bri));	// liscio: lo prende coi punti
		assertSame(c(1, Mazzo.COPPE), d.scegliCartaDaGiocare(c(10, Mazzo.COPPE), bri));	// figura: stesso seme
		assertSame(c(9, Mazzo.DENARI), d.scegliCartaDaGiocare(c(9, Mazzo.SPADE), bri));	// figura: briscola non carica
		assertSame(c(1, Mazzo.COPPE), d.scegliCartaDaGiocare(c(3, Mazzo.COPPE), bri));	// carico: piu' alta
		assertSame(c(9, Mazzo.DENARI), d.scegliCartaDaGiocare(c(3, Mazzo.SPADE), bri));	// carico: briscola non asso
		Avversario d2 = (Avversario) mano(new AvversarioDifficile("d", null), c(1, Mazzo.DENARI), c(6, Mazzo.COPPE));
		assertSame(c(6, Mazzo.COPPE), d2.scegliCartaDaGiocare(c(2, Mazzo.BASTONI), bri));	// altrimenti come Medio
		// Difficile, prima mossa: guarda le carte del giocatore; non apre mai con un carico di briscola
		Tavolo t = new Tavolo(mano(new Giocatore("g"), c(10, Mazzo.COPPE), c(9, Mazzo.COPPE)), d2);
		mano(d2, c(4, Mazzo.SPADE));
		d2.setGestoreTavolo(t, null);
		for (int i = 0; i < 20; i++) assertSame(c(4, Mazzo.SPADE), d2.scegliCartaDaGiocare(null, bri));
		// prima mossa, caso 1: la carta col punteggio migliore contro tutte quelle del giocatore (l'asso)
		Avversario d3 = (Avversario) mano(new AvversarioDifficile("d", null), c(8, Mazzo.COPPE), c(1, Mazzo.COPPE), c(10, Mazzo.COPPE));
		d3.setGestoreTavolo(new Tavolo(mano(new Giocatore("g"), c(2, Mazzo.SPADE)), d3), null);
		ReflectionHelpers.setField(d3, "randomGenerator", new Random() {
			@Override public float nextFloat() { return 0f; }	// i casi 1-3 si tentano sempre
		});
		assertSame(c(1, Mazzo.COPPE), d3.scegliCartaDaGiocare(null, bri));
	}

	// ultima mano della partita contro Android al livello dato, coi punti dati prima della mano (che ne vale 0)
	private void ultimaMano(String livello, int puntiG, int puntiA) {
		app.prefs.edit().putString("PREF_TIPO_AVVERSARIO", livello).commit();
		app.tipoPartita = 1;
		app.speedFactor = 0f;
		Tavolo t = app.creaNuovoTavolo(null);
		while (t.mazzo.hasCarte()) t.mazzo.pesca();
		t.briscola = t.mazzo.getCarta(1, Mazzo.DENARI);
		t.giocatore.punteggio = puntiG;
		t.avversario.punteggio = puntiA;
		mano(t.giocatore, t.mazzo.getCarta(2, Mazzo.COPPE));
		mano(t.avversario, t.mazzo.getCarta(4, Mazzo.COPPE));
		t.iniziaNuovaMano(t.giocatore);
		t.mossa(t.giocatore, t.giocatore.getCarta(0), 0);
		t.mossa(t.avversario, t.avversario.getCarta(0), 0);
		GestoreTavolo g = new GestoreTavolo();
		g.tavolo = t;
		g.setWebServerConnection(new WebServerConnection(app));
		g.verificaGiocata();
		assertFalse(t.isPartitaInCorso());
	}

	// righe dello storico tipo 1; ognuna ha nome e punti del vincitore
	private int righeTipo1() {
		app.db.open();
		Cursor righe = app.db.getAllEntriesPerTipo(1);
		int n = righe.getCount();
		String[] vincitori = {"Giocatore 1", "Android Difficile"};
		for (int i = 0; righe.moveToNext(); i++) {
			assertEquals(vincitori[i], righe.getString(BriscolaDBAdapter.NOME_COLUMN));
			assertEquals(70, righe.getInt(BriscolaDBAdapter.PUNTI_COLUMN));
		}
		righe.close();
		app.db.close();
		return n;
	}

	@Test
	public void contiDiFinePartita() {
		ultimaMano("Facile", 70, 50);
		assertEquals(1, app.prefs.getInt(BriscolaApplication.PREF_VITTORIE, 0));
		assertEquals(1, app.prefs.getInt("MY_EASY_VITTORIE", 0));
		assertEquals(1, righeTipo1());

		ultimaMano("Medio", 60, 60);	// pareggio: contato, ma nessuna riga nello storico
		assertEquals(1, app.prefs.getInt(BriscolaApplication.PREF_PAREGGI, 0));
		assertEquals(1, app.prefs.getInt("MY_MEDIUM_PAREGGI", 0));
		assertEquals(1, righeTipo1());

		ultimaMano("Difficile", 50, 70);
		assertEquals(1, app.prefs.getInt(BriscolaApplication.PREF_SCONFITTE, 0));
		assertEquals(1, app.prefs.getInt("MY_DIFFICULT_SCONFITTE", 0));
		assertEquals(2, righeTipo1());
		assertEquals(1, app.prefs.getInt(BriscolaApplication.PREF_VITTORIE, 0));
		assertEquals(3, app.nPartiteGiocate);
	}
}
