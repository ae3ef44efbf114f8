package com.belbeRio.readerdk.deviceconnect;

/**
 * A byte pipe to a CCID reader: one whole CCID message out, one whole CCID message back.
 */
public interface IDeviceConnect {
    int IDeviceWrite(byte[] writeDataBuff, int writeLen);

    int IDeviceRead(byte[] readDataBuff, int[] readLen);

    int IDeviceTransmit(byte[] writeDataBuff, int writeLen, byte[] readDataBuff, int[] readLen);

    int IDeviceIctl(String Tag, Object obj);

    void releaseReource();
}
