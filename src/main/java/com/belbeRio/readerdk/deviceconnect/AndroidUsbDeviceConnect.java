/*
 * Carries whole CCID messages over a USB reader's bulk endpoints. A write goes out as one bulk
 * transfer. A read gathers bulk-in transfers into the caller's buffer until the header's dwLength
 * shows the message is complete. Every transfer waits at most TIMEOUT milliseconds, and all reads
 * share one 16 KB packet buffer.
 */
package com.belbeRio.readerdk.deviceconnect;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.belbeRio.readerdk.Tool.DK;
import com.belbeRio.readerdk.Tool.Tool;

/**
 * CCID messages over a USB reader's bulk endpoints.
 */
public class AndroidUsbDeviceConnect implements IDeviceConnect {
    /**
     * Milliseconds each bulk transfer may wait before it counts as failed.
     */
    private static final int TIMEOUT = 8000;

    private final UsbDeviceConnection mConnection;
    private final UsbEndpoint mBulkIn;
    private final UsbEndpoint mBulkOut;
    private final byte[] mPacket = new byte[16 * 1024];

    public AndroidUsbDeviceConnect(UsbDeviceConnection connection, UsbEndpoint bulkIn, UsbEndpoint bulkOut) {
        mConnection = connection;
        mBulkIn = bulkIn;
        mBulkOut = bulkOut;
    }

    public int IDeviceWrite(byte[] writeDataBuff, int writeLen) {
        // A short count, or the negative result bulkTransfer gives on error or timeout, is
        // reported as a communication error.
        if (mConnection.bulkTransfer(mBulkOut, writeDataBuff, writeLen, TIMEOUT) != writeLen) {
            return DK.IFD_COMMUNICATION_ERROR;
        }
        return 0;
    }

    /**
     * Reads one whole message: the 10-byte header first, then transfers until dwLength bytes of
     * data have come.
     */
    public int IDeviceRead(byte[] readDataBuff, int[] readLen) {
        int got = 0;
        int total = 10;
        while (got < total) {
            int n = mConnection.bulkTransfer(mBulkIn, mPacket, mPacket.length, TIMEOUT);
            // A transfer that returns zero or less ends the read at once.
            if (n <= 0) {
                return DK.IFD_COMMUNICATION_ERROR;
            }
            // The read stops before it would copy past the end of the caller's buffer.
            if (got + n > readDataBuff.length) {
                return DK.BUFFER_NOT_ENOUGH;
            }
            System.arraycopy(mPacket, 0, readDataBuff, got, n);
            got += n;
            if (got >= 10) {
                // The total is recomputed after each transfer once the whole header is in. For
                // example, dwLength 20 gives 30, so the loop runs until at least 30 bytes have
                // come.
                total = 10 + Tool.dw2i(readDataBuff, 1);
            }
        }
        // The length reported is the header's message length, not the count of bytes received.
        readLen[0] = total;
        return 0;
    }

    public int IDeviceTransmit(byte[] writeDataBuff, int writeLen, byte[] readDataBuff, int[] readLen) {
        int ret = IDeviceWrite(writeDataBuff, writeLen);
        if (ret != 0) {
            return ret;
        }
        return IDeviceRead(readDataBuff, readLen);
    }

    public int IDeviceIctl(String Tag, Object obj) {
        return 0;
    }

    public void releaseReource() {
        mConnection.close();
    }
}
