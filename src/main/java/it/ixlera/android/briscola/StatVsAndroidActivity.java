package it.ixlera.android.briscola;

/**
 * Statistiche delle partite contro Android.
 */
public class StatVsAndroidActivity extends StatVsWebActivity {

	@Override
	protected int getTipoPartita() {
		return BriscolaApplication.GIOCA_VS_ANDROID;
	}
}
