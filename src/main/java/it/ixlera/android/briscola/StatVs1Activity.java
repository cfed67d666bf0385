package it.ixlera.android.briscola;

/**
 * Statistiche delle partite tra due giocatori sullo stesso device.
 */
public class StatVs1Activity extends StatVsWebActivity {

	@Override
	protected int getTipoPartita() {
		return BriscolaApplication.GIOCA_VS_1;
	}
}
