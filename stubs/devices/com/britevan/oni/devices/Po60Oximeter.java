// Stand-in for the Beurer PO60 pulse oximeter: service 0xFF12, commands written to 0xFF01, results notified on
// 0xFF02 as a frame (header 0xE9) spread over 20-byte packets: SpO2 19 bytes and the pulse rate 22 bytes after the
// header, which starts the first packet or, after other data, lies further on in it. It gives one result per
// connection, then switches off; the next result comes on a new connection.
package com.britevan.oni.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

public class Po60Oximeter extends BleDevice {
    private final BluetoothGattCharacteristic result;
    private final int headerAt;
    private boolean measured;

    public Po60Oximeter() {
        this(0);
    }

    public Po60Oximeter(int headerAt) {
        super("PO60", "00:09:1F:80:00:07", UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb"));
        characteristic("0000ff01-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_WRITE);
        result = characteristic("0000ff02-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        this.headerAt = headerAt;
    }

    public void measure(int spo2, int pulse) {
        if (measured) {
            disconnect();
            advertise();
        }
        byte[] frame = new byte[(headerAt + 42) / 20 * 20];
        frame[headerAt] = (byte) 0xE9;
        frame[headerAt + 19] = (byte) spo2;
        frame[headerAt + 22] = (byte) pulse;
        for (int start = 0; start < frame.length; start += 20) {
            send(result, Arrays.copyOfRange(frame, start, start + 20));
        }
        measured = true;
    }

    @Override
    public void disconnect() {
        super.disconnect();
        measured = false;
    }
}
