package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import it.ixlera.android.briscola.BriscolaApplication;
import it.ixlera.android.briscola.DonationActivity;
import it.ixlera.android.briscola.web.WebServerConnection;
import it.ixlera.briscola.stub.GameServerStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** I risultati che l'app invia al server di gioco (il sostituto in stubs/server): donazione e partita vs Android. */
@RunWith(RisultatiServerTest.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RisultatiServerTest {

	/**
	 * Lascia org.apache.http al class path (httpclient 4.5): nel sandbox android-all darebbe le sue
	 * vecchie classi ssl, che httpclient non sa usare, e le chiamate https al server fallirebbero.
	 * Anche una classe per nome: la cache dei sandbox confronta le classi, non i pacchetti.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> c) throws InitializationError { super(c); }
		@Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m)).doNotAcquirePackage("org.apache.http.")
					.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
		}
	}

	@BeforeClass public static void avviaServer() throws Exception { GameServerStub.avvia(); }
	@AfterClass public static void fermaServer() { GameServerStub.ferma(); }

	/** Aspetta (al massimo 10 s) che il server riceva dall'android id dato un risultato della pagina data. */
	static Map<String, String> risultato(String pagina, String androidId) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (GameServerStub.class) {
				for (Map<String, String> r : GameServerStub.risultati) if (pagina.equals(r.get("pagina")) && androidId.equals(r.get("android_id"))) return r;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nessun " + pagina);
	}

	@Test
	public void acquistoInSospesoConsumatoEInviatoAlServer() throws Exception {
		String sku = "it.ixlera.android.briscola.avatar_2_005";
		BillingClient.catalogo.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"price\":\"US$1.99\"}"));
		BillingClient.acquisti.add(new Purchase("{\"orderId\":\"GPA.1234\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"tok-1\"}", "firma"));
		try {
			Robolectric.buildActivity(DonationActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idle();
			// la seconda apertura trova il client pronto e verifica gli acquisti in sospeso
			Robolectric.buildActivity(DonationActivity.class).setup();
			Map<String, String> r = risultato("post_avatar", new WebServerConnection(BriscolaApplication.getInstance()).MY_ANDROID_ID);
			assertTrue(BillingClient.acquisti.isEmpty());
			assertEquals("2", r.get("avatar_type"));
			assertEquals(sku, r.get("avatar_id"));
			assertEquals("tok-1", r.get("purchase_token"));
			assertEquals("GPA.1234", r.get("order_id"));
			assertEquals("US$1.99", r.get("prezzo"));
		} finally {
			BillingClient.catalogo.clear();
			BillingClient.acquisti.clear();
		}
	}

	@Test
	public void fineVsAndroidArrivaAlServer() throws Exception {
		BriscolaApplication app = BriscolaApplication.getInstance();
		app.prefs.edit().putString("PREF_TIPO_AVVERSARIO", "Difficile").commit();
		WebServerConnection wsc = new WebServerConnection(app);
		wsc.sendFinePartitaVsAndroid(71, 300000L);
		Map<String, String> r = risultato("_vs_android_fine", wsc.MY_ANDROID_ID);
		assertEquals("71", r.get("punti"));
		assertEquals("300000", r.get("durata"));
		assertEquals("2", r.get("avversario"));
		assertEquals("0", r.get("stato"));
	}
}
