/*
 * Shows the ranked list of saved games for one game type. onCreate sets the layout and calls
 * inizializzaUI, which opens the application database and copies every row returned for
 * getTipoPartita into StatistichePartitaRow objects. It then closes the cursor and the database
 * and binds the rows to the list through a StatisticheAdapter. getTipoPartita is protected, so a
 * subclass can override it to list another game type on the same screen.
 */
package it.ixlera.android.briscola;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

public class StatVsWebActivity extends Activity {
	
	static public String TAG = "StatVsWebActivity";
	
	private ListView listStatistiche;
	
	protected BriscolaApplication app;
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.stat_vs_1);
		
		app = BriscolaApplication.getInstance();
		
		inizializzaUI();
		
	}

	private void inizializzaUI() {
		
		ArrayList<StatistichePartitaRow> arrayRows = new ArrayList<StatistichePartitaRow>();
		app.db.open();
		// 4 = partite giocate via Internet (le altre schede cambiano getTipoPartita)
		Cursor cursor = app.db.getAllEntriesPerTipo(getTipoPartita());
		// An empty result makes moveToFirst return false, so the adapter is still set but gets an
		// empty list and no rows show.
		if (cursor.moveToFirst()) {
			// The rank is the 1-based position in cursor order, not something computed from punti,
			// so the list follows whatever order getAllEntriesPerTipo returns.
			int nRank = 0;
			do {
				StatistichePartitaRow row = new StatistichePartitaRow();
				nRank++;
				row.rank = nRank;
				row.nome = cursor.getString(BriscolaDBAdapter.NOME_COLUMN);
				row.punti = cursor.getInt(BriscolaDBAdapter.PUNTI_COLUMN);
				row.durata = cursor.getLong(BriscolaDBAdapter.DURATA_COLUMN);
				row.giorno = cursor.getLong(BriscolaDBAdapter.GIORNO_COLUMN);
				row.avversario = cursor.getString(BriscolaDBAdapter.AVVERSARIO_COLUMN);
				arrayRows.add(row);
				
			} while (cursor.moveToNext());
		}
		// Every value has already been copied into plain row objects, so the cursor and database
		// can be closed before the adapter reads anything.
		cursor.close();
		app.db.close();
		int resource = R.layout.statistiche_row_vs_1;
		int textViewResourceId = R.id.tvRank; 
		StatisticheAdapter adapter = new StatisticheAdapter(StatVsWebActivity.this, 
				resource, 
				textViewResourceId, 
				arrayRows);
		
		listStatistiche = (ListView) findViewById(R.id.listStatistiche);
		listStatistiche.setAdapter(adapter);

		
	}
	
	protected int getTipoPartita() {
		return BriscolaApplication.GIOCA_VS_INTERNET;
	}

}
