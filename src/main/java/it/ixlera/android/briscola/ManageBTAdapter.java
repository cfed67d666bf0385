/*
 * Turns a list of Bluetooth devices into rows: ArrayAdapter inflates or reuses each row, and
 * getView then writes the device's name into the row's tvBTDispositivo text view.
 */
package it.ixlera.android.briscola;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lista dei dispositivi bluetooth trovati: ogni riga (elenco_bt_row) mostra il nome del device.
 */
public class ManageBTAdapter extends ArrayAdapter<BluetoothDevice> {

	public static String TAG = "ManageBTAdapter";

	public ManageBTAdapter(Context context, int resource, int textViewResourceId, List<BluetoothDevice> devices) {
		super(context, resource, textViewResourceId, devices);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass builds or recycles the row and fills the text view given to the
		// constructor from the item's toString; the name set next replaces any text the superclass
		// put in tvBTDispositivo.
		View row = super.getView(position, convertView, parent);
		((TextView) row.findViewById(R.id.tvBTDispositivo)).setText(getItem(position).getName());
		return row;
	}
}
