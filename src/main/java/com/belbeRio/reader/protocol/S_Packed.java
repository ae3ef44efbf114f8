package com.belbeRio.reader.protocol;

import com.belbeRio.readerdk.Tool.Javacrc;

/**
 * T=1 S-block. A response sets bit 0x20 of the request's PCB (0xC3 WTX request, 0xE3 its
 * response) and carries the same INF.
 */
public class S_Packed {
    public static void S_Build(int DAD, int isResponse, byte pcb, byte[] inf, int infLen,
            byte[] dataOut, int[] dataOutLen) {
        dataOut[0] = (byte) (DAD & 0xff);
        dataOut[1] = (byte) (isResponse != 0 ? (pcb | 0x20) : (pcb & 0xDF));
        dataOut[2] = (byte) infLen;
        if (infLen > 0) {
            System.arraycopy(inf, 0, dataOut, 3, infLen);
        }
        dataOut[3 + infLen] = Javacrc.csum_lrc_compute(dataOut, 3 + infLen);
        dataOutLen[0] = 4 + infLen;
    }
}
