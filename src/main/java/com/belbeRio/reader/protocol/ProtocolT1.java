/*
 * Runs a T=1 block exchange with the card as a state machine, where Cs is the next step and Ls is
 * the step whose block was last sent, so each reply is judged by what it answers. The command is
 * queued in a FIFO and cut into I-blocks of up to ifsc bytes, each sent through CardCmd.Transmit.
 * Replies are checked by LRC and sequence bit, stripped of prologue and LRC, and gathered in a
 * second FIFO until an I-block without the more bit arrives. mSn and mCn live in the object, so
 * sequence numbering carries over between calls until a resynchronise request resets both. ifsc
 * can be changed by an S-block IFS request or by protoIctl.
 */
package com.belbeRio.reader.protocol;

import com.drarivia.reader.protocol.I_Packed;
import com.belbeRio.reader.devicecontrol.CardCmd;
import com.belbeRio.readerdk.Tool.Fifobytebuff;
import com.belbeRio.readerdk.Tool.Javacrc;

/**
 * T=1 protocol. For details that are cross reference to this protocol, please
 * refer to ISO7816-3 spec.
 */
public class ProtocolT1 implements IProto {
	int Cs; // current state
	int Ls; // previous state
	CardCmd mCmd = null;
	private int ifsc = 32;
	/**
	 * Sequence bit of the next I-block to send (0 or 1), flipped after each I-block is built.
	 */
	int mSn = 0;
	/**
	 * Sequence bit expected on the next I-block from the card, flipped after each I-block that is
	 * accepted.
	 */
	int mCn = 0;

	public ProtocolT1(CardCmd cmd) {
		mCmd = cmd;
	}

	static final int MAX_RECEIVE_BUFFER = 4096;
	static final int MAX_SEND_BUFFER = 1024;
	static final int NOMORE = 0;
	static final int MORE = 1;
	final int iIpack = 0; // 0x00
	final int iRpack = 0x80; // 1000 0000
	final int iSpack_Q = 0xC0; // 1100 0000
	final int iSpack_R = 0xE0; // 1110 0000

	/**
	 * Classifies a PCB: a clear top bit is an I-block, 10 is an R-block, 111 is an S-block
	 * response and 110 is an S-block request; for example 0xC1 gives iSpack_Q and 0xE1 gives
	 * iSpack_R.
	 */
	private int getPackType(byte pcb) {
		if ((pcb & 0x80) == 0) {
			return iIpack;
		}

		if ((pcb & 0xC0) == 0x80) {
			return iRpack;
		}

		if ((pcb & 0xE0) == 0xE0) {
			return iSpack_R;
		}

		return iSpack_Q;
	}

