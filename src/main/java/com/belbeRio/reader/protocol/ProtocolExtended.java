/*
 * Sends a command to the reader through CardCmd in chained pieces and collects a possibly chained
 * reply into the caller's buffer; only protoTransmit does work, and the other IProto methods
 * return 0. Pieces hold at most 506 bytes, and after each one except the last a reply is read and
 * discarded. Reply blocks lose their 10-byte header, and further blocks are requested while the
 * chain byte at offset 9 asks for more.
 */
package com.belbeRio.reader.protocol;

import com.belbeRio.reader.devicecontrol.CardCmd;
import com.belbeRio.readerdk.Tool.DK;

public class ProtocolExtended implements IProto {

	static final int CMD_BUF_SIZE = 4096;
	static final int MAX_CCID_MESSAGE_LEN = 516;
	CardCmd mCmd;

	public ProtocolExtended(CardCmd cmd) {
		mCmd = cmd;
	}

	@Override
	public int protoSend(byte[] sendDataBuff, // data send
			int sendLen) { // send len
		return 0;
	}

	@Override
	public int protoRecv(byte[] recvDataBuff, // recv data from card
			int[] recvLen) { // recv data length
		return 0;
	}

	@Override
	public int protoTransmit(byte[] sendDataBuff, // send data
			int sendLen, // send len
			byte[] recvDataBuff, // recv data
			int[] recvLen) {

		byte[] tx = new byte[CMD_BUF_SIZE];
		byte[] rx = new byte[CMD_BUF_SIZE];
		int[] rxLen = new int[1];

		int nStatus = 0;
		int nCData = 0;
		int nSndLen = 0;
		int nReadLen = 0;
		byte bResp = 0;

		if (sendLen > CMD_BUF_SIZE) {
			sendLen = CMD_BUF_SIZE;
		}

		int nLeftLen = sendLen;

		int chain = 0;

		// The chain value given to BuildApdu marks the piece: 0 for a single piece, 1 for the
		// first, 3 for a middle one and 2 for the last; for example 1200 bytes go as 506 (1), 506
		// (3) and 188 (2).
		if (nLeftLen > (MAX_CCID_MESSAGE_LEN - 10)) {
			chain = 1;
			nSndLen = MAX_CCID_MESSAGE_LEN - 10;
		} else {
			nSndLen = nLeftLen;
		}

		while (true) {

			System.arraycopy(sendDataBuff, nCData, tx, 0, nSndLen);
			mCmd.BuildApdu(tx, nSndLen, chain, 0);
			nStatus = mCmd.CmdSend();

			if (nStatus != 0) {
				return nStatus;
			}

			nCData += nSndLen;
			nLeftLen -= nSndLen;

			if (2 == chain || chain == 0) {
				break;
			}

			nStatus = mCmd.CmdRecv(rx, rxLen);

			if (nStatus != 0) {
				return nStatus;
			}

			if (nLeftLen > (MAX_CCID_MESSAGE_LEN - 10)) {
				chain = 3;
				nSndLen = MAX_CCID_MESSAGE_LEN - 10;
			} else {
				chain = 2;
				nSndLen = nLeftLen;
			}
		}

		while (true) {
			nStatus = mCmd.CmdRecv(rx, rxLen);

			if (nStatus != 0) {
				if (nStatus == DK.IFD_COMMUNICATION_ERROR) {
					return nStatus;
				}

				// When a read fails, byte 8 of the block being 0xFE is reported as CARD_TIMEOUT
				// instead of the raw status.
				if ((rx[8] & 0xFF) == 0xFE) {
					return DK.CARD_TIMEOUT;
				}
				return nStatus;
			}

			if (rxLen[0] < 10) {
				return DK.TRANS_RETURN_ERROR;
			}

			if (rxLen[0] > 10) {
				if (rxLen[0] > rx.length
						|| nReadLen + rxLen[0] - 10 > recvDataBuff.length) {
					return DK.TRANS_RETURN_ERROR;
				}
				System.arraycopy(rx, 10, recvDataBuff, nReadLen, rxLen[0] - 10);
				nReadLen += rxLen[0] - 10;
			}

			bResp = rx[9];

			// chain parameters 0x01, 0x03 and 0x10 request the next response block
			if (bResp != 1 && bResp != 3 && bResp != 0x10) {
				break;
			}

			// An empty block with chain value 0x10 asks the reader for the next reply piece.
			mCmd.BuildApdu(null, 0, 0x10, 0);
			nStatus = mCmd.CmdSend();

			if (nStatus != 0) {
				return nStatus;
			}
		}
		recvLen[0] = nReadLen;
		return 0;
	}

	@Override
	public int protoIctl(String Tag,
			String value) {

		return 0;
	}

}
