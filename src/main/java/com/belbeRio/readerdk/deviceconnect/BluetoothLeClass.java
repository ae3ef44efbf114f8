/*
 * Connects to a BLE reader over GATT and sends CCID messages as characteristic writes. When the
 * link comes up the callback starts service discovery, picks the characteristic to write and the
 * one that notifies, and enables notifications by writing the client configuration descriptor.
 * That write's completion opens mReady. writeCharacteristic waits for mReady, and then for the
 * previous write's callback to free mWriting, so pieces go out one at a time. Replies arrive as
 * characteristic changes and go to the data listener. initialize() has to succeed before connect()
 * can start a link.
 */
package com.belbeRio.readerdk.deviceconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * GATT link to a BLE reader. The reader's service is the first one that has both a
 * characteristic to write to and one that notifies; CCID messages go out through the first and
 * come back through the second.
 */
public class BluetoothLeClass {
    private static final String TAG = BluetoothLeClass.class.getSimpleName();
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it asks the peripheral to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface OnConnectListener {
        void onConnect(BluetoothGatt gatt);
    }

    public interface OnDisconnectListener {
        void onDisconnect(BluetoothGatt gatt);
    }

    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    private final Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set during service discovery. It stays null until a service with both kinds of
     * characteristic is found, and writes fail while it is null.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    // opened once notifications are on; writes wait for it
    private final CountDownLatch mReady = new CountDownLatch(1);
    // one GATT write at a time
    private final Semaphore mWriting = new Semaphore(1);

    private OnConnectListener mOnConnectListener;
    private OnDisconnectListener mOnDisconnectListener;
    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private OnDataAvailableListener mOnDataAvailableListener;

    public BluetoothLeClass(Context c) {
        mContext = c;
    }

    public void setOnConnectListener(OnConnectListener l) {
        mOnConnectListener = l;
    }

    public void setOnDisconnectListener(OnDisconnectListener l) {
        mOnDisconnectListener = l;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        mOnServiceDiscoverListener = l;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The connect listener is told before discovery starts; the outcome of discovery comes
            // later in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnect(gatt);
                }
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (mOnDisconnectListener != null) {
                    mOnDisconnectListener.onDisconnect(gatt);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure no characteristic is chosen and the discover listener is not told. mReady
            // then never opens, so every write gives up after its 10-second wait.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "service discovery failed: " + status);
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic write = null;
                BluetoothGattCharacteristic notify = null;
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    // Within a service this keeps the first characteristic with either write
                    // property and the first that notifies; one characteristic can fill both
                    // roles.
                    if (write == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        write = c;
                    }
                    if (notify == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = c;
                    }
                }
                // Only the first service that has both is used; the break ends the search.
                if (write != null && notify != null) {
                    mWriteCharacteristic = write;
                    gatt.setCharacteristicNotification(notify, true);
                    BluetoothGattDescriptor d = notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    // If the descriptor is missing, or its write cannot be started, no
                    // onDescriptorWrite will follow. The latch is opened here instead, so writes
                    // can go ahead without confirmed notifications.
                    if (d == null || !d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                            || !gatt.writeDescriptor(d)) {
                        mReady.countDown();
                    }
                    break;
                }
            }
            // Called after every successful discovery, whether or not a usable service was found.
            if (mOnServiceDiscoverListener != null) {
                mOnServiceDiscoverListener.onServiceDiscover(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Any finished descriptor write opens the latch, whatever its status. Counting down an
            // already open latch has no effect.
            mReady.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Frees the permit for the next write whatever the status, so a failed write still
            // lets the next one through.
            mWriting.release();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification goes to the data listener as it arrives; nothing here joins pieces
            // of a message.
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicChanged(gatt, characteristic);
            }
        }
    };

    public boolean initialize() {
        // Gives false when the Bluetooth service or its adapter is unavailable. connect() then
        // fails too, because mBluetoothAdapter stays null.
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }
        mBluetoothAdapter = manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // With autoConnect false this is a direct attempt. A non-null result only means the
        // attempt started; the outcome arrives in onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * Writes one piece (at most 20 bytes) once the link is ready and the previous write is done.
     */
    public boolean writeCharacteristic(byte[] value) {
        try {
            // Waits up to 10 s for notification setup, then up to 2 s for the previous write to be
            // acknowledged.
            if (!mReady.await(10, TimeUnit.SECONDS) || mWriteCharacteristic == null
                    || !mWriting.tryAcquire(2, TimeUnit.SECONDS)) {
                return false;
            }
        } catch (InterruptedException e) {
            return false;
        }
        mWriteCharacteristic.setValue(value);
        // If the write cannot start, no onCharacteristicWrite will come, so the permit is returned
        // here. Otherwise the callback returns it.
        if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
            mWriting.release();
            return false;
        }
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            // Cleared so that a second close() or a later disconnect() does nothing.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }
}
