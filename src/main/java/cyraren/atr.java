/*
 * Holds the fields analysis_atr fills; the constructor preallocates seven rows of four
 * interface-byte slots, indexed TA, TB, TC, TD, and a 15-byte historical buffer, so parsing only
 * writes into existing objects.
 */
package cyraren;

public class atr {
    private final static int ATR_MAX_PROTOCOLS = 7;
    private final static int ATR_MAX_IB = 4;
    private final static int ATR_MAX_HISTORICAL = 15;
    class _ib{
        public byte value;
        public boolean present;
    }

    public int length;
    public byte[] atr;
    public byte TS;
    public byte T0;
    public _ib ib[][];
    public int hbn;
    public byte[] hb;
    public byte[] TCK;
    public int proto;
    public int pn;
    public int ifsc;
    public atr(){
        ib = new _ib[ATR_MAX_PROTOCOLS][];
        for(int i=0; i<ATR_MAX_PROTOCOLS; i++){
            ib[i] = new _ib[ATR_MAX_IB];
            for(int j=0; j<ATR_MAX_IB; j++)
                ib[i][j] = new _ib();
        }
        hb = new byte[ATR_MAX_HISTORICAL];
    }
}
