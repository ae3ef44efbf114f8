// Stand-in for the Nordic Android BLE library 1.x (no.nordicsemi.android:ble 1.2.0, not served here), written from
// the app's managers: it connects through the platform's BluetoothGatt, discovers the services, checks the required
// ones, runs the manager's init requests in order and hands notifications and indications to the manager.
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Deque;
import java.util.UUID;

import no.nordicsemi.android.log.ILogSession;

public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    private BluetoothGatt mBluetoothGatt;
    protected E mCallbacks;
    /** No nRF Logger session is opened here, so the Logger calls do nothing. */
    protected ILogSession mLogSession;

    public BleManager(final Context context) {
        mContext = context;
    }

    protected abstract BleManagerGattCallback getGattCallback();

    public void setGattCallbacks(final E callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * No bond-state broadcasts are watched here, so onBondingRequired and onBonded are never
     * called; the library reports bonding to these callbacks.
     */
    public void connect(final BluetoothDevice device) {
        if (mCallbacks == null) {
            throw new NullPointerException("Set the callbacks with setGattCallbacks() before connecting");
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mCallbacks.onDeviceConnecting(device);
        mBluetoothGatt = device.connectGatt(mContext, false, getGattCallback());
    }

    protected final boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (mBluetoothGatt == null || characteristic == null) {
            return false;
        }
        // Nothing here checks that the characteristic accepts writes; the library returns false
        // when it has neither the write nor the write-without-response property.
        characteristic.setValue(value);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    protected final boolean enableNotifications(final BluetoothGattCharacteristic characteristic) {
        return writeConfiguration(mBluetoothGatt, characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Turns on delivery and writes the characteristic's CCCD; false when the device can't do it. */
    private static boolean writeConfiguration(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                              final int property, final byte[] value) {
        if (gatt == null || characteristic == null || (characteristic.getProperties() & property) == 0) {
            return false;
        }
        gatt.setCharacteristicNotification(characteristic, true);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {
        private Deque<Request> mInitQueue;
        private boolean mInitInProgress;

        protected abstract Deque<Request> initGatt(BluetoothGatt gatt);

        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
            return false;
        }

        protected abstract void onDeviceDisconnected();

        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        }

        /** Called for descriptors other than the CCCD, as in library 1.2.0. */
        protected void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor) {
        }

        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicIndicated(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mCallbacks.onDeviceConnected(gatt.getDevice());
                // As the library does, service discovery starts from the main thread after the connection.
                new Handler(Looper.getMainLooper()).post(gatt::discoverServices);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mInitQueue = null;
                mInitInProgress = false;
                onDeviceDisconnected();
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    mCallbacks.onError(gatt.getDevice(), "Connection lost", status);
                }
                mCallbacks.onDeviceDisconnected(gatt.getDevice());
                gatt.close();
            }
        }

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError(gatt.getDevice(), "Service discovery failed", status);
            } else if (isRequiredServiceSupported(gatt)) {
                mCallbacks.onServicesDiscovered(gatt.getDevice(), isOptionalServiceSupported(gatt));
                mInitInProgress = true;
                mInitQueue = initGatt(gatt);
                nextRequest(gatt);
            } else {
                mCallbacks.onDeviceNotSupported(gatt.getDevice());
                mCallbacks.onDeviceDisconnecting(gatt.getDevice());
                gatt.disconnect();
            }
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicRead(gatt, characteristic);
                nextRequest(gatt);
            } else {
                mCallbacks.onError(gatt.getDevice(), "Reading the characteristic failed", status);
            }
        }

        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicWrite(gatt, characteristic);
                nextRequest(gatt);
            } else {
                mCallbacks.onError(gatt.getDevice(), "Writing the characteristic failed", status);
            }
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (!CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                    onDescriptorWrite(gatt, descriptor);
                }
                nextRequest(gatt);
            } else {
                mCallbacks.onError(gatt.getDevice(), "Writing the descriptor failed", status);
            }
        }

        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // An indication when the CCCD holds the indication value, otherwise a notification.
            final BluetoothGattDescriptor cccd = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            final byte[] config = cccd == null ? null : cccd.getValue();
            if (config == null || config.length != 2 || config[0] == 0x01) {
                onCharacteristicNotified(gatt, characteristic);
            } else {
                onCharacteristicIndicated(gatt, characteristic);
            }
        }

        /** Runs the next init request; a request the device can't take is skipped. */
        private void nextRequest(final BluetoothGatt gatt) {
            final Request request = mInitQueue == null ? null : mInitQueue.poll();
            if (request == null) {
                if (mInitInProgress) {
                    mInitInProgress = false;
                    mCallbacks.onDeviceReady(gatt.getDevice());
                }
                return;
            }
            final boolean started;
            switch (request.type) {
                case WRITE:
                    started = request.characteristic != null && writeCharacteristic(request.characteristic, request.value);
                    break;
                case ENABLE_NOTIFICATIONS:
                    started = writeConfiguration(gatt, request.characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    break;
                default:
                    started = writeConfiguration(gatt, request.characteristic, BluetoothGattCharacteristic.PROPERTY_INDICATE,
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    break;
            }
            if (!started) {
                nextRequest(gatt);
            }
        }
    }
}
