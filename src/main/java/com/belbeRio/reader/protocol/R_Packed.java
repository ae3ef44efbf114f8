package com.belbeRio.reader.protocol;

import com.belbeRio.readerdk.Tool.Javacrc;

/**
 * T=1 R-block: NAD, PCB 0x80 with N(R) in bit 0x10, LEN 0, LRC.
 */
public class R_Packed {
    public static void R_Build(int DAD, int Nr, byte[] dataOut, int[] dataOutLen) {
        dataOut[0] = (byte) (DAD & 0xff);
        dataOut[1] = (byte) (0x80 | ((Nr & 1) << 4));
        dataOut[2] = 0;
        dataOut[3] = Javacrc.csum_lrc_compute(dataOut, 3);
        dataOutLen[0] = 4;
    }
}
