/*
 * A subclass supplies the transport through attach, which also builds the CCID command object;
 * command-sending calls throw FtBlueReadException until then. transApdu works only while the
 * powered flag is set, and that flag is cleared by power-off, close, a new attach, a failed
 * power-on or a slot status reporting no card. Escape commands read the reader's own strings, and
 * serialInto and escapeOrUnknown turn their failures into a return code or a placeholder.
 */
package ralviNo;

import com.belbeRio.reader.devicecontrol.CardCmd;
import com.belbeRio.reader.protocol.IProto;
import com.belbeRio.reader.protocol.ProtocolT0;
import com.belbeRio.reader.protocol.ProtocolT1;
import com.belbeRio.readerdk.Tool.DK;
import com.belbeRio.readerdk.deviceconnect.IDeviceConnect;

import java.nio.charset.StandardCharsets;

import cyraren.Catr;
import cyraren.atr;

/**
 * A CCID reader with one slot, whatever carries its messages (USB bulk endpoints, an RFCOMM
 * stream, BLE). Power-on reads the ATR and picks the card's protocol: T=1 blocks through
 * ProtocolT1, otherwise T=0 through ProtocolT0.
 */
abstract class ft_reader {
    // escape commands (PC_to_RDR_Escape, one byte) that read the reader's own strings
    static final int ESCAPE_SERIAL = 0x01;
    static final int ESCAPE_READER_NAME = 0x02;
    static final int ESCAPE_MANUFACTURER = 0x03;

    IDeviceConnect mConnect;
    CardCmd mCmd;
    /**
     * Set by PowerOn to match the card; used only by transApdu.
     */
    private IProto mProto;
    private boolean mPowerOn = false;

    void attach(IDeviceConnect connect) {
        mConnect = connect;
        mCmd = new CardCmd(connect);
        mPowerOn = false;
    }

    private int command(int type, byte[] data, int len, byte[] rx, int[] rxLen) throws FtBlueReadException {
        if (mCmd == null) {
            throw new FtBlueReadException("reader not open");
        }
        mCmd.BuildCmd(type, data, len, 0, 0, 0);
        return mCmd.Transmit(data, len, rx, rxLen);
    }

    public int PowerOn() throws FtBlueReadException {
        mPowerOn = false;
        // The 10-byte CCID reply header plus 64 bytes for the ATR.
        byte[] rx = new byte[10 + 64];
        int[] rxLen = new int[1];
        int ret = command(CardCmd.ICC_POWER_ON, null, 0, rx, rxLen);
        if (ret != 0) {
            // bError is byte 8 of the CCID reply, shown only when the whole header arrived.
            throw new FtBlueReadException("power on failed: " + Integer.toHexString(ret)
                    + (rxLen[0] >= 10 ? " bError " + Integer.toHexString(rx[8] & 0xFF) : ""));
        }
        // The ATR follows the header, so a 30-byte reply gives 20 ATR bytes.
        int atrLen = rxLen[0] - 10;
        byte[] atrBytes = new byte[atrLen];
        System.arraycopy(rx, 10, atrBytes, 0, atrLen);
        atr cardAtr = new atr();
        if (Catr.analysis_atr(atrBytes, atrLen, cardAtr) != 0) {
            throw new FtBlueReadException("bad ATR");
        }
        // Protocol 1 gets T=1 with the card's IFSC passed as text; any other value falls back to
        // T=0.
        if (Catr.getProtocol(cardAtr) == 1) {
            mProto = new ProtocolT1(mCmd);
            mProto.protoIctl("IFSC", String.valueOf(Catr.getIfsc(cardAtr)));
        } else {
            mProto = new ProtocolT0(mCmd);
        }
        // Set only after every step succeeded, so a throw above leaves transApdu refusing to send.
        mPowerOn = true;
        return atrLen;
    }

    public void PowerOff() throws FtBlueReadException {
        // Cleared before sending, so even a failed power-off blocks further APDUs.
        mPowerOn = false;
        byte[] rx = new byte[10 + 64];
        int[] rxLen = new int[1];
        int ret = command(CardCmd.ICC_POWER_OFF, null, 0, rx, rxLen);
        // DK.TRANS_RETURN_ERROR is accepted here as well as 0; anything else throws.
        if (ret != 0 && ret != DK.TRANS_RETURN_ERROR) {
            throw new FtBlueReadException("power off failed: " + Integer.toHexString(ret));
        }
    }

    public boolean isPowerOn() {
        return mPowerOn;
    }

    /**
     * DK.CARD_PRESENT or DK.CARD_ABSENT, from bmICCStatus (bits 1..0 of bStatus: 0 active,
     * 1 inactive, 2 no card).
     */
    public int getCardStatus() throws FtBlueReadException {
        byte[] rx = new byte[10 + 64];
        int[] rxLen = new int[1];
        int ret = command(CardCmd.GET_SLOT_STATUS, null, 0, rx, rxLen);
        // A reply shorter than the 10-byte header cannot carry bStatus, so it throws.
        if ((ret != 0 && ret != DK.TRANS_RETURN_ERROR) || rxLen[0] < 10) {
            throw new FtBlueReadException("slot status failed: " + Integer.toHexString(ret));
        }
        // bStatus is byte 7; for example 0x42 masks to 2 and means no card.
        if ((rx[7] & 0x03) == 2) {
            mPowerOn = false;
            return DK.CARD_ABSENT;
        }
        return DK.CARD_PRESENT;
    }

    /**
     * Sends one APDU; rxLen[0] is set to the answer's length, SW1 SW2 included.
     */
    public void transApdu(int txLen, byte[] tx, int[] rxLen, byte[] rx) throws FtBlueReadException {
        if (!mPowerOn) {
            throw new FtBlueReadException("card not powered");
        }
        rxLen[0] = 0;
        int ret = mProto.protoTransmit(tx, txLen, rx, rxLen);
        // Fewer than two bytes cannot hold SW1 SW2, so it counts as a failure.
        if (ret != 0 || rxLen[0] < 2) {
            throw new FtBlueReadException("exchange failed: " + Integer.toHexString(ret));
        }
    }

    String escape(int code) throws FtBlueReadException {
        byte[] rx = new byte[10 + 256];
        int[] rxLen = new int[1];
        int ret = command(CardCmd.ESCAPE, new byte[]{(byte) code}, 1, rx, rxLen);
        if (ret != 0) {
            throw new FtBlueReadException("escape failed: " + Integer.toHexString(ret));
        }
        // Text after the header; a 26-byte reply gives a 16-character string.
        return new String(rx, 10, rxLen[0] - 10, StandardCharsets.US_ASCII);
    }

    /**
     * Copies the reader's serial number (ASCII) into buf, keeping one byte spare for callers
     * that end it with 0. Returns 0, or -1 with len 0 when the reader does not answer.
     */
    int serialInto(byte[] buf, int[] len) {
        len[0] = 0;
        try {
            byte[] sn = escape(ESCAPE_SERIAL).getBytes(StandardCharsets.US_ASCII);
            // With a 16-byte buf and a 20-character serial, 15 bytes are copied.
            len[0] = Math.min(sn.length, buf.length - 1);
            System.arraycopy(sn, 0, buf, 0, len[0]);
            return 0;
        } catch (FtBlueReadException e) {
            return -1;
        }
    }

    String escapeOrUnknown(int code) {
        try {
            return escape(code);
        } catch (FtBlueReadException e) {
            // A fixed placeholder string returned for any failed escape.
            return "ไม่พบข้อมูล";
        }
    }

    public void close() {
        mPowerOn = false;
        if (mConnect != null) {
            mConnect.releaseReource();
        }
    }
}
