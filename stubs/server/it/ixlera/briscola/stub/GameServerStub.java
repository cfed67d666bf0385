// Stand-in for the game's server (the .php pages the app calls; not part of the app, not rebuilt):
// a small JDK HTTPS server, in memory, that does the real relaying between players. It listens on
// 127.0.0.1:443, with the self-signed keystore beside it (the app calls https only); stubs/hosts
// points the app's host names here. Global params and ads config come from global_param.properties.
// Start it from the project's root:  java stubs/server/it/ixlera/briscola/stub/GameServerStub.java
package it.ixlera.briscola.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServerStub {

	static final String DIR = "stubs/server/";
	static final char[] PASSWORD = "briscola".toCharArray();

	private static HttpsServer https;

	// giocatori collegati (android_id -> campi del login)
	static final Map<String, Map<String, String>> collegati = new LinkedHashMap<>();
	// richieste e risposte di gioco: {mittente, destinatario, messaggio}
	static final List<String[]> connessioni = new ArrayList<>();
	// messaggi di gioco in attesa, per "mittente>destinatario"
	static final Map<String, List<String>> giocate = new HashMap<>();
	// coppie "mittente>destinatario" in cui il mittente ha avviato la partita (MSG_AVVIA_PARTITA)
	static final Set<String> avviate = new HashSet<>();
	// partite in corso: id -> {server, client}
	static final Map<Integer, String[]> partite = new HashMap<>();
	static int ultimaPartita = 0;
	// avatar acquistati: android_id -> avatar_id
	static final Map<String, String> avatar = new HashMap<>();
	// risultati ricevuti (fine, interrotta, cancellata, _vs_android_fine, post_avatar), nell'ordine
	public static final List<Map<String, String>> risultati = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		avvia();
		System.out.println("GameServerStub in ascolto su 127.0.0.1:443");
	}

	public static synchronized void avvia() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DIR + "stub-server.p12")) { ks.load(in, PASSWORD); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", GameServerStub::gestisci);
		https.start();
	}

	/** Ferma il server e ne svuota lo stato. */
	public static synchronized void ferma() {
		if (https != null) https.stop(0);
		https = null;
		collegati.clear(); connessioni.clear(); giocate.clear(); avviate.clear();
		partite.clear(); avatar.clear(); risultati.clear();
	}

	private static void gestisci(HttpExchange ex) throws IOException {
		String pagina = ex.getRequestURI().getPath();
		pagina = pagina.substring(pagina.lastIndexOf('/') + 1).replace(".php", "").replace("_android_briscola_", "");
		Map<String, String> p = new HashMap<>();
		leggiParametri(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
		if ("POST".equals(ex.getRequestMethod())) {
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			Charset cs = (ct != null && ct.contains("charset=")) ? Charset.forName(ct.substring(ct.indexOf("charset=") + 8).trim()) : StandardCharsets.UTF_8;
			leggiParametri(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), cs, p);
		}
		String risposta;
		synchronized (GameServerStub.class) {
			risposta = rispondi(pagina, p);
		}
		byte[] b = risposta.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (risposta.startsWith("<") ? "text/xml" : "text/plain") + "; charset=UTF-8");
		ex.sendResponseHeaders(risposta == NON_TROVATA ? 404 : 200, b.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(b); }
	}

	private static final String NON_TROVATA = "pagina sconosciuta";

	private static String rispondi(String pagina, Map<String, String> p) throws IOException {
		String id = p.getOrDefault("android_id", "");
		String dest = p.get("android_id_dest"), mitt = p.get("android_id_mitt");
		switch (pagina) {
			case "login":
				collegati.put(id, p);
				return "OK";
			case "logout":
				collegati.remove(id);
				return "OK";
			case "get_lista_avversari":
				StringBuilder xml = new StringBuilder("<giocatori>");
				for (Map<String, String> g : collegati.values()) {
					if (g.get("android_id").equals(id)) continue;
					xml.append("<giocatore>");
					for (String campo : new String[]{"android_id", "nome_giocatore", "bt_name", "country_code", "mazzo", "connection_type"})
						xml.append("<").append(campo).append(">").append(xml(g.getOrDefault(campo, ""))).append("</").append(campo).append(">");
					xml.append("</giocatore>");
				}
				return xml.append("</giocatori>").toString();
			case "check_partite":
				for (String[] partita : partite.values())
					if (partita[0].equals(id) || partita[1].equals(id)) return "KO";
				return "OK";
			case "write_conn":
				if (!collegati.containsKey(dest)) return "KO";   // destinatario non collegato
				connessioni.add(new String[]{mitt, dest, p.get("msg")});
				return "OK";
			case "read_conn_q":   // la richiesta di gioco ("0\t...") per chi chiede
			case "read_conn_a":   // la risposta ("1\t..." o "2\t...") per chi chiede
				for (String[] c : connessioni) {
					if (c[1].equals(id) && c[2].startsWith("0") == pagina.equals("read_conn_q")) {
						connessioni.remove(c);
						return URLEncoder.encode(c[2], "UTF-8");
					}
				}
				return "";
			case "remove_conn":
				connessioni.removeIf(c -> c[0].equals(id) || (c[1].equals(id) && !c[2].startsWith("0")));
				return "OK";
			case "write_play":
				giocate.computeIfAbsent(mitt + ">" + dest, k -> new ArrayList<>()).add(p.get("msg"));
				if (p.get("msg").startsWith("3\t")) avviate.add(mitt + ">" + dest);
				return "OK";
			case "read_play_multiple":
				List<String> coda = giocate.remove(mitt + ">" + dest);
				return coda == null ? "" : String.join("<>", coda);
			case "read_play_avvia":
				return avviate.remove(mitt + ">" + dest) ? "OK" : "KO";
			case "inizio":
				partite.put(++ultimaPartita, new String[]{p.get("android_id_server"), p.get("android_id_client")});
				return "" + ultimaPartita;
			case "fine":
			case "interrotta":
			case "cancellata":
				partite.remove(Integer.valueOf(p.getOrDefault("id_partita", "0")));
				// fall through
			case "_vs_android_fine":
				p.put("pagina", pagina);
				risultati.add(p);
				return "OK";
			case "post_avatar":
				avatar.put(id, p.get("avatar_id"));
				p.put("pagina", pagina);
				risultati.add(p);
				return "OK";
			case "get_avatar":
				return avatar.getOrDefault(id, "");
			case "get_global_param":
			case "get_ads_config":
				Properties prop = new Properties();
				try (InputStream in = new FileInputStream(DIR + "global_param.properties")) { prop.load(in); }
				StringBuilder s = new StringBuilder(pagina.equals("get_global_param") ? "<params>" : "");
				for (String nome : prop.stringPropertyNames()) {
					if (pagina.equals("get_ads_config") && !nome.startsWith("GBL_"))
						s.append(nome).append("=").append(prop.getProperty(nome)).append(";");
					if (pagina.equals("get_global_param") && nome.startsWith("GBL_"))
						s.append("<param><nome>").append(nome).append("</nome><tipo>").append(nome.startsWith("GBL_BOOL_") ? "boolean" : "int")
								.append("</tipo><valore>").append(prop.getProperty(nome)).append("</valore></param>");
				}
				return s.append(pagina.equals("get_global_param") ? "</params>" : "").toString();
			default:
				return NON_TROVATA;
		}
	}

	private static void leggiParametri(String testo, Charset cs, Map<String, String> p) {
		if (testo == null || testo.isEmpty()) return;
		for (String coppia : testo.split("&")) {
			int i = coppia.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(coppia.substring(0, i), cs), URLDecoder.decode(coppia.substring(i + 1), cs));
		}
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
