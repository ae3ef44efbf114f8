/*
 * Parses a card answer-to-reset into an Atr_t and derives connection settings from it.
 * analysis_atr must run first: it copies the raw bytes and splits T0 into the historical-byte
 * count and the first presence nibble. It then walks the interface-byte groups into ib, and fills
 * in the protocol, IFSC, historical bytes and trailing check bytes. The getters and getPpsParam
 * only read fields that call filled.
 */
package com.drarivia.reader.devicecontrol;

class Catr {
	/**
	 * Indexed by a four-bit presence nibble; its entry plus next_loc is checked against the ATR
	 * length before a group is read.
	 */
	static byte atr_num_ib_table[] = new byte[] { 0, 1, 1, 2, 1, 2, 2, 3,
			1, 2, 2, 3, 2, 3, 3, 4 };
	/**
	 * Looked up by the high nibble (fiTable) and low nibble (diTable) of a speed byte in
	 * decide_baud_rate.
	 */
	static int fiTable[] = new int[] { 372, 372, 558, 744, 1116, 1488,
			1860, -1, -1, 512, 768, 1024, 1536, 2048, -1, -1 };
	static int diTable[] = new int[] { -1, 1, 2, 4, 8, 16, -1, -1, 512,
			768, 1024, 1536, 2048, -1, -1 };

	/**
	 * Returns -1 when the ATR is under 2 bytes, has more groups than ib holds, ends before the
	 * bytes its presence bits announce, or T0 announces more historical bytes than remain or than
	 * hb holds. Example: 3B 02 14 50 gives one empty group, proto 0, ifsc 32, historical bytes 14
	 * 50 and a null TCK.
	 */
	public static int analysis_atr(byte atr[], int len, Atr_t pAtr_out) {
		if (len < 2) {
			return -1;
		}
		byte array_atr[] = new byte[len];
		System.arraycopy(atr, 0, array_atr, 0, len);
		int i;
		byte TDi = 0x00;
		int next_loc = 1;
		int n;
		pAtr_out.atr = new byte[len];// 将ATR复制到atr_t结构体中
		System.arraycopy(atr, 0, pAtr_out.atr, 0, len);
		pAtr_out.length = array_atr.length;
		pAtr_out.TS = array_atr[0];
		TDi = array_atr[1];

		pAtr_out.T0 = TDi;
		pAtr_out.hbn = TDi & 0xF;

		// Only the low four bits of TDi are tested later, so sign extension from this shift does
		// not matter.
		TDi = (byte) (TDi >> 4);
		// compute T;
		for (n = 0; next_loc < array_atr.length; ++n) {
			if (n >= pAtr_out.ib.length
					|| atr_num_ib_table[TDi & 0x0F] + next_loc >= array_atr.length) {
				return -1;
			}
			// ib;
			if ((TDi & 0x1) != 0) {
				pAtr_out.ib[n][0].value = array_atr[++next_loc];
				pAtr_out.ib[n][0].present = true;
			} else
				pAtr_out.ib[n][0].present = false;
			if ((TDi & 0x2) != 0) {
				pAtr_out.ib[n][1].value = array_atr[++next_loc];
				pAtr_out.ib[n][1].present = true;
			} else
				pAtr_out.ib[n][1].present = false;
			if ((TDi & 0x4) != 0) {
				pAtr_out.ib[n][2].value = array_atr[++next_loc];
				pAtr_out.ib[n][2].present = true;
			} else
				pAtr_out.ib[n][2].present = false;
			// A group's fourth byte supplies the next group's presence nibble; a group without it
			// ends the walk.
			if ((TDi & 0x8) != 0) {
				pAtr_out.ib[n][3].value = array_atr[++next_loc];
				TDi = pAtr_out.ib[n][3].value;
				TDi = (byte) (TDi >> 4);
				pAtr_out.ib[n][3].present = true;
			} else {
				pAtr_out.ib[n][3].present = false;
				break;
			}
		}
		if (pAtr_out.ib[0][3].present)
			pAtr_out.proto = (pAtr_out.ib[0][3].value) & 0xF;
		else
			pAtr_out.proto = 0;
		// IFSC comes from the first present first byte of group 2 or later; with none, it defaults
		// to 32.
		for (i = 2; i <= n && i < pAtr_out.ib.length; i++) {
			if (pAtr_out.ib[i][0].present) {
				pAtr_out.ifsc = (pAtr_out.ib[i][0].value) & (0xFF);
				break;
			}
		}
		if (i > n || i >= pAtr_out.ib.length)
			pAtr_out.ifsc = 32;
		// next_loc points at the last interface byte read; one step moves it to the first
		// historical byte.
		++next_loc;
		if (pAtr_out.hbn > pAtr_out.hb.length
				|| next_loc + pAtr_out.hbn > array_atr.length) {
			return -1;
		}
		System.arraycopy(array_atr, next_loc, pAtr_out.hb, 0, pAtr_out.hbn);
		next_loc += pAtr_out.hbn;
		// Bytes left after the historical bytes are kept as TCK; none leaves it null.
		if (next_loc < array_atr.length) {
			pAtr_out.TCK = new byte[array_atr.length - next_loc];
			System.arraycopy(array_atr, next_loc, pAtr_out.TCK, 0,
					pAtr_out.TCK.length);
		} else {
			pAtr_out.TCK = null;
		}
		return 0;
	}

