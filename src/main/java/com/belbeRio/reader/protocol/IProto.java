package com.belbeRio.reader.protocol;

/**
 * A card protocol over CCID XfrBlock messages.
 */
public interface IProto {
    int protoSend(byte[] sendDataBuff, int sendLen);

    int protoRecv(byte[] recvDataBuff, int[] recvLen);

    // sends one APDU and gives back the card's answer (data and SW1 SW2)
    int protoTransmit(byte[] sendDataBuff, int sendDataLen, byte[] recvDataBuff, int[] recvLen);

    int protoIctl(String Tag, String value);
}
