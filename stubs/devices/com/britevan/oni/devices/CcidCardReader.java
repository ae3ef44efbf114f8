// Stand-in for an "FT" smart-card reader (a CCID reader with one slot, on USB or over Bluetooth SPP), which can't be
// had here. It answers the CCID messages of USB CCID 1.1 chapter 6: IccPowerOn (the card's ATR), IccPowerOff,
// GetSlotStatus, XfrBlock (T=0: one APDU; T=1: one block, card side of ISO 7816-3 with IFSD 32, chaining both ways
// and waiting-time requests) and Escape, whose first data byte asks for the reader's serial number (01), name (02)
// or maker (03). It reports a card put in or pulled out with NotifySlotChange (50 03 / 50 02). Over USB it is reached
// through UsbCardReaderShadow, over Bluetooth SPP through serve(), over BLE through serveGatt().
package com.britevan.oni.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CcidCardReader {
    private static final int IFSD = 32;

    public final String name;
    public final String serial;
    public final String manufacturer;
    // every message the app sent, in order
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    // time-extension replies (bStatus 80) sent before each XfrBlock answer
    public int timeExtensions = 0;
    // T=1: the card asks for more time (S(WTX) request) this many times in a row before each answer
    public int waitingTimeRequests = 0;
    // T=1: the card asks this many times for the app's next I-block again (an R-block, as after a bad check byte)
    public int resendRequests = 0;
    // whether the app holds a serial link to the reader (serve() runs until the app closes its end)
    public volatile boolean linked = false;
    // the card stops answering: XfrBlock fails with bError FE (ICC_MUTE)
    public boolean mute = false;

    private ThaiIdCard card;
    private boolean powered = false;
    private OutputStream notifications;

    // T=1 card side
    private int hostNs;
    private int cardNs;
    private final ByteArrayOutputStream apduIn = new ByteArrayOutputStream();
    private byte[] answer;
    private int answerSent;
    private byte[] lastBlock;
    private int waitingTimeLeft;

    public CcidCardReader(String name, String serial, String manufacturer) {
        this.name = name;
        this.serial = serial;
        this.manufacturer = manufacturer;
    }

    public synchronized CcidCardReader insert(ThaiIdCard newCard) {
        card = newCard;
        powered = false;
        notifySlot(0x03);
        return this;
    }

    public synchronized void pullOut() {
        card = null;
        powered = false;
        notifySlot(0x02);
    }

    private void notifySlot(int state) {
        if (notifications != null) {
            try {
                notifications.write(new byte[]{0x50, (byte) state});
                notifications.flush();
            } catch (IOException ignored) {
                notifications = null;
            }
        }
    }

    /**
     * Answers over a serial link (Bluetooth SPP): a thread reads each message the app writes and writes the replies
     * back, until the app closes its end.
     */
    public void serve(final InputStream fromApp, final OutputStream toApp) {
        notifications = toApp;
        linked = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] header = new byte[10];
                    while (readFully(fromApp, header, 10)) {
                        byte[] message = Arrays.copyOf(header, 10 + dwLength(header));
                        if (!readFully(fromApp, message, message.length - 10, 10)) {
                            break;
                        }
                        for (byte[] reply : process(message)) {
                            synchronized (CcidCardReader.this) {
                                toApp.write(reply);
                                toApp.flush();
                            }
                        }
                    }
                } catch (IOException ignored) {
                    // the app closed the link
                }
                linked = false;
            }
        }, name + " stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Answers over BLE: the reader's service has a characteristic the app writes CCID messages to (in pieces of at
     * most 20 bytes) and one that notifies the replies back in pieces of 20. The link comes up at once.
     */
    public void serveGatt(final BluetoothGatt gatt, String address) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("46540001-0002-00c4-0000-465453414645"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                UUID.fromString("46540003-0002-00c4-0000-465453414645"), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                UUID.fromString("46540002-0002-00c4-0000-465453414645"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            private final ByteArrayOutputStream message = new ByteArrayOutputStream();

            @Override
            public boolean setValue(byte[] value) {
                message.write(value, 0, value.length);
                byte[] whole = message.toByteArray();
                if (whole.length >= 10 && whole.length >= 10 + dwLength(whole)) {
                    message.reset();
                    for (byte[] reply : process(whole)) {
                        for (int i = 0; i < reply.length; i += 20) {
                            notify.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
                            shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notify);
                        }
                    }
                }
                return super.setValue(value);
            }
        };
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.notifyConnection(address);
    }

    private static boolean readFully(InputStream in, byte[] buf, int len) throws IOException {
        return readFully(in, buf, len, 0);
    }

    private static boolean readFully(InputStream in, byte[] buf, int len, int offset) throws IOException {
        int got = 0;
        while (got < len) {
            int n = in.read(buf, offset + got, len - got);
            if (n < 0) {
                return false;
            }
            got += n;
        }
        return true;
    }

    static int dwLength(byte[] message) {
        return (message[1] & 0xFF) | (message[2] & 0xFF) << 8 | (message[3] & 0xFF) << 16 | (message[4] & 0xFF) << 24;
    }

    /** One CCID message from the app in, the reader's replies out (time extensions first, then the answer). */
    public synchronized List<byte[]> process(byte[] message) {
        received.add(message.clone());
        int seq = message[6];
        byte[] data = Arrays.copyOfRange(message, 10, message.length);
        List<byte[]> replies = new ArrayList<>();
        switch (message[0] & 0xFF) {
            case 0x62: // IccPowerOn
                if (card == null) {
                    replies.add(reply(0x80, seq, 0x42, 0xFE, new byte[0]));
                    break;
                }
                powered = true;
                hostNs = 0;
                cardNs = 0;
                apduIn.reset();
                answer = null;
                replies.add(reply(0x80, seq, 0x00, 0, card.atr()));
                break;
            case 0x63: // IccPowerOff
                powered = false;
                replies.add(reply(0x81, seq, slotState(), 0, new byte[0]));
                break;
            case 0x65: // GetSlotStatus
                replies.add(reply(0x81, seq, slotState(), 0, new byte[0]));
                break;
            case 0x6B: // Escape
                String text = data.length == 0 ? null
                        : data[0] == 0x01 ? serial : data[0] == 0x02 ? name : data[0] == 0x03 ? manufacturer : null;
                if (text == null) {
                    replies.add(reply(0x83, seq, 0x40 | slotState(), 0x0A, new byte[0]));
                } else {
                    replies.add(reply(0x83, seq, slotState(), 0, text.getBytes(StandardCharsets.US_ASCII)));
                }
                break;
            case 0x6F: // XfrBlock
                if (card == null || !powered || mute) {
                    replies.add(reply(0x80, seq, 0x40 | slotState(), 0xFE, new byte[0]));
                    break;
                }
                for (int i = 0; i < timeExtensions; i++) {
                    replies.add(reply(0x80, seq, 0x80, 0x01, new byte[0]));
                }
                replies.add(reply(0x80, seq, 0x00, 0, card.speaksT1() ? t1(data) : card.transmit(data)));
                break;
            default: // command not supported: bError 00
                replies.add(reply(0x81, seq, 0x40 | slotState(), 0x00, new byte[0]));
                break;
        }
        return replies;
    }

    // bmICCStatus: 0 card powered, 1 card present, 2 no card
    private int slotState() {
        return card == null ? 2 : powered ? 0 : 1;
    }

    private static byte[] reply(int type, int seq, int status, int error, byte[] data) {
        byte[] reply = new byte[10 + data.length];
        reply[0] = (byte) type;
        reply[1] = (byte) data.length;
        reply[2] = (byte) (data.length >> 8);
        reply[5] = 0;
        reply[6] = (byte) seq;
        reply[7] = (byte) status;
        reply[8] = (byte) error;
        System.arraycopy(data, 0, reply, 10, data.length);
        return reply;
    }

    // ---- T=1, the card's side ----

    private byte[] t1(byte[] block) {
        if (block.length < 4 || block.length != (block[2] & 0xFF) + 4 || lrc(block, block.length - 1) != block[block.length - 1]) {
            return rBlock(hostNs, 0x01);
        }
        int pcb = block[1] & 0xFF;
        int len = block[2] & 0xFF;
        if ((pcb & 0x80) == 0) { // I-block
            if (resendRequests > 0) {
                resendRequests--;
                return rBlock(hostNs, 0x01);
            }
            if (((pcb >> 6) & 1) != hostNs) {
                return rBlock(hostNs, 0x02);
            }
            hostNs ^= 1;
            apduIn.write(block, 3, len);
            if ((pcb & 0x20) != 0) {
                return rBlock(hostNs, 0);
            }
            answer = card.transmit(apduIn.toByteArray());
            answerSent = 0;
            apduIn.reset();
            if (waitingTimeRequests > 0) {
                waitingTimeLeft = waitingTimeRequests - 1;
                return sBlock(0xC3, new byte[]{0x01});
            }
            return nextIBlock();
        }
        if ((pcb & 0xC0) == 0x80) { // R-block: N(R) is the block the host wants
            if (answer != null && ((pcb >> 4) & 1) == cardNs) {
                return nextIBlock();
            }
            return lastBlock != null ? lastBlock : rBlock(hostNs, 0x02);
        }
        if ((pcb & 0xE0) == 0xE0) { // the host's answer to our S request
            if (waitingTimeLeft > 0) {
                waitingTimeLeft--;
                return sBlock(0xC3, new byte[]{0x01});
            }
            return answer != null ? nextIBlock() : rBlock(hostNs, 0x02);
        }
        return sBlock(pcb | 0x20, Arrays.copyOfRange(block, 3, 3 + len)); // S request from the host
    }

    private byte[] nextIBlock() {
        int n = Math.min(IFSD, answer.length - answerSent);
        boolean more = answerSent + n < answer.length;
        byte[] block = new byte[4 + n];
        block[1] = (byte) ((cardNs << 6) | (more ? 0x20 : 0));
        block[2] = (byte) n;
        System.arraycopy(answer, answerSent, block, 3, n);
        block[3 + n] = lrc(block, 3 + n);
        cardNs ^= 1;
        answerSent += n;
        if (!more) {
            answer = null;
        }
        lastBlock = block;
        return block;
    }

    private static byte[] rBlock(int nr, int error) {
        byte[] block = {0, (byte) (0x80 | (nr << 4) | error), 0, 0};
        block[3] = lrc(block, 3);
        return block;
    }

    private static byte[] sBlock(int pcb, byte[] inf) {
        byte[] block = new byte[4 + inf.length];
        block[1] = (byte) pcb;
        block[2] = (byte) inf.length;
        System.arraycopy(inf, 0, block, 3, inf.length);
        block[3 + inf.length] = lrc(block, 3 + inf.length);
        return block;
    }

    private static byte lrc(byte[] b, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++) {
            x ^= b[i];
        }
        return x;
    }
}
