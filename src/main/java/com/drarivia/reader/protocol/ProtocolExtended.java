/*
 * Carries a command through CardCmd as a chained series of reader messages and collects the reply;
 * only protoTransmit does work, and the other IProto methods return 0. Outgoing data is cut into
 * chunks of at most 261 bytes (MAX_CCID_MESSAGE_LEN minus a 10-byte header), and each chunk is
 * sent with a chaining value. Every chunk but the last waits for an acknowledgement. Replies are
 * then read one message at a time, and their payloads after the 10-byte header are appended to
 * recvDataBuff until a status byte says the response is complete.
 */
package com.drarivia.reader.protocol;

import com.drarivia.reader.devicecontrol.CardCmd;
import com.belbeRio.readerdk.Tool.DK;

public class ProtocolExtended implements IProto {
	static final int MAX_CCID_MESSAGE_LEN = (271);
	static final int CMD_BUF_SIZE = 65546;
	CardCmd mCmd;

	public ProtocolExtended(CardCmd cmd) {
		mCmd = cmd;
	}

	@Override
	public int protoSend(byte[] sendDataBuff, int sendLen) {
		return 0;
	}

	@Override
	public int protoRecv(byte[] recvDataBuff, int[] recvLen) {
		return 0;
	}

	@Override
	public int protoTransmit(byte[] sendDataBuff, int sendDataLen,
			byte[] recvDataBuff, int[] recvLen) {

		byte[] txBuff = new byte[1024];
		int txlen = 0;
		byte[] rxBuff = new byte[1024];

		int[] rxBuffLen = new int[1];
		int IFD0LeftLen = 0;
		int IFD0AlreadySendLen = 0;
		int IFDLength = 0;

		IFD0LeftLen = sendDataLen;
		if (IFD0LeftLen > CMD_BUF_SIZE) {
			IFD0LeftLen = CMD_BUF_SIZE;
		}
		int chainingPara = 0;
		// 分多次传送
		IFDLength = sendDataLen - IFD0AlreadySendLen;
		// Chaining values: 0 for a single chunk, 1 first, 3 middle, 2 last; 600 bytes go as 261
		// (1), 261 (3), then 78 (2).
		if (IFDLength > (MAX_CCID_MESSAGE_LEN - 10)) {
			chainingPara = 1;
			IFDLength = MAX_CCID_MESSAGE_LEN - 10;
		}
		// 传送数据
		while (true) {
			System.arraycopy(sendDataBuff, IFD0AlreadySendLen, txBuff, 0,
					IFDLength);
			txlen = IFDLength;
			mCmd.BuildApdu(txBuff, txlen, chainingPara, 0);
			int ret = mCmd.CmdSend();
			if (ret != 0) {
				return ret;
			}
			IFD0AlreadySendLen += txlen;
			IFD0LeftLen -= txlen;
			if ((2 == chainingPara) || (0 == chainingPara)) {
				break;
			}
			ret = mCmd.CmdRecv(rxBuff, rxBuffLen);
			if (ret != 0) {
				return ret;
			} else {
				if (IFD0LeftLen > (MAX_CCID_MESSAGE_LEN - 10)) {
					IFDLength = MAX_CCID_MESSAGE_LEN - 10;
					chainingPara = 3;
				} else {
					chainingPara = 2;
					IFDLength = IFD0LeftLen;
				}
			}
		}
		// 接收数据
		int AlreadyRecvLen = 0;
		do {
			int ret = mCmd.CmdRecv(rxBuff, rxBuffLen);
			if (ret != 0) {
				// status byte 0xfe reports a data format error
				if ((ret != DK.IFD_COMMUNICATION_ERROR)
						&& ((rxBuff[8] & 0xff) == 0xfe)) {
					return DK.CARD_TIMEOUT;
				} else {
					return ret;
				}
			} else {
				// shorter than the message header
				if (rxBuffLen[0] < 10)
					return DK.TRANS_RETURN_ERROR;

				if (rxBuffLen[0] > 10) {
					System.arraycopy(rxBuff, 10, recvDataBuff, AlreadyRecvLen,
							rxBuffLen[0] - 10);

					AlreadyRecvLen = AlreadyRecvLen + rxBuffLen[0] - 10;
				}
				// A break inside the switch only leaves the switch; the break after it ends the
				// loop, while continue skips it to read the next message after asking for more.
				switch (rxBuff[9]) {
				case 0: // response complete
				case 2:
					break;
				case 1: // more data follows
				case 3:
				case 0x10:

					// send empty part use destFD id;
					mCmd.BuildApdu(null, 0, 0X10, 0);
					ret = mCmd.CmdSend();
					if (ret != 0) {
						return ret;
					}
					continue;
				default:

					break;
				}
				break;
			}
		} while (true);

		recvLen[0] = AlreadyRecvLen;
		return 0;
	}

	@Override
	public int protoIctl(String Tag, String value) {
		return 0;
	}
}
