// Stand-in for the radio side of a Bluetooth discovery, which can't be had here: Robolectric's BluetoothAdapter shadow,
// extended so that startDiscovery() finds the readers BluetoothCardReaderShadow planted and reports them with the
// system's broadcasts (DISCOVERY_STARTED, one FOUND per reader, DISCOVERY_FINISHED).
package com.britevan.oni.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class BluetoothDiscoveryShadow extends ShadowBluetoothAdapter {

    @Implementation
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice device : BluetoothCardReaderShadow.inRange()) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return started;
    }
}
