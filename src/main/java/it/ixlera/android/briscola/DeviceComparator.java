/*
 * Orders Bluetooth devices alphabetically by upper-cased name, ignoring case; a device with no
 * name compares as an empty string, so it sorts before named ones.
 */
package it.ixlera.android.briscola;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

public class DeviceComparator implements Comparator<BluetoothDevice>
{
    public static String TAG = "DeviceComparator";

    @Override
    public int compare(BluetoothDevice device1, BluetoothDevice device2) {
    	
    	String btd1Name = "";
    	String btd2Name = "";
    	
    	if (device1.getName() != null)
    		btd1Name = device1.getName().toUpperCase();
    	
    	if (device2.getName() != null)
    		btd2Name = device2.getName().toUpperCase();
    	
    	BriscolaApplication.log("DeviceComparator.compare() - " + btd1Name + " " + btd2Name);

    	return btd1Name.compareTo(btd2Name);
    }
}