	private int getPackType(byte[] databuf) {
		return getPackType(databuf[1]);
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
			int sendDataLen, // send len
			byte[] recvDataBuff, // recv data
			int[] recvLen) {
		Fifobytebuff fifoSend = new Fifobytebuff(sendDataLen + 1); // send data
																	// fifo
		fifoSend.addData(sendDataBuff, sendDataLen);

		Fifobytebuff fifoRecv = new Fifobytebuff(MAX_SEND_BUFFER); // recv data
																	// fifo

		int ret = 0;
		byte[] sSendBuf = new byte[260]; // send buff
		int[] SendDatalen = new int[1];
		byte[] sRecvBuf = new byte[260]; // recv buff
		int[] RecvDatalen = new int[1];
		Cs = BEGIN; // Initial state and Initial transition
		Ls = BEGIN;
		while (Cs != OUT) {

			switch (Cs) {
			case TRANSMIT:
				mCmd.BuildApdu(sSendBuf, SendDatalen[0], 0, 0);
				ret = mCmd.Transmit(sSendBuf, SendDatalen[0], sRecvBuf,
						RecvDatalen);

				if (ret != 0) {
					Cs = ERROR;
					Ls = TRANSMIT;
					break;
				}

				// a T=1 block holds at least NAD, PCB, LEN and EDC
				if (RecvDatalen[0] < 14 || RecvDatalen[0] > sRecvBuf.length) {
					Cs = ERROR;
					Ls = TRANSMIT;
					break;
				}

				// strip the 10-byte CCID header
				RecvDatalen[0] -= 10;
				System.arraycopy(sRecvBuf, 10,
						sRecvBuf, 0, RecvDatalen[0]);

				switch (Ls) {
				case BD_I:

					switch (getPackType(sRecvBuf[1])) {
					case iIpack:

						// A bad LRC goes to ERROR, which ends the call with -1, while a wrong
						// sequence bit instead sends an R-block asking for the block again.
						if (!checkDataCrc(sRecvBuf, RecvDatalen[0])) {
							Cs = ERROR;
							Ls = TRANSMIT;
							break;
						}

						if (!checkDataSq(sRecvBuf[1], mCn)) {
							Cs = R_BD_R;
							Ls = TRANSMIT;
							break;
						}

						mCn = mCn ^ 1;

						// RecvDatalen -= 4 together with the copy from offset 3 drops NAD, PCB and
						// LEN in front and the LRC at the end, leaving only INF; with the more bit
						// set, BD_R acknowledges and asks for the next block.
						if (moreIData(sRecvBuf[1]) == true) {
							RecvDatalen[0] -= 4;

							System
									.arraycopy(sRecvBuf, 3,
											sRecvBuf, 0, RecvDatalen[0]);

							fifoRecv.addData(sRecvBuf, RecvDatalen[0]);
							Cs = BD_R; /* recv more data */
							Ls = TRANSMIT;
							break;
						}

						RecvDatalen[0] -= 4;

						System.arraycopy(sRecvBuf, 3, sRecvBuf, 0,
								RecvDatalen[0]);

						fifoRecv.addData(sRecvBuf, RecvDatalen[0]);
						Cs = END;
						Ls = TRANSMIT;

						break;

					case iRpack:

						if (!checkDataCrc(sRecvBuf, RecvDatalen[0])) {
							Cs = ERROR;
							Ls = TRANSMIT;
							break;
						}

						// An R-block whose sequence bit differs from mSn goes to R_BD_I, which
						// sends sSendBuf again as it still holds the last block built; a matching
						// one acknowledges it, so the next piece follows, or END if none is left.
						if (!checkDataSq(sRecvBuf[1], mSn)) {
							Cs = R_BD_I;
							Ls = TRANSMIT;
							break;
						}

						if (fifoSend.getDataLen() != 0) {
							Cs = BD_I;
							Ls = TRANSMIT;
							break;
						}

						Cs = END;
						Ls = TRANSMIT;
						break;

					case iSpack_Q:

						if (!checkDataCrc(sRecvBuf, RecvDatalen[0])) {
							Cs = ERROR;
							Ls = TRANSMIT;
							break;
						}

						byte[] data = new byte[RecvDatalen[0]];
						System.arraycopy(sRecvBuf, 0, data, 0, RecvDatalen[0]);

						// The request is applied here, before BD_S_R builds the reply from the
						// block still held in sRecvBuf.
						ICC_SpackWork(data);

						Cs = BD_S_R;
						Ls = TRANSMIT;
						break;
					case iSpack_R:
						Cs = ERROR;
						Ls = TRANSMIT;
						break;

					default:
						return -1;
					}

					break;

				case BD_R:
					switch (getPackType(sRecvBuf)) {
					case iIpack:

						if (!checkDataCrc(sRecvBuf, RecvDatalen[0])) {
							Cs = ERROR;
							Ls = TRANSMIT;
							break;
						}

						if (!checkDataSq(sRecvBuf[1], mCn)) {
							Cs = R_BD_R;
							Ls = TRANSMIT;
							break;
						}

						mCn = mCn ^ 1;

						if (moreIData(sRecvBuf[1]) == true) {
							RecvDatalen[0] -= 4;

							System
									.arraycopy(sRecvBuf, 3,
											sRecvBuf, 0, RecvDatalen[0]);

							fifoRecv.addData(sRecvBuf, RecvDatalen[0]);
							Cs = BD_R; /* recv more data */
							Ls = TRANSMIT;
							break;
						}

						RecvDatalen[0] -= 4;

						System.arraycopy(sRecvBuf, 3, sRecvBuf, 0,
								RecvDatalen[0]);

						fifoRecv.addData(sRecvBuf, RecvDatalen[0]);
						Cs = END;
						Ls = TRANSMIT;

						break;

					case iRpack:

						if (!checkDataCrc(sRecvBuf, RecvDatalen[0])) {
							Cs = ERROR;
							Ls = TRANSMIT;
							break;
						}

						return -1;

					case iSpack_Q:

						if (!checkDataCrc(sRecvBuf, RecvDatalen[0])) {
							Cs = ERROR;
							Ls = TRANSMIT;
							break;
						}

						Cs = BD_S_R;
						Ls = TRANSMIT;
						break;

					case iSpack_R:
						Cs = ERROR;
						Ls = TRANSMIT;
						break;

					default:
						return -1;
					}

					break;

				case BD_S_Q:
					if (getPackType(sRecvBuf) != iSpack_R) {
						return -1;
					}

					if (fifoSend.getDataLen() != 0) {
						Cs = BD_I;
						Ls = BD_S_Q;
						break;
					}

					Cs = END;
					Ls = BD_S_Q;
					break;

				case BD_S_R:
					switch (getPackType(sRecvBuf)) {
					case iIpack:

						if (!checkDataCrc(sRecvBuf, RecvDatalen[0])) {
							Cs = ERROR;
							Ls = TRANSMIT;
							break;
						}

						if (!checkDataSq(sRecvBuf[1], mCn)) {
							Cs = R_BD_R;
							Ls = TRANSMIT;
							break;
						}

						mCn = (mCn ^ 1);

						if (moreIData(sRecvBuf[1]) == true) {
							RecvDatalen[0] -= 4;

							System
									.arraycopy(sRecvBuf, 3,
											sRecvBuf, 0, RecvDatalen[0]);

							fifoRecv.addData(sRecvBuf, RecvDatalen[0]);
							Cs = BD_R; /* recv more data */
							Ls = TRANSMIT;
							break;
						}

						RecvDatalen[0] -= 4;

						System.arraycopy(sRecvBuf, 3, sRecvBuf, 0,
								RecvDatalen[0]);

						fifoRecv.addData(sRecvBuf, RecvDatalen[0]);
						Cs = END;
						Ls = TRANSMIT;

						break;

					case iSpack_Q:

						if (!checkDataCrc(sRecvBuf, RecvDatalen[0])) {
							Cs = ERROR;
							Ls = TRANSMIT;
							break;
						}

						byte[] data = new byte[RecvDatalen[0]];
						System.arraycopy(sRecvBuf, 0, data, 0, RecvDatalen[0]);

						ICC_SpackWork(data);

						Cs = BD_S_R;
						Ls = TRANSMIT;
						break;

					case iSpack_R:

						if (fifoSend.getDataLen() != 0) {
							Cs = BD_I;
							Ls = BD_S_Q;
							break;
						}

						Cs = END;
						Ls = BD_S_Q;

						break;

					default:
						return -1;
					}

					break;

				default:
					return -1;
				}

				break;

			case BD_I:

				// The test is strictly greater than ifsc: with ifsc 32, 70 bytes go as 32 and 32
				// with the more bit and then 6 without it, while exactly 32 bytes go as one block.
				if ((fifoSend.getDataLen() > ifsc)) { /* more data */
					fifoSend.getData(sSendBuf, ifsc);
					I_Packed.I_Build(0, mSn, MORE,
							sSendBuf, ifsc, sSendBuf, SendDatalen);
				} else { /* no more data */
					SendDatalen[0] = fifoSend.getDataLen();

					fifoSend.getData(sSendBuf, fifoSend.getDataLen());

					I_Packed.I_Build(0, mSn, NOMORE,
							sSendBuf, SendDatalen[0], sSendBuf,
							SendDatalen);
				}

				// mSn is flipped as soon as the block is built, so an acknowledging R-block
				// carries the new value, which is what checkDataSq compares in the BD_I reply.
				mSn = mSn ^ 1;
				Cs = TRANSMIT;
				Ls = BD_I;
				break;

			case BD_R:
				R_Packed.R_Build(0, mCn, sSendBuf, SendDatalen);
				Cs = TRANSMIT;
				Ls = BD_R;
				break;

			case BD_S_Q:
				break;

			case BD_S_R:
				// The reply to an S request reuses the request's PCB and its INF bytes, which sit
				// between the 3-byte prologue and the LRC.
				byte[] databuf = new byte[RecvDatalen[0]];
				System.arraycopy(sRecvBuf, 3, databuf, 0,
						RecvDatalen[0] - 3 - 1);

				S_Packed.S_Build(0, 1, sRecvBuf[1], databuf,
						RecvDatalen[0] - 4, sSendBuf, SendDatalen);

				Cs = TRANSMIT;
				Ls = BD_S_R;
				break;

			case R_BD_I:

				// Ls is set to BD_I so the reply is judged as one to the resent I-block.
				Cs = TRANSMIT;
				Ls = BD_I;
				break;

			case R_BD_R:
				R_Packed.R_Build(0, mCn, sSendBuf, SendDatalen);
				Cs = TRANSMIT;
				Ls = BD_R;
				break;

			case R_BD_S_Q:

				Cs = ERROR;
				Ls = R_BD_S_R;
				break;

			case R_BD_S_R:

				Cs = ERROR;
				Ls = R_BD_S_R;
				break;

			case BEGIN:

				Cs = BD_I;
				Ls = BEGIN;
				break;

			case END:

				// ERROR returns -1 with recvLen 0, and it writes recvDataBuff[0], so the
				// buffer must not be empty.
				if (fifoRecv.getDataLen() > recvDataBuff.length) {
					Cs = ERROR;
					break;
				}

				recvLen[0] = fifoRecv.getDataLen();

				fifoRecv.getData(recvDataBuff, recvLen[0]);

				Cs = OUT;
				break;

			case ERROR:

				recvDataBuff[0] = 0;
				recvLen[0] = 0;

				return -1;

			default:

				return -1;

			}
		}

		return 0;
	}

