/*
 * Runs a T=1 block exchange as a state machine over CardCmd. protoTransmit queues the command in
 * fifoSend and cuts it into I-blocks of at most ifsc bytes. After each CardCmd.Transmit it strips
 * the 10-byte reader header and judges the returned block by its PCB type and by lastState, the
 * kind of block just sent. I-block payloads collect in fifoRecv, R-blocks ask for the next chained
 * block, and S requests are applied by ICC_SpackWork and answered. The sequence bits mSn and mCn
 * and the ifsc limit live on the instance, so they carry over between calls.
 */
package com.drarivia.reader.protocol;

import com.drarivia.reader.devicecontrol.CardCmd;
import com.drarivia.readerdk.Tool.Fifobytebuff;
import com.drarivia.readerdk.Tool.Javacrc;

public class ProtocolT1 implements IProto {
	static final int MAX_SEND_BUFFER = 1024;
	static final int MAX_RECEIVE_BUFFER = 4096;
	static final int MORE = 1;
	static final int NOMORE = 0;
	CardCmd mCmd = null;
	/**
	 * Largest payload per outgoing I-block; protoIctl or an S IFSC request with a value in 1..254
	 * can change it.
	 */
	private int ifsc = 32;

	public ProtocolT1(CardCmd cmd) {
		mCmd = cmd;
	}

	final int iIpack = 0x00;
	final int iRpack = 0x80;
	final int iSpack_Q = 0xc0;
	final int iSpack_R = 0xe0;

	/**
	 * Classifies by the top PCB bits: 0xxxxxxx I, 10xxxxxx R, 111xxxxx iSpack_R, 110xxxxx
	 * iSpack_Q; e.g. 0xC1 gives iSpack_Q and 0xE1 gives iSpack_R.
	 */
	private int getPackType(byte pcb) {

		if ((pcb & 0x80) == 0)
			return iIpack;
		else if ((pcb & 0xc0) == 0x80)
			return iRpack;
		else if ((pcb & 0xe0) == 0xe0)
			return iSpack_R;
		else
			return iSpack_Q;

	}

	private int getPackType(byte[] databuf) {
		return getPackType(databuf[1]);
	}

	/**
	 * mSn is the sequence bit of the next I-block sent and mCn the one expected on the card's next
	 * I-block; both flip by XOR 1, and an RSYNC request resets them.
	 */
	int mSn = 0x00;
	int mCn = 0x00;

	@Override
	public int protoSend(byte[] sendDataBuff, int sendLen) {
		return 0;

	}

