/*
 * Builds and recognises T=1 information blocks: I_Build writes NAD, a PCB holding the more bit
 * (0x20) and sequence bit (0x40), the length, the data and an LRC, and isIpacked tests the PCB's
 * top bit.
 */
package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

public class I_Packed {
	public static void I_Build(int DAD, int Sn, int more, byte[] dataIn,
			int dataInLen, byte[] dataOut, int[] dataOutLen) {
		byte[] mT1data = new byte[259];
		int mT1dataLen = 0;

		mT1data[mT1dataLen++] = (byte) (DAD & 0xff);
		// Example: Sn 3 and more 1 give 0x40 | 0x20 = 0x60.
		mT1data[mT1dataLen++] = (byte) (((more & 1) << 5) | (Sn % 2 << 6));
		mT1data[mT1dataLen++] = (byte) (dataInLen & 0xff);
		System.arraycopy(dataIn, 0, mT1data, mT1dataLen, dataInLen);
		mT1dataLen += dataInLen;
		mT1data[mT1dataLen] = Javacrc.csum_lrc_compute(mT1data, mT1dataLen);
		mT1dataLen++;
		System.arraycopy(mT1data, 0, dataOut, 0, mT1dataLen);
		dataOutLen[0] = mT1dataLen;
	}

	static boolean isIpacked(byte[] databuf) {
		return isIpacked(databuf[1]);
	}

	static boolean isIpacked(byte pcb) {
		byte ret = 0;

		ret = (byte) (pcb & 0x80);
		if (0 == ret)
			return true;
		else
			return false;
	}
}
