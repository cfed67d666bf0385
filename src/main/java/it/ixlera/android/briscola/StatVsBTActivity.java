package it.ixlera.android.briscola;

/**
 * Statistiche delle partite via bluetooth.
 */
public class StatVsBTActivity extends StatVsWebActivity {

	@Override
	protected int getTipoPartita() {
		return BriscolaApplication.GIOCA_VS_BLUETOOTH;
	}
}