	@Override
	public int protoRecv(byte[] recvDataBuff, int[] recvLen) {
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

	final int BEGIN = 9;
	final int END = 10;
	final int ERROR = 11;
	final int OUT = 12;
	/**
	 * currentState picks the next action; in TRANSMIT, lastState tells which kind of block was
	 * sent so the reply is judged against it.
	 */
	int currentState;
	int lastState;

	@Override
	public int protoTransmit(byte[] sendDataBuff, int sendDataLen,
			byte[] recvDataBuff, int[] recvLen) {
		Fifobytebuff fifoSend = new Fifobytebuff(sendDataLen + 1);
		fifoSend.addData(sendDataBuff, sendDataLen);
		Fifobytebuff fifoRecv = new Fifobytebuff(1024);

		byte[] sendBuf = new byte[260];
		int[] sendBufLen = new int[1];
		byte[] recvBuf = new byte[260];
		int[] recvBufLen = new int[1];

		// Every call starts from BEGIN, which goes straight to BD_I to build the first block.
		currentState = BEGIN;
		lastState = BEGIN;
		while (true) {
			if (currentState == OUT)
				break;
			switch (currentState) {
			case TRANSMIT:
				mCmd.BuildApdu(sendBuf, sendBufLen[0], 0, 0);
				if (0 != mCmd.Transmit(sendBuf, sendBufLen[0], recvBuf,
						recvBufLen)) {
					currentState = ERROR;
					lastState = TRANSMIT;
				} else {
					// Receive some error message
					if (recvBufLen[0] <= 0xa) {
						currentState = ERROR;
						lastState = TRANSMIT;
						break;
					}
					// Drops the 10-byte reader header so that index 0 is the block's NAD and index
					// 1 its PCB.
					recvBufLen[0] -= 0xa;
					System.arraycopy(recvBuf, 0xa, recvBuf, 0, recvBufLen[0]);

					switch (lastState) {

					case BD_S_R:
						switch (getPackType(recvBuf)) {
						case iIpack:
							if (!checkDataCrc(recvBuf, recvBufLen[0])) {
								currentState = ERROR;
								lastState = TRANSMIT;
								break;
							}
							// A wrong sequence bit sends an R-block carrying the still-expected
							// mCn.
							if (!checkDataSq(recvBuf[1], mCn)) {
								currentState = R_BD_R;
								lastState = TRANSMIT;
								break;
							}
							mCn = mCn ^ 0x01;
							// With the more bit set, BD_R acknowledges the block and asks for the
							// next chained one; otherwise the exchange ends.
							if (moreIData(recvBuf[1])) {
								recvBufLen[0] -= 4; // remove pro,pcb,len,crc
													// prologue four byte
								System.arraycopy(recvBuf, 3, recvBuf, 0,
										recvBufLen[0]);
								fifoRecv.addData(recvBuf, recvBufLen[0]);
								currentState = BD_R;
								lastState = TRANSMIT;
								break;
							} else {
								recvBufLen[0] -= 4; // remove pro,pcb,len,crc
													// prologue four byte
								System.arraycopy(recvBuf, 3, recvBuf, 0,
										recvBufLen[0]);
								fifoRecv.addData(recvBuf, recvBufLen[0]);
								currentState = END;
								lastState = TRANSMIT;
								break;
							}
						case iSpack_Q: {
							if (!checkDataCrc(recvBuf, recvBufLen[0])) {
								currentState = ERROR;
								lastState = TRANSMIT;
								break;
							}
							byte[] ParamIn = new byte[recvBufLen[0]];
							System.arraycopy(recvBuf, 0, ParamIn, 0,
									recvBufLen[0]);
							// Applies the request first, so an IFSC change holds before BD_S_R
							// builds the response.
							ICC_SpackWork(ParamIn);
							currentState = BD_S_R;
							lastState = TRANSMIT;
							break;
						}
						case iSpack_R:
							if (fifoSend.getDataLen() != 0) {
								currentState = BD_I;
								lastState = BD_S_Q;
								break;
							} else {
								currentState = END;
								lastState = BD_S_Q;
								break;
							}
						default:
							return -1;
						}
						break;
					case BD_I:
						switch (getPackType(recvBuf[1])) {
						case iIpack: {
							if (!checkDataCrc(recvBuf, recvBufLen[0])) {
								currentState = ERROR;
								lastState = TRANSMIT;
								break;
							}
							if (!checkDataSq(recvBuf[1], mCn)) {
								currentState = R_BD_R;
								lastState = TRANSMIT;
								break;
							}
							mCn = mCn ^ 0x01;
							if (moreIData(recvBuf[1])) {
								recvBufLen[0] -= 4; // remove pro,pcb,len,crc
													// prologue four byte
								System.arraycopy(recvBuf, 3, recvBuf, 0,
										recvBufLen[0]);
								fifoRecv.addData(recvBuf, recvBufLen[0]);
								currentState = BD_R;
								lastState = TRANSMIT;
								break;
							} else {
								recvBufLen[0] -= 4; // remove pro,pcb,len,crc
													// prologue four byte
								System.arraycopy(recvBuf, 3, recvBuf, 0,
										recvBufLen[0]);
								fifoRecv.addData(recvBuf, recvBufLen[0]);
								currentState = END;
								lastState = TRANSMIT;
								break;
							}
						}
						case iRpack: {
							if (!checkDataCrc(recvBuf, recvBufLen[0])) {
								currentState = ERROR;
								lastState = TRANSMIT;
								break;
							}
							// mSn already flipped when the I-block was built, so a matching bit
							// acknowledges it. After sending sequence 0, mSn is 1: an R-block with
							// bit 0x10 set moves on to the next chunk or END, and one with it
							// clear goes to R_BD_I.
							if (!checkDataSq(recvBuf[1], mSn)) {
								currentState = R_BD_I;
								lastState = TRANSMIT;
								break;
							}
							if (fifoSend.getDataLen() != 0) {
								currentState = BD_I;
								lastState = TRANSMIT;
								break;
							} else {
								currentState = END;
								lastState = TRANSMIT;
								break;
							}

						}
						case iSpack_Q: {
							if (!checkDataCrc(recvBuf, recvBufLen[0])) {
								currentState = ERROR;
								lastState = TRANSMIT;
								break;
							}
							byte[] ParamIn = new byte[recvBufLen[0]];
							System.arraycopy(recvBuf, 0, ParamIn, 0,
									recvBufLen[0]);
							ICC_SpackWork(ParamIn);
							currentState = BD_S_R;
							lastState = TRANSMIT;
							break;

						}
						case iSpack_R: {
							currentState = ERROR;
							lastState = TRANSMIT;
							break;
						}
						default:
							return -1;
						}
						break;
					case BD_R:
						switch (getPackType(recvBuf)) {
						case iIpack: {
							if (!checkDataCrc(recvBuf, recvBufLen[0])) {
								currentState = ERROR;
								lastState = TRANSMIT;
								break;
							}
							if (!checkDataSq(recvBuf[1], mCn)) {
								currentState = R_BD_R;
								lastState = TRANSMIT;
								break;
							}
							mCn = mCn ^ 0x01;
							if (moreIData(recvBuf[1])) {
								recvBufLen[0] -= 4; // remove pro,pcb,len,crc
													// prologue four byte
								System.arraycopy(recvBuf, 3, recvBuf, 0,
										recvBufLen[0]);
								fifoRecv.addData(recvBuf, recvBufLen[0]);
								currentState = BD_R;
								lastState = TRANSMIT;
								break;
							} else {
								recvBufLen[0] -= 4; // remove pro,pcb,len,crc
													// prologue four byte
								System.arraycopy(recvBuf, 3, recvBuf, 0,
										recvBufLen[0]);
								fifoRecv.addData(recvBuf, recvBufLen[0]);
								currentState = END;
								lastState = TRANSMIT;
								break;
							}
						}
						case iRpack: {
							if (!checkDataCrc(recvBuf, recvBufLen[0])) {
								currentState = ERROR;
								lastState = TRANSMIT;
								break;
							} else {
								return -1;
							}
						}
						case iSpack_Q: {
							if (!checkDataCrc(recvBuf, recvBufLen[0])) {
								currentState = ERROR;
								lastState = TRANSMIT;
								break;
							} else {
								currentState = BD_S_R;
								lastState = TRANSMIT;
								break;
							}
						}
						case iSpack_R: {
							currentState = ERROR;
							lastState = TRANSMIT;
							break;
						}
						default:
							return -1;
						}
						break;
					case BD_S_Q:
						// After a BD_S_Q exchange only an iSpack_R reply is accepted.
						if (getPackType(recvBuf) != iSpack_R) {
							return -1;
						}
						if (fifoSend.getDataLen() != 0) {
							currentState = BD_I;
							lastState = BD_S_Q;
						} else {
							currentState = END;
							lastState = BD_S_Q;
						}
						break;
					default:
						return -1;
					}
					break;
				}
				break;
			case BD_I:
				// Example with ifsc 32 and 70 bytes queued: blocks of 32 and 32 flagged MORE, then
				// 6 flagged NOMORE.
				if (fifoSend.getDataLen() > ifsc) {
					fifoSend.getData(sendBuf, ifsc);
					// Passing sendBuf as both input and output works because I_Build assembles the
					// block in its own array before copying it back.
					I_Packed.I_Build(0x00, mSn, MORE, sendBuf, ifsc, sendBuf,
							sendBufLen);
				} else {
					sendBufLen[0] = fifoSend.getDataLen();
					fifoSend.getData(sendBuf, fifoSend.getDataLen());

					I_Packed.I_Build(0x00, mSn, NOMORE, sendBuf, sendBufLen[0],
							sendBuf, sendBufLen);
				}

				mSn = mSn ^ 0x01;

				currentState = TRANSMIT;
				lastState = BD_I;
				break;
			case BD_R:
				R_Packed.R_Build(0x00, mCn, sendBuf, sendBufLen);
				currentState = TRANSMIT;
				lastState = BD_R;
				break;
			case BD_S_Q:

				break;
			case BD_S_R:
				// Req holds the request's INF bytes between its 3-byte prologue and its LRC, and
				// S_Build gets them together with the request's PCB.
				byte[] Req = new byte[recvBufLen[0]];
				System.arraycopy(recvBuf, 3, Req, 0, recvBufLen[0] - 3 - 1);
				S_Packed.S_Build(0x00, 0x01, recvBuf[1], Req,
						recvBufLen[0] - 4, sendBuf, sendBufLen);
				currentState = TRANSMIT;
				lastState = BD_S_R;
				break;

			// Leaves sendBuf unchanged, so TRANSMIT resends the last I-block.
			case R_BD_I:
				currentState = TRANSMIT;
				lastState = BD_I;
				break;
			case R_BD_R:
				R_Packed.R_Build(0x00, mCn, sendBuf, sendBufLen);
				currentState = TRANSMIT;
				lastState = BD_R;
				break;
			case R_BD_S_Q:
				currentState = ERROR;
				lastState = R_BD_S_R;
				break;
			case R_BD_S_R:
				currentState = ERROR;
				lastState = R_BD_S_R;
				break;
			case BEGIN:
				currentState = BD_I;
				lastState = BEGIN;
				break;
			// Only END delivers data: fifoRecv drains into recvDataBuff, and OUT stops the loop
			// with 0.
			case END:
				recvLen[0] = fifoRecv.getDataLen();
				fifoRecv.getData(recvDataBuff, recvLen[0]);
				currentState = OUT;
				break;
			// Any failure leaves an empty reply and returns -1.
			case ERROR:
				recvDataBuff[0] = 0x00;
				recvLen[0] = 0;
				return -1;
			default:

				return -1;
			}

		}
		return 0;
	}

	final byte S_PACK_CMD_RSYNC = 0x00;
	final byte S_PACK_CMD_IFSC = 0x01;
	final byte S_PACK_CMD_CANCELREQUEST = 0x02;
	final byte S_PACK_CMD_BWT = 0x03;

	/**
	 * The PCB's low nibble selects the request. RSYNC zeroes both sequence bits, and IFSC takes
	 * the first INF byte when it is 1..254 (C1 01 20 sets ifsc to 32). Other requests change
	 * nothing. Returns that nibble.
	 */
	private byte ICC_SpackWork(byte[] data) {

		switch (data[1] & 0x0f) {

		case S_PACK_CMD_RSYNC:
			mSn = 0x00;
			mCn = 0x00;
			break;
		case S_PACK_CMD_IFSC:
			if (data.length > 3) {
				int value = data[3] & 0xff;
				if (value >= 1 && value <= 254) {
					ifsc = value;
				}
			}
			break;
		default:
			break;
		}
		return (byte) (data[1] & 0x0f);
	}

	/**
	 * I-blocks carry the sequence bit at 0x40 and R-blocks at 0x10; both are compared with sn
	 * modulo 2.
	 */
	private boolean checkDataSq(byte pcb, int sn) {
		if ((pcb & 0x80) == 0x00) {
			if ((pcb & 0x40) >> 6 == sn % 2)
				return true;
			else
				return false;
		} else if ((pcb & 0x80) == 0x80) {
			if ((pcb & 0x10) >> 4 == sn % 2)
				return true;
			else
				return false;
		} else {
			return false;
		}

	}

	/**
	 * Bit 0x20 is the more-data bit that I_Build sets from its more argument.
	 */
	private boolean moreIData(byte pcb) {
		if ((pcb & 0x20) == 0)
			return false;
		else
			return true;
	}

	/**
	 * i is the block length; fewer than 4 bytes cannot hold NAD, PCB, LEN and LRC, and the last
	 * byte must equal the LRC of all bytes before it.
	 */
	private boolean checkDataCrc(byte[] recvBuf, int i) {
		byte checkCrc = 0;
		byte crc = 0;

		if (i < 4 || i > recvBuf.length) {
			return false;
		}
		checkCrc = recvBuf[i - 1];
		crc = Javacrc.csum_lrc_compute(recvBuf, i - 1);
		if (checkCrc == crc) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Only the case-insensitive tag IFSC is used; Integer.parseInt throws NumberFormatException on
	 * a non-numeric value.
	 */
	@Override
	public int protoIctl(String Tag, String value) {
		if (Tag.equalsIgnoreCase("IFSC")) {
			ifsc = Integer.parseInt(value);
		}
		return 0;
	}

}
