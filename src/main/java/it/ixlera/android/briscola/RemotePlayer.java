package it.ixlera.android.briscola;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

// TODO(issue 4): skeleton only, so that the build compiles
public class RemotePlayer extends Giocatore {

	public Handler mHandlerTavolo;

	public RemotePlayer(BluetoothDevice device, Handler handler) {
		super("");
	}

	public String getDeviceName() { return ""; }

	public void richiediConnessione() { }

	public void attivaConnessione(BluetoothSocket socket) { }

	public void cancel() { }
}
