/*
 * Exchanges a command with a card through CardCmd, splitting long commands and following up
 * replies that announce more bytes; only protoTransmit does work, and the other IProto methods
 * return 0. Commands over 255 bytes are sent as pieces of up to 240 bytes, each wrapped in a 00 C2
 * 00 00 Lc header, and a reply to an intermediate piece that ends in 90 00 lets the next piece go.
 * Replies carry a 10-byte reader header that is dropped before their bytes are appended to
 * recvDataBuff.
 */
package com.belbeRio.reader.protocol;

import com.belbeRio.reader.devicecontrol.CardCmd;
import com.belbeRio.readerdk.Tool.DK;

public class ProtocolT0 implements IProto {
	CardCmd mCmd = null;

	public ProtocolT0(CardCmd cmd) {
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

		byte[] send = new byte[4096];
		byte[] recv = new byte[4096];
		int[] recvlen = new int[1];

		int alReadyRecvLen = 0;

		int nStatus = 0;

		int alReadySendLen = 0;
		int nSendLen = 0;

		nSendLen = sendLen;
		
		// Split APDUs longer than 255 bytes into chunks of at most 240 bytes
		if (sendLen > 0xFF) {
			while (true) {
				// For example, 600 bytes go as 240, 240 and 120, while a command of exactly 255
				// bytes takes the single-send path.
				if (nSendLen >= 0xF0) {
					nSendLen = 0xF0;
				}

				send[0] = 0x00;
				send[1] = (byte) 0xC2;
				send[2] = 0x00;
				send[3] = 0x00;
				send[4] = (byte) (nSendLen & 0xFF);

				System.arraycopy(sendDataBuff, alReadySendLen, send,
						5, nSendLen);

				mCmd.BuildApdu(send, 5 + nSendLen, 0, 0);

				nStatus = mCmd.CmdSend();

				if (nStatus != 0) {
					return nStatus;
				}
				alReadySendLen += nSendLen;
				nSendLen = sendLen - alReadySendLen;
				if (nSendLen <= 0) {
					break;
				} else {
					nStatus = mCmd.CmdRecv(recv, recvlen);
					if (nStatus != 0) {
						return nStatus;
					}

					if (recvlen[0] < 2 || recvlen[0] > recv.length) {
						return DK.TRANS_RETURN_ERROR;
					}

					if ((recv[recvlen[0] - 1] == (byte) 0x00)
							&& (recv[recvlen[0] - 2] == (byte) 0x90)) {
						continue;
					} else {
						// Any other status on an intermediate piece ends the exchange: that reply,
						// minus its header, becomes the whole result, and no further pieces are
						// sent.
						if(recvlen[0]<12){
							return DK.TRANS_RETURN_ERROR;
						}
						if (recvlen[0] - 10 > recvDataBuff.length) {
							return DK.TRANS_RETURN_ERROR;
						}
						System.arraycopy(recv, 10,
								recvDataBuff, 0, recvlen[0]
										- 10);
						recvLen[0] = recvlen[0] - 10;
						return 0;
					}
				}
			}
		} else {
			System.arraycopy(sendDataBuff, alReadySendLen, send, 0,
					sendLen);
			mCmd.BuildApdu(send, sendLen, 0, 0);
			nStatus = mCmd.CmdSend();

			if (nStatus != 0) {
				return nStatus;
			}

		}

		while (true) {
			nStatus = mCmd.CmdRecv(recv, recvlen);
			if (nStatus != 0) {
				if (nStatus == DK.IFD_COMMUNICATION_ERROR) {
					return nStatus;
				}

				if ((recv[8] & 0xFF) == 0xFE) {
					return DK.CARD_TIMEOUT;
				}
				return nStatus;
			}

			if (recvlen[0] < 12 || recvlen[0] > recv.length) {
				return DK.TRANS_RETURN_ERROR;
			}
			// A 0x61 in the second-to-last byte means more reply is waiting; the last byte becomes
			// the length of a follow-up 00 C0 00 00 request, and this block's two status bytes are
			// left out of the copy (recvlen - 12).
			if (recv[recvlen[0] - 2] == 0x61) {
				if (alReadyRecvLen + recvlen[0] - 12 > recvDataBuff.length) {
					return DK.TRANS_RETURN_ERROR;
				}
				send[0] = 0x00;
				send[1] = (byte) 0xC0;
				send[2] = 0x00;
				send[3] = 0x00;
				send[4] = (byte) (recv[recvlen[0] - 1] & 0xff);
				mCmd.BuildApdu(send, 5, 0, 0);
				System.arraycopy(recv, 10, recvDataBuff,
						alReadyRecvLen, recvlen[0]
								- 12);
				alReadyRecvLen += recvlen[0] - 12;
				nStatus = mCmd.CmdSend();
				if (nStatus != 0) {
					return nStatus;
				}
			} else {
				// The final block is copied with its two trailing status bytes, so the caller
				// finds them at the end of the data in recvDataBuff.
				if (alReadyRecvLen + recvlen[0] - 10 > recvDataBuff.length) {
					return DK.TRANS_RETURN_ERROR;
				}
				System.arraycopy(recv, 10, recvDataBuff,
						alReadyRecvLen, recvlen[0] - 10);
				alReadyRecvLen += recvlen[0] - 10;
				recvLen[0] = alReadyRecvLen;
				break;

			}
		}
		return 0;
	}

	@Override
	public int protoIctl(String Tag,
			String value) {
		return 0;
	}

}
