// Stand-in for a Thai national ID card (the chip with the applet A0 00 00 00 54 48 00 01), which can't be had here.
// It is built from the fields printed on a card, keeps them in its data block 0 laid out as a version "0003" card
// does (gaps/cardreader.md §6), and answers SELECT, READ BINARY (80 B0) and GET RESPONSE as the card does.
package com.britevan.oni.devices;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class ThaiIdCard {
    public static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};
    private static final Charset THAI = Charset.forName("Cp874");
    // the photo runs from 0x017B up to the address; the library reads 5120 bytes, the last two of them address
    public static final int PHOTO = 0x017B;
    public static final int PHOTO_SIZE = 0x1579 - PHOTO;

    private final byte[] block0 = new byte[0x1619 + 14 + 256];
    private boolean t1 = false;
    private boolean specificMode = false;
    private boolean answersAtOnce = false;
    private boolean selected = false;
    private byte[] waiting;

    public ThaiIdCard() {
        Arrays.fill(block0, (byte) ' ');
        Arrays.fill(block0, PHOTO, PHOTO + PHOTO_SIZE, (byte) 0);
        put(0x0000, 4, "0003");
    }

    public ThaiIdCard id(String number) {
        return put(0x0004, 13, number);
    }

    public ThaiIdCard thaiName(String prefix, String first, String middle, String last) {
        return put(0x0011, 100, prefix + "#" + first + "#" + middle + "#" + last);
    }

    public ThaiIdCard englishName(String title, String first, String middle, String last) {
        return put(0x0075, 100, title + "#" + first + "#" + middle + "#" + last);
    }

    // dates as printed in the chip: yyyymmdd, Buddhist era
    public ThaiIdCard born(String date) {
        return put(0x00D9, 8, date);
    }

    // "1" male, "2" female
    public ThaiIdCard gender(String code) {
        return put(0x00E1, 1, code);
    }

    public ThaiIdCard issuer(String office) {
        return put(0x00F6, 100, office);
    }

    public ThaiIdCard issued(String date) {
        return put(0x0167, 8, date);
    }

    public ThaiIdCard expires(String date) {
        return put(0x016F, 8, date);
    }

    // house number, moo, trok, soi, road, tambon, amphoe, province
    public ThaiIdCard address(String... parts) {
        return put(0x1579, 160, String.join("#", parts));
    }

    public ThaiIdCard photo(byte[] jpeg) {
        if (jpeg.length > PHOTO_SIZE) {
            throw new IllegalArgumentException("a card photo holds at most " + PHOTO_SIZE + " bytes");
        }
        Arrays.fill(block0, PHOTO, PHOTO + PHOTO_SIZE, (byte) 0);
        System.arraycopy(jpeg, 0, block0, PHOTO, jpeg.length);
        return this;
    }

    public ThaiIdCard imageId(String id) {
        return put(0x1619, 14, id);
    }

    // a T=1 card (its ATR says so); by default the card speaks T=0, as the issued cards do
    public ThaiIdCard t1() {
        t1 = true;
        return this;
    }

    // a T=1 card in specific mode: TA2 names T=1, and TA3 gives the card's IFSC (32)
    public ThaiIdCard specificMode() {
        specificMode = true;
        return this;
    }

    // answers with the data and 90 00 at once, instead of 61 xx and the data on GET RESPONSE
    public ThaiIdCard answersAtOnce() {
        answersAtOnce = true;
        return this;
    }

    private ThaiIdCard put(int offset, int size, String text) {
        byte[] bytes = text.getBytes(THAI);
        if (bytes.length > size) {
            throw new IllegalArgumentException(text + " does not fit in " + size + " bytes");
        }
        Arrays.fill(block0, offset, offset + size, (byte) ' ');
        System.arraycopy(bytes, 0, block0, offset, bytes.length);
        return this;
    }

    boolean speaksT1() {
        return t1;
    }

    // answer to reset: T=0 "3B 68 00 00 ..." as on issued cards, or a T=1 ATR (TD1 = 01; in specific mode TD1 = 91,
    // TA2 = 01, TD2 = 11, TA3 = 20) with its check byte
    byte[] atr() {
        selected = false;
        waiting = null;
        if (!t1) {
            return new byte[]{0x3B, 0x68, 0x00, 0x00, 0x00, 0x73, (byte) 0xC8, 0x40, 0x12, 0x00, (byte) 0x90, 0x00};
        }
        byte[] atr = specificMode ? new byte[]{0x3B, (byte) 0x84, (byte) 0x91, 0x01, 0x11, 0x20, 'T', 'H', 'I', 'D', 0}
                : new byte[]{0x3B, (byte) 0x84, 0x01, 'T', 'H', 'I', 'D', 0};
        for (int i = 1; i < atr.length - 1; i++) {
            atr[atr.length - 1] ^= atr[i];
        }
        return atr;
    }

    // one command APDU in, the response APDU (data, SW1 SW2) out
    byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        if (apdu.length > 5 && apdu.length != 5 + lc) {
            return sw(0x6700);
        }
        if (ins == 0xA4 && p1 == 0x04) {
            selected = Arrays.equals(Arrays.copyOfRange(apdu, 5, apdu.length), AID);
            return selected ? answer(new byte[]{0x6F, 0x08, (byte) 0x84, 0x06, 0x54, 0x48, 0x4E, 0x49, 0x44, 0x33}) : sw(0x6A82);
        }
        if (ins == 0xC0) {
            int le = apdu.length > 4 ? apdu[4] & 0xFF : 0;
            if (waiting == null) {
                return sw(0x6985);
            }
            if (le == 0 || le > waiting.length) {
                return sw(0x6C00 | waiting.length);
            }
            byte[] out = Arrays.copyOf(waiting, le);
            waiting = null;
            return withSw(out, 0x9000);
        }
        if (cla == 0x80 && ins == 0xB0) {
            if (!selected) {
                return sw(0x6986);
            }
            if (lc != 2) {
                return sw(0x6700);
            }
            int offset = (p1 << 8) | p2;
            int length = apdu[6] & 0xFF;
            if (apdu[5] != 0) {
                return sw(0x6A82);
            }
            if (offset + length > block0.length) {
                return sw(0x6B00);
            }
            return answer(Arrays.copyOfRange(block0, offset, offset + length));
        }
        return sw(0x6D00);
    }

    private byte[] answer(byte[] data) {
        if (answersAtOnce) {
            return withSw(data, 0x9000);
        }
        waiting = data;
        return sw(0x6100 | (data.length & 0xFF));
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] withSw(byte[] data, int sw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, data.length);
        out.write(sw >> 8);
        out.write(sw);
        return out.toByteArray();
    }
}
