package cyraren;

/**
 * The link t1_ApduTransmit sends T=1 blocks over: one block out, the card's block back.
 */
public interface Card {
    int _trans(byte[] send, int sendLen, byte[] recv, int[] recvLen, int opt);
}
