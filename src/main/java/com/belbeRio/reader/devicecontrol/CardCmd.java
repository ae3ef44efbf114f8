package com.belbeRio.reader.devicecontrol;

import com.belbeRio.readerdk.Tool.DK;
import com.belbeRio.readerdk.Tool.Tool;
import com.belbeRio.readerdk.deviceconnect.IDeviceConnect;

/**
 * CCID messages (USB CCID 1.1, chapter 6) to and from slot 0 of a reader. A message is a
 * 10-byte header (type, dwLength LE, slot, sequence, three message-specific bytes) and its data.
 * Replies are handed back whole, header included: [7] bStatus, [8] bError, [9] bChainParameter.
 */
public class CardCmd {
    public static final int ICC_POWER_ON = 0x62;
    public static final int ICC_POWER_OFF = 0x63;
    public static final int GET_SLOT_STATUS = 0x65;
    public static final int ESCAPE = 0x6B;
    public static final int XFR_BLOCK = 0x6F;

    static final int HEADER = 10;
    static final int MAX_DATA = 4096;

    private final IDeviceConnect mDevice;
    private final byte[] mMsg = new byte[HEADER + MAX_DATA];
    private int mMsgLen = 0;
    private int mSeq = 0;

    public CardCmd(IDeviceConnect device) {
        mDevice = device;
    }

    /**
     * Builds a message of the given type; b7..b9 are its three message-specific header bytes.
     */
    public int BuildCmd(int type, byte[] data, int len, int b7, int b8, int b9) {
        if (len < 0 || len > MAX_DATA) {
            return DK.ERROR_LENGTH;
        }
        mMsg[0] = (byte) type;
        Tool.i2dw(len, mMsg, 1);
        mMsg[5] = 0;
        mMsg[6] = (byte) mSeq;
        mSeq = (mSeq + 1) & 0xFF;
        mMsg[7] = (byte) b7;
        mMsg[8] = (byte) b8;
        mMsg[9] = (byte) b9;
        if (len > 0) {
            System.arraycopy(data, 0, mMsg, HEADER, len);
        }
        mMsgLen = HEADER + len;
        return 0;
    }

    /**
     * PC_to_RDR_XfrBlock: bBWI at [7], wLevelParameter (the chain parameter of extended APDU
     * exchange) at [8..9].
     */
    public int BuildApdu(byte[] data, int len, int chainParam, int bwi) {
        return BuildCmd(XFR_BLOCK, data, len, bwi, chainParam & 0xFF, (chainParam >> 8) & 0xFF);
    }

    public int CmdSend() {
        if (mDevice.IDeviceWrite(mMsg, mMsgLen) != 0) {
            return DK.IFD_COMMUNICATION_ERROR;
        }
        return 0;
    }

    /**
     * Reads the reply to the last message sent. Time-extension replies are skipped, and so are
     * replies to older messages. A failed command (bStatus bits 7..6 = 01) gives
     * TRANS_RETURN_ERROR with the header in buf; a transport failure gives its own code (612).
     */
    public int CmdRecv(byte[] buf, int[] len) {
        while (true) {
            len[0] = 0;
            int ret = mDevice.IDeviceRead(buf, len);
            if (ret != 0) {
                return ret;
            }
            if (len[0] < HEADER) {
                return DK.IFD_COMMUNICATION_ERROR;
            }
            if (buf[6] != mMsg[6]) {
                continue;
            }
            int status = buf[7] & 0xC0;
            if (status == 0x80) {
                continue;
            }
            if (status == 0x40) {
                return DK.TRANS_RETURN_ERROR;
            }
            return 0;
        }
    }

    /**
     * Sends the message built last and reads its reply; tx and txLen name what was built.
     */
    public int Transmit(byte[] tx, int txLen, byte[] rx, int[] rxLen) {
        int ret = CmdSend();
        if (ret != 0) {
            return ret;
        }
        return CmdRecv(rx, rxLen);
    }
}
