// Stand-in for the Nordic Android BLE library 1.x (not served here): a characteristic's value as hex text.
package no.nordicsemi.android.ble.utils;

import android.bluetooth.BluetoothGattCharacteristic;

public class ParserUtils {
    /** The value as "(0x) F6-00-27": upper-case bytes joined by dashes; "" when there is none. */
    public static String parse(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null || value.length == 0) {
            return "";
        }
        StringBuilder text = new StringBuilder("(0x) ");
        for (int i = 0; i < value.length; i++) {
            text.append(i == 0 ? "" : "-").append(String.format("%02X", value[i]));
        }
        return text.toString();
    }
}