	// Handles an S-block request and returns its request type
	private byte ICC_SpackWork(byte[] data) {
		// The low four bits of the PCB pick the request type; for an IFS request the new size is
		// the INF byte at offset 3, read unsigned so it ranges from 0 to 255.
		switch (data[1] & 0x0F) {
		case S_PACK_CMD_RSYNC:
			mSn = 0;
			mCn = 0;
			break;

		case S_PACK_CMD_IFSC:

			ifsc = data[3] & 0xFF;
			break;

		case S_PACK_CMD_CANCELREQUEST:

			break;

		case S_PACK_CMD_BWT:
			break;

		default:
			break;
		}
		return (byte) (data[1] & 0x0F);
	}

	private boolean checkDataSq(byte pcb, int sn) {

		// N(S) of an I-block is bit 0x40 and N(R) of an R-block is bit 0x10; sn is only ever 0 or
		// 1 here, so sn % 2 equals sn.
		if ((pcb & 0x80) == 0) {
			if (((pcb & 0x40) >> 6) == (sn % 2)) {
				return true;
			}

			return false;
		}

		if ((pcb & 0x80) == 0x80) {
			if (((pcb & 0x10) >> 4) == (sn % 2)) {
				return true;
			}

			return false;
		}

		return false;
	}

	private boolean moreIData(byte pcb) {

		if ((pcb & 0x20) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * The last byte must equal the LRC of all bytes before it; callers pass a length of at least
	 * 4, so length - 1 is in range.
	 */
	private boolean checkDataCrc(byte[] recvBuf, int length) {
		byte lrc = recvBuf[length - 1];

		if (lrc == Javacrc.csum_lrc_compute(recvBuf, length - 1)) {
			return true;
		}
		return false;
	}

	@Override
	public int protoIctl(String Tag,
			String value) {
        
		// Only the IFSC tag is handled, compared without case; value must be a decimal integer, or
		// Integer.parseInt throws NumberFormatException.
		if(Tag.equalsIgnoreCase("IFSC"))
		{
		  ifsc = Integer.parseInt(value);
		}
		
		return 0;
	}

	final int TRANSMIT = 0;

	final int BD_I = 1;
	final int BD_R = 2;
	final int BD_S_Q = 3;
	final int BD_S_R = 4;

	final int R_BD_I = 5;
	final int R_BD_R = 6;
	final int R_BD_S_Q = 7;
	final int R_BD_S_R = 8;

	final int BEGIN = 9, END = 10, ERROR = 11, OUT = 12;

	final byte S_PACK_CMD_RSYNC = 0x00; //Resynchronise Request
	final byte S_PACK_CMD_IFSC = 0x01; //IFS Request
	final byte S_PACK_CMD_CANCELREQUEST = 0x02; //Abort Request
	final byte S_PACK_CMD_BWT = 0x03; //Extra time Request

}
