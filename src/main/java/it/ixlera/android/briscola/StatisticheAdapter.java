/*
 * Turns StatistichePartitaRow objects into rows for a ListView. The constructor keeps the layout
 * id so getView can inflate it when the list has no recycled view to pass in. getView then fills
 * only the TextViews that layout actually contains, so layouts with different sets of columns can
 * share this adapter. The rows come from the list handed to the constructor, and each one is read
 * through getItem.
 */
package it.ixlera.android.briscola;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class StatisticheAdapter extends ArrayAdapter<StatistichePartitaRow> {
	
	static public String TAG = "StatisticheAdapter";
	
	/**
	 * This is the same layout id given to the super constructor, kept so getView can inflate new
	 * rows from it.
	 */
	int resource;

	
	public StatisticheAdapter(Context _context, int _resource, 
			int textViewResourceId, 
			List<StatistichePartitaRow> statisticheArray) {
		super(_context, _resource, textViewResourceId, statisticheArray);
		resource = _resource;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
           // The parent tries to help our subclass reuse existing views.

		StatistichePartitaRow row = getItem(position);
       LinearLayout rowLayout;
       // A recycled view comes from an earlier call of this method, so casting it back to
       // LinearLayout relies on the layout's root being a LinearLayout.
       if (convertView == null) { // if it's not recycled,
             rowLayout = new LinearLayout(getContext());
             String inflater = Context.LAYOUT_INFLATER_SERVICE;
             LayoutInflater li;
             li = (LayoutInflater)getContext().getSystemService(inflater);
             // With a null root, the view is not attached to a parent, and the ListView adds it
             // itself.
             rowLayout = (LinearLayout) li.inflate(resource, null, true);
       } else {
             rowLayout = (LinearLayout) convertView;
       }
           
       TextView tvRank = (TextView) rowLayout.findViewById(R.id.tvRank);
       TextView tvNome = (TextView) rowLayout.findViewById(R.id.tvNome);
       TextView tvAvversario = (TextView) rowLayout.findViewById(R.id.tvAvversario);
       TextView tvPunti = (TextView) rowLayout.findViewById(R.id.tvPunti);
       TextView tvPuntiAvversario = (TextView) rowLayout.findViewById(R.id.tvPuntiAvversario);
       TextView tvTempo = (TextView) rowLayout.findViewById(R.id.tvTempo);
       TextView tvGiorno = (TextView) rowLayout.findViewById(R.id.tvGiorno);
           // Every lookup is null-checked, so a layout can leave out any of these columns without
           // failing.
           if (tvRank != null) {
        	   tvRank.setText(""+row.rank);
           }
           if (tvNome != null) {
        	   tvNome.setText(row.nome);
           }
           if (tvAvversario != null) {
        	   tvAvversario.setText(row.avversario);
           }
           if (tvPunti != null) {
        	   tvPunti.setText(""+row.punti);
           }
           if (tvPuntiAvversario != null) {
        	   // The opponent's score is derived as 120 minus the stored score rather than read
        	   // from storage. For example, punti 70 shows 50.
        	   tvPuntiAvversario.setText(""+(120 - row.punti));
           }
           if (tvTempo != null) {
        	   tvTempo.setText(row.tempoToString());
           }
           if (tvGiorno != null) {
        	   tvGiorno.setText(row.giornoToString());
           }

           return rowLayout;
    }	
}
