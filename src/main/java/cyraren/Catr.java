/*
 * Parses an ISO/IEC 7816-3 Answer To Reset into a caller-supplied atr object and reads values back
 * out of it. analysis_atr must run first, because every getter only reads the fields it fills: the
 * copied bytes, interface-byte rows, protocol, IFSC, historical bytes and trailing bytes.
 * getPpsParam turns the stored protocol and chosen interface bytes into a parameter array.
 */
package cyraren;

public class Catr {
    /**
     * Number of set bits in a 4-bit Y indicator, that is how many of TAi to TDi follow; index 0x9
     * (TA and TD) gives 2.
     */
    static byte[] atr_num_ib_table = {0,1,1,2,1,2,2,3,1,2,2,3,2,3,3,4};
    static int[] Fi = {372,372,558,744,1116,1488,1860,-1,-1,512,768,1024,1536,2048,-1,-1};
    static int[] Di = {-1,1,2,4,8,16,-1,-1,512,768,1024,1536,2048,-1,-1};

    public Catr() {
    }

    // returns -1 when the ATR is truncated
    public static int analysis_atr(byte[] atr, int atr_len,  atr atr_st){
        int pointer = 0;
        int pn = 0;
        byte TD1;
        byte array_atr[];

        // TS and T0 are read unconditionally, so fewer than two bytes is rejected; only the first
        // atr_len bytes are parsed.
        if (atr == null || atr_len < 2 || atr_len > atr.length)
            return -1;
        array_atr = new byte[atr_len];
        System.arraycopy(atr, 0, array_atr, 0, atr_len);
        atr_st.atr = new byte[atr_len];
        System.arraycopy(atr, 0, atr_st.atr, 0, atr_len);
        atr_st.length        = array_atr.length;
        atr_st.TS   = array_atr[pointer];
        atr_st.T0    = array_atr[1];
        atr_st.hbn = atr_st.T0 & 0x0F;
        // The high nibble of T0 is the first Y indicator; a negative byte sign-extends when
        // shifted, but only the low four bits are tested or used as an index.
        TD1 = (byte) (atr_st.T0 >> 4);
        pointer      = 1;
        while ((pointer < array_atr.length)) {
            // pointer sits on the last byte consumed, so every announced interface byte must lie
            // inside the array; with pointer 1 and indicator 0x9 the ATR needs at least four
            // bytes.
            if (pointer + atr_num_ib_table[TD1 & 0x0F] >= array_atr.length)
                return -1;
            // TAi
            if ((TD1 & 0x01) != 0){
                pointer ++;
                atr_st.ib[pn][0].value = array_atr[pointer];
                atr_st.ib[pn][0].present = true;
            }else{
                atr_st.ib[pn][0].present = false;
            }
            // TBi
            if ((TD1 & 0x02)!=0){
                pointer ++;
                atr_st.ib[pn][1].value = array_atr[pointer];
                atr_st.ib[pn][1].present = true;
            }else{
                atr_st.ib[pn][1].present = false;
            }
            // TCi
            if ((TD1 & 0x04) != 0) {
                pointer ++;
                atr_st.ib[pn][2].value = array_atr[pointer];
                atr_st.ib[pn][2].present = true;
            }else{
                atr_st.ib[pn][2].present = false;
            }

            // TDi
            if((TD1 & 0x08)!=0){
                pointer ++;
                atr_st.ib[pn][3].value = array_atr[pointer];
                TD1 = (byte)(atr_st.ib[pn][3].value >> 4);
                atr_st.ib[pn][3].present = true;
                pn++;
                // Seven rows are preallocated, so a TD byte in the seventh row, which would open
                // an eighth, fails the parse.
                if (pn >= atr_st.ib.length)
                    return -1;
            }else{
                atr_st.ib[pn][3].present = false;
                break;
            }
        }

        // check out protocol
        if(atr_st.ib[0][3].present){
            // The protocol is the low nibble of TD1; without TD1 T=0 is assumed.
            atr_st.proto = atr_st.ib[0][3].value & 0x0f;
        }else{
            atr_st.proto = 0;
        }

        // check out ifsc
        int i = 1;
        // IFSC comes from the first TAi present in row 2 (TA3) or later, and defaults to 32 when
        // none is present.
        for(i=2; i<=pn; i++){
            if(atr_st.ib[i][0].present){
                atr_st.ifsc = atr_st.ib[i][0].value & 0xff;
                break;
            }
        }
        if(i>pn){
            atr_st.ifsc = 32;
        }

        // copy historical bytes
        pointer ++;
        // pointer now starts the historical bytes; a count above the 15-byte buffer or running
        // past the array fails the parse.
        if (atr_st.hbn > atr_st.hb.length || pointer + atr_st.hbn > array_atr.length)
            return -1;
        System.arraycopy(array_atr, pointer, atr_st.hb, 0, atr_st.hbn);
        pointer += atr_st.hbn;

        // check out xrc
        if(pointer<array_atr.length){
            atr_st.TCK = new byte[array_atr.length-pointer];
            System.arraycopy(array_atr, pointer, atr_st.TCK, 0, atr_st.TCK.length);
            return 0;
        }else{
            atr_st.TCK = null;
            return 0;
        }
    }

    public static int getProtocol(atr atr_st) {
        return atr_st.proto;
    }

    /**
     * Starts from a fixed default array for T=1 (six bytes) or T=0 (four bytes) and overrides
     * entries with TA1 and, for T=1, TA3 and TB3; any other protocol yields null.
     */
    public static byte[] getPpsParam(atr atr_st) {
        byte[] ppsParam = null;

        if(1 == getProtocol(atr_st)){	//T=1
            byte[] pps_param = {0x11,0x10,0x00,0x4d,0x00,0x20};
            if(atr_st.ib[0][0].present)
                pps_param[0] = decide_baud_rate(pps_param[0], atr_st.ib[0][0].value);
            if(atr_st.ib[2][0].present)
                pps_param[5] = atr_st.ib[2][0].value;
            if(atr_st.ib[2][1].present)
                pps_param[3] = atr_st.ib[2][1].value;
            ppsParam = pps_param;
        }else if(getProtocol(atr_st) == 0){	// T=0
            byte[] pps_param = {17,0,0,10};
            if(atr_st.ib[0][0].present)
                pps_param[0] = decide_baud_rate(pps_param[0], atr_st.ib[0][0].value);
            ppsParam = pps_param;
        }
        return ppsParam;
    }

    /**
     * Returns the card's value unchanged; the default passed first is ignored.
     */
    private static byte decide_baud_rate(byte one, byte two){
        return two;
    }

    public static byte[] getAtr(atr atr_st) {
        return atr_st.atr;
    }

    public static byte[] getXrc(atr atr_st) {
        return atr_st.TCK;
    }

    public static byte[] getHistory(atr atr_st) {
        // Copies only hbn bytes, so the result has the exact historical length rather than the
        // 15-byte buffer.
        byte[] his = new byte[atr_st.hbn];
        System.arraycopy(atr_st.hb, 0, his, 0, atr_st.hbn);
        return his;
    }

    public static int getIfsc(atr atr_st) {
        return atr_st.ifsc;
    }

}
