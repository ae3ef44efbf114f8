/*
 * Holds one parsed ATR: raw bytes, TS and T0, interface bytes per protocol level with presence
 * flags, historical bytes and their count, checksum, chosen protocol and IFSC.
 */
package com.drarivia.reader.devicecontrol;

// ATR fields as Catr fills them; the same layout as cyraren.atr
class Atr_t {
    private final static int ATR_MAX_PROTOCOLS = 7;
    private final static int ATR_MAX_IB = 4;
    private final static int ATR_MAX_HISTORICAL = 15;

    static class X {
        byte value;
        boolean present;
    }

    int length;
    byte[] atr;
    byte TS;
    byte T0;
    X[][] ib;
    int hbn;
    byte[] hb;
    byte[] TCK;
    int proto;
    int ifsc;

    Atr_t() {
        // Every cell is pre-built so the parser only sets fields.
        ib = new X[ATR_MAX_PROTOCOLS][ATR_MAX_IB];
        for (int i = 0; i < ATR_MAX_PROTOCOLS; i++) {
            for (int j = 0; j < ATR_MAX_IB; j++) {
                ib[i][j] = new X();
            }
        }
        hb = new byte[ATR_MAX_HISTORICAL];
    }
}
