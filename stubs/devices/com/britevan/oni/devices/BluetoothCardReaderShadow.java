// Stand-in for a paired Bluetooth "FT..." smart-card reader, which can't be had here: Robolectric's BluetoothDevice
// shadow, extended so that the app's RFCOMM socket to a planted reader is wired to a stand-in CcidCardReader (it reads
// each CCID message the app writes to the socket and writes its replies back, as the reader does over SPP).
// plant() pairs the reader; BluetoothDiscoveryShadow lets a discovery find it. plantBle() puts a BLE reader at an
// address instead: the app's GATT connection to it reaches the stand-in reader. Tests name both shadows in
// @Config(shadows = ...).
package com.britevan.oni.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothDevice.class)
public class BluetoothCardReaderShadow extends ShadowBluetoothDevice {
    private static final Map<String, CcidCardReader> READERS = new LinkedHashMap<>();
    private static final List<BluetoothDevice> IN_RANGE = new ArrayList<>();
    private static final Map<String, CcidCardReader> BLE_READERS = new LinkedHashMap<>();

    @RealObject
    private BluetoothDevice realDevice;

    /** Switches Bluetooth on and pairs the reader at this address; its name is the reader's name. */
    public static BluetoothDevice plant(CcidCardReader reader, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(reader.name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        READERS.put(address, reader);
        IN_RANGE.add(device);
        return device;
    }

    /** Switches Bluetooth on and puts a BLE reader at this address. */
    public static void plantBle(CcidCardReader reader, String address) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BLE_READERS.put(address, reader);
    }

    static List<BluetoothDevice> inRange() {
        return new ArrayList<>(IN_RANGE);
    }

    @Resetter
    public static void reset() {
        READERS.clear();
        IN_RANGE.clear();
        BLE_READERS.clear();
        ShadowBluetoothDevice.reset();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        CcidCardReader reader = READERS.get(realDevice.getAddress());
        if (reader == null) {
            throw new IOException("nothing answers at " + realDevice.getAddress());
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        reader.serve(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder());
        return socket;
    }

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        CcidCardReader reader = BLE_READERS.get(realDevice.getAddress());
        if (reader != null) {
            reader.serveGatt(gatt, realDevice.getAddress());
        }
        return gatt;
    }
}