	public static int getProtocol(Atr_t pAtr) {
		return pAtr.proto;
	}

	private static byte decide_baud_rate(byte TA1, byte TA2) {
		int Fi1, Di1, Fi2, Di2;

		// Masking with 0x0f drops the bits that sign extension adds for bytes above 0x7F.
		Fi1 = (TA1 >> 4) & (0xff) & (0x0f);
		Di1 = TA1 & (0xff) & (0x0f);
		Fi2 = (TA2 >> 4) & (0xff) & (0x0f);
		Di2 = TA2 & (0xff) & (0x0f);
		// A low nibble of 15 has no diTable entry, so TA1 is kept.
		if (Di1 >= diTable.length || Di2 >= diTable.length)
			return TA1;
		// Keeps the byte with the smaller or equal Di/Fi ratio, TA1 on ties: 0x11 gives 1/372 and
		// 0x13 gives 4/372, so 0x11 is returned.
		if ((diTable[Di1] / (float) fiTable[Fi1]) <= (diTable[Di2] / (float) fiTable[Fi2]))
			return TA1;
		return TA2;
	}

	/**
	 * Protocol 1 gets 7 bytes and protocol 0 gets 5, both from fixed defaults; slot 0 becomes
	 * decide_baud_rate's choice between 0x11 and the first group's first byte, and for protocol 1
	 * slots 5 and 3 take group 2's first and second bytes when present; any other protocol gives
	 * null.
	 */
	public static byte[] getPpsParam(Atr_t pAtr) {
		if (1 == getProtocol(pAtr)) {
			// T=1 protocol parameters
			byte[] para = new byte[7];
			para[0] = 0x11;
			para[1] = 0x10;
			para[3] = 0x4d;
			para[5] = 0x20;

			if (pAtr.ib[0][0].present) {
				para[0] = decide_baud_rate(para[0], pAtr.ib[0][0].value);
			}
			if (pAtr.ib[2][0].present) {
				para[5] = pAtr.ib[2][0].value;
			}
			if (pAtr.ib[2][1].present) {
				para[3] = pAtr.ib[2][1].value;
			}
			return para;
		} else if (getProtocol(pAtr) == 0) {
			// T=0 protocol parameters
			byte[] para = new byte[5];
			para[0] = 0x11;
			para[3] = 0x0a;
			if (pAtr.ib[0][0].present) {
				para[0] = decide_baud_rate(para[0], pAtr.ib[0][0].value);
			}
			return para;
		} else {
			return null;
		}
	}

	public static byte[] getAtr(Atr_t pAtr) {
		return pAtr.atr;
	}

	public static byte[] getXrc(Atr_t pAtr) {
		return pAtr.TCK;
	}

	/**
	 * Copies only the hbn bytes analysis_atr stored, not the whole hb buffer.
	 */
	public static byte[] getHistory(Atr_t pAtr) {
		byte[] his = new byte[pAtr.hbn];
		System.arraycopy(pAtr.hb, 0, his, 0, pAtr.hbn);
		return his;
	}

	public static int getIfsc(Atr_t pAtr) {
		return pAtr.ifsc;
	}
}
