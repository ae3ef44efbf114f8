/*
 * Sends one command to a card over the T=1 block protocol and collects the reply. transT1 copies
 * the command into a Packed work object and runs a state loop. In that loop, I_Bulid, R_Bulid and
 * S_Bulid frame the next block into sendBuf, sendReceive exchanges it through Apdu_TransRecv with
 * the static innCard, and the reply's PCB byte selects the next state. Outgoing data longer than
 * ifsd is split into chained I-blocks, while chained incoming I-blocks are acknowledged with
 * R-blocks and appended to dataStore. innCard, ifsd and record_send_time are static, so every call
 * shares them and the send counter's parity carries over from one exchange to the next.
 */
package cyraren;

public class t1_ApduTransmit {

    /**
     * Sets ifsd, which is both the chunk size used by I_Bulid and the byte offered in the first
     * S-block; Packed sizes sendBuf from it when constructed, so it has to be set before transT1
     * builds its Packed.
     */
    public static void setIFSC(int _IFSC) {
        ifsd = _IFSC;
    }

    /**
     * Exchanges sendBuf and copies the reply into receiveBuffer. It returns the transport's code
     * on failure, and -1 when the reply is shorter than the three header bytes or does not fit in
     * receiveBuffer (512 bytes); otherwise it returns RETURN_SUCCESS with receiveBufferLen set.
     */
    private static int sendReceive(Packed pack) {
        byte[] receivedata = new byte[1024];
        int[] receivelen = new int[]{0};
        int ret = Apdu_TransRecv(pack.sendBuf, pack.sendBufferLen,
                receivedata, receivelen);
        if (ret != RETURN_SUCCESS) {
            return ret;
        } else if (receivelen[0] < OFFSET || receivelen[0] > receivedata.length
                || receivelen[0] > pack.receiveBuffer.length) {
            return -1;
        } else {
            System.arraycopy(receivedata, 0, pack.receiveBuffer, 0, receivelen[0]);
            pack.receiveBufferLen = receivelen[0];
            return RETURN_SUCCESS;
        }
    }

    private static boolean is_receiveR(Packed pack) {
        // PCB top bits 10 mark an R-block; PCB is a signed byte, and masking first makes the
        // comparison work for negative values too.
        return (pack.receiveBuffer[PCB] & 0b11000000) == 0b10000000;
    }

    private static boolean is_receiveI(Packed pack) {
        // A clear top bit marks an I-block.
        return (pack.receiveBuffer[PCB] & 0b10000000) == 0b00000000;
    }

    private static boolean is_receiveS(Packed pack) {
        // Top bits 11 mark an S-block.
        return ((pack.receiveBuffer[PCB] & 0b11000000) == 0b11000000);
    }

    private static boolean is_right_I_SerialNumber(Packed pack) {
        return (pack.record_receive_time % 2) !=   //接收次数取余得到本次应有的sn
                ((pack.receiveBuffer[PCB] >> 6) & 1);//返回序列号实际的sn
    }

    /**
     * Bit 4 of an R-block is N(R), the sequence number the card wants next. addSendTime has
     * already counted the I-block just sent, so after a send made with record_send_time 0 (N(S) 0)
     * the counter is 1. A matching N(R) of 1 means that block was accepted, while a mismatch asks
     * for it again.
     */
    private static boolean is_right_R_SerialNumber(Packed pack) {
        /*
        由于这里包的接收次数已不再是本次的接受次数(因为接收到错误包之后存在无数次重发)
            这里直接取发送次数，因为发送一定会比接收多，是个安全的做法
         */
        return (record_send_time % 2) ==   //发送次数取余得到本次应有的sn
                ((pack.receiveBuffer[PCB] >> 4) & 1);//返回序列号实际的sn
    }

    /**
     * Only the parity of record_send_time is used as N(S); wrapping from 255 to 0 keeps the
     * alternation because 256 is even.
     */
    private static void addSendTime() {
        record_send_time++;
        if (record_send_time == 256) {//发送记录的序列号结束重新开始
            record_send_time = 0;
        }
    }

    private static void addReceiveTime(Packed pack) {
        pack.record_receive_time++;
        if (pack.record_receive_time == 256) {//接收记录的序列号结束重新开始
            pack.record_receive_time = 0;
        }
    }

    /**
     * 组I包，剩余数据超过ifsd时分段发送
     */
    public static int I_Bulid(Packed pack) {
        // Frame layout is NAD, PCB, LEN, INF, then check bytes, so INF starts at OFFSET 3.
        int ofs = OFFSET;//为nad和pcb留position
        // Returns -1 when nothing is left to send, without touching sendBuf.
        if (sendAll(pack)) {
            return -1;
        }
        pack.sendBuf[NAD] = 0;//根据《规范2》帧头的意义，其中nad为0
        // Bit 6 of PCB carries N(S), the parity of record_send_time, which the caller advances
        // only after building.
        pack.sendBuf[PCB] = 0;
        //判断发送的序列号
        pack.sendBuf[PCB] |= (record_send_time%2) << 6;
        //判断是否需要分段
        int thisTimeSenLen;
        // With ifsd 32 and 70 bytes of data, three calls send 32, 32 and 6 bytes; the first two
        // set the 0x20 more-data bit so the card waits for the next block.
        if (shouldBeSeparation(pack)) {
            pack.sendBuf[PCB] |= 0x20;//此时需要分段
            thisTimeSenLen = ifsd;
        } else {
            thisTimeSenLen = pack.datalen - pack.dataAlreadySend;
        }
        // The byte cast keeps only the low 8 bits, so chunk lengths are meaningful up to 255.
        pack.sendBuf[LEN] = (byte) thisTimeSenLen;
        System.arraycopy(pack.data, pack.dataAlreadySend, pack.sendBuf, ofs, thisTimeSenLen);

        // The check value is computed over header plus INF and written just after INF. crc_type
        // chooses whether one or two trailer bytes are counted, and transT1 always sets it to 0.
        if (pack.crc_type == 0) {
            Javacrc.csum_lrc_compute(pack.sendBuf, thisTimeSenLen + OFFSET, pack.sendBuf, ofs + thisTimeSenLen);
            ofs += 1;
        } else if (pack.crc_type == 1) {
            Javacrc.csum_lrc_compute(pack.sendBuf, thisTimeSenLen + OFFSET, pack.sendBuf, ofs + thisTimeSenLen);
            ofs += 2;
        }
        pack.sendBufferLen = ofs + thisTimeSenLen;
        // Advancing the cursor here lets sendAll and shouldBeSeparation see only the remainder on
        // the next call.
        pack.dataAlreadySend += thisTimeSenLen;
        return RETURN_SUCCESS;
    }

    private static boolean shouldBeSeparation(Packed pack) {
        return ifsd < (pack.datalen - pack.dataAlreadySend);
    }

    private static boolean sendAll(Packed pack) {
        return pack.datalen == pack.dataAlreadySend;
    }

    private static boolean ReceiveAll(Packed pack) {
        // Bit 5 of an I-block's PCB is the more-data flag; clear means this is the last chained
        // block.
        return ((pack.receiveBuffer[PCB] >> 5) & 1) == 0;
    }

    /**
     * Builds an empty R-block: PCB 0x80 with N(R) in bit 4 taken from the parity of
     * record_receive_time, which ST_SEND_R sets beforehand. For record_receive_time 1 the PCB is
     * 0x90 and LEN is 0.
     */
    public static int R_Bulid(Packed pack) {
        /*这里省去了随机数生成(但接收错误时随机前进到下一针)、
        重发(但是重发之后的序列号也应该是下一针sn)、
         */
        int ofs = OFFSET;//为nad和pcb留position
        pack.sendBuf[NAD] = 0;//根据《规范2》帧头的意义，其中nad为0
        pack.sendBuf[PCB] = (byte) 0b10000000;
        //判断发送的序列号
        if ( pack.record_receive_time == 256) {
            pack.record_receive_time = 0;
        }
        pack.sendBuf[PCB] |= (pack.record_receive_time % 2) << 4;
        pack.sendBuf[LEN] = 0;

        if (pack.crc_type == 0) {
            Javacrc.csum_lrc_compute(pack.sendBuf, pack.sendBuf[LEN] + OFFSET, pack.sendBuf, ofs);
            ofs += 1;
        } else if (pack.crc_type == 1) {
            Javacrc.csum_lrc_compute(pack.sendBuf, pack.sendBuf[LEN] + OFFSET, pack.sendBuf, ofs);
            ofs += 2;
        }
        pack.sendBufferLen = ofs;
        return RETURN_SUCCESS;
    }

    /**
     * With isfirst it builds an S-block with PCB 0xC1 and one INF byte holding ifsd; otherwise it
     * answers the S request held in receiveBuffer.
     */
    public static int S_Bulid(Packed pack, boolean isfirst) {
        /*    判断是否为第一次发送
                是 -> ifsd num
                否：自动回复请求或响应
         */
        int ofs = OFFSET;
        pack.sendBuf[NAD] = 0;//根据《规范2》帧头的意义，其中nad为0
        if (isfirst) {
            pack.sendBuf[PCB] = (byte) 0b11000001;
            pack.sendBuf[LEN] = 1;
            pack.sendBuf[ofs] = (byte) ifsd;
            ofs += pack.sendBuf[LEN];
        } else {
            //是请求，收到什么就添加什么data(响应)
            int infLen = pack.receiveBuffer[LEN] & 0xFF;
            // The reply echoes the request's INF, so the request must have delivered all infLen
            // bytes and sendBuf must hold header, INF and up to two check bytes, else -1.
            if (ofs + infLen > pack.receiveBufferLen || ofs + infLen + 2 > pack.sendBuf.length) {
                return -1;
            }
            // Setting 0x20 turns a request PCB into the matching response, for example 0xC1 into
            // 0xE1; this is the same bit that separates S_Request from S_Response.
            pack.sendBuf[PCB] = (byte) (pack.receiveBuffer[PCB] | 0x20);
            pack.sendBuf[LEN] = (byte) infLen;
            System.arraycopy(pack.receiveBuffer, ofs, pack.sendBuf, ofs, infLen);
            ofs += infLen;
        }

        if (pack.crc_type == 0) {
            Javacrc.csum_lrc_compute(pack.sendBuf, pack.sendBuf[LEN] + OFFSET, pack.sendBuf, ofs);
            ofs += 1;
        } else if (pack.crc_type == 1) {
            Javacrc.csum_lrc_compute(pack.sendBuf, pack.sendBuf[LEN] + OFFSET, pack.sendBuf, ofs);
            ofs += 2;
        }
        pack.sendBufferLen = ofs;

        return RETURN_SUCCESS;
    }

    private static PackType judgePackType(Packed pack) {

        if (is_receiveR(pack)) {
            return PackType.Rpack;
        }
        if (is_receiveI(pack)) {
            return PackType.Ipack;
        }
        if (is_receiveS(pack)) {
            return PackType.Spack;
        }
        return PackType.UNKNOW;
    }

    /**
     * T=1 协议的状态机：组包、收发、分析应答，直到数据收发结束
     */
    public static int transT1(Card thiscard, byte[] snd, int send_len, byte[] rcv, int[] rcv_len, int opts, boolean need_initialise) {
        // Apdu_TransRecv reads innCard, so it is set before any exchange.
        innCard = thiscard;
        Packed pack = new Packed();
        // The command is copied into the work object, and the receiveBuffer of a fresh Packed
        // starts all zero.
        pack.data = new byte[send_len];
        System.arraycopy(snd, 0, pack.data, 0, send_len);
        pack.datalen = send_len;
        pack.dataAlreadySend = 0;
        pack.alreadyStorePos = 0;
        pack.receiveBufferLen = 0;
        pack.crc_type = 0;
        // Every exchange starts in ST_SEND_S. With need_initialise it first sends the ifsd
        // S-block; otherwise the zero PCB in the new receiveBuffer is not an S request, and
        // control passes straight to ST_SEND_I.
        STAT state = STAT.ST_SEND_S;
        STAT last_state = STAT.ST_SEND_S;

        // Each pass runs one state; building states set last_state so ST_ANALYSIS can judge
        // whether the reply type fits what was sent.
        while (state != STAT.ST_BREAK) {
            switch (state) {
                /*当某一状态创建好了发送包时进入ST_SEND_RECEIVE
                  收发结束后在ST_ANALYSIS判断收到什么包，进入某一状态
                  注：如果receive错误直接进入ST_ERROR
                * */
                case ST_SEND_RECEIVE: {
                    int ret = sendReceive(pack);
                    // Transport failure or a malformed reply length ends the exchange through
                    // ST_ERROR.
                    state = (ret != RETURN_SUCCESS ? STAT.ST_ERROR : STAT.ST_ANALYSIS);
                    break;
                }
                case ST_ANALYSIS: {//判断状态如何切换
                    switch (judgePackType(pack)) {
                        case Rpack: {
                            // An R-block is accepted only after an I-block was sent. A wrong N(R)
                            // repeats the last block; a right one sends the next chunk or, once
                            // all data went out, ends the exchange.
                            if (last_state == STAT.ST_SEND_I || last_state == STAT.ST_R_SEND_I) {
                                if (!is_right_R_SerialNumber(pack)) {
                                    state = STAT.ST_R_SEND_I;
                                    break;
                                }
                                if (sendAll(pack)) {
                                    state = STAT.ST_END;
                                    break;
                                }
                                state = STAT.ST_SEND_I;
                                break;
                            }
                            /**
                             * should not receive R packed
                             */
                            state = STAT.ST_ERROR;
                            break;
                        }
                        case Ipack: {
                            if (last_state == STAT.ST_SEND_I || last_state == STAT.ST_R_SEND_I
                                    || last_state == STAT.ST_SEND_S || last_state == STAT.ST_SEND_R
                                    || last_state == STAT.ST_R_SEND_R) {//I响应请求可能是S请求的请求的结果或是该R请求的结果或是该I请求的结果
                                // The INF length must fit within the bytes received and within
                                // dataStore's remaining space (4096 bytes in total), else the
                                // exchange fails.
                                int infLen = pack.receiveBuffer[LEN] & 0xFF;
                                if (OFFSET + infLen > pack.receiveBufferLen
                                        || infLen > pack.dataStore.length - pack.alreadyStorePos) {
                                    state = STAT.ST_ERROR;
                                    break;
                                }
                                System.arraycopy(pack.receiveBuffer, OFFSET, pack.dataStore, pack.alreadyStorePos, infLen);
                                pack.alreadyStorePos += infLen;
                                // A last block ends the exchange; a chained one is acknowledged
                                // with an R-block asking for the next.
                                if (ReceiveAll(pack)) {
                                    state = STAT.ST_END;
                                    break;
                                }
                                //注：可以用计数器判断重发，这里暂无设计
                                state = STAT.ST_SEND_R;
                                break;
                            }
                            /**
                             * should not receive I packed
                             */
                            state = STAT.ST_ERROR;
                            break;
                        }
                        case Spack: {
                            // Any S-block goes back to ST_SEND_S, which answers a card request or,
                            // for the card's answer to the first S-block, moves on to sending the
                            // command.
                            state = STAT.ST_SEND_S;
                            break;
                        }
                        case UNKNOW:
                            state = STAT.ST_ERROR;
                            break;
                    }
                    break;
                }
                case ST_SEND_I: {//发送I包，发送次数+1
                    I_Bulid(pack);
                    // The counter is advanced after building, so the block carries the old parity
                    // and is_right_R_SerialNumber compares against the new one.
                    addSendTime();
                    state = STAT.ST_SEND_RECEIVE;
                    last_state = STAT.ST_SEND_I;
                    break;
                }
                case ST_SEND_R: {//分段接收时发R包请求下一段
                    // N(R) is the flipped N(S) (bit 6) of the I-block just received, which asks
                    // for the next one.
                    pack.record_receive_time = ((pack.receiveBuffer[PCB] >> 6) & 1) ^ 1;
                    R_Bulid(pack);
                    state = STAT.ST_SEND_RECEIVE;
                    last_state = STAT.ST_SEND_R;
                    break;
                }
                case ST_SEND_S: {
                    if (need_initialise) {//第一次发，应该发送S
                        S_Bulid(pack, need_initialise);
                        state = STAT.ST_SEND_RECEIVE;
                        last_state = STAT.ST_SEND_S;
                        // Clearing need_initialise makes the next visit to this state handle the
                        // card's answer instead of sending another first S-block.
                        need_initialise = false;
                        break;
                    }
                    // S_Request looks at the block just received; a card request is answered
                    // before the command continues.
                    if (S_Request(pack)) {
                        //接收到S包之后必须马上先发一个S回复包
                        if (S_Bulid(pack, need_initialise) != RETURN_SUCCESS) {
                            state = STAT.ST_ERROR;
                            break;
                        }
                        state = STAT.ST_SEND_RECEIVE;
                        last_state = STAT.ST_SEND_S;
                        break;
                    }
                    state = STAT.ST_SEND_I;
                    last_state = STAT.ST_SEND_S;
                    break;
                }
                case ST_R_SEND_I: {
                    // sendBuf is not rebuilt, so the block built last is sent again unchanged.
                    state = STAT.ST_SEND_RECEIVE;
                    last_state = STAT.ST_R_SEND_I;
                    break;
                }
                case ST_R_SEND_R: {
                    R_Bulid(pack);
                    state = STAT.ST_SEND_RECEIVE;
                    last_state = STAT.ST_R_SEND_R;
                    break;
                }
                case ST_R_SEND_S: {
                    state = STAT.ST_END;
                    break;
                }
                case ST_ERROR: {
                    return -1;
                }
                case ST_END:
                    //所携带的数据copy到用户的rec
                    System.arraycopy(pack.dataStore, 0, rcv, 0, pack.alreadyStorePos);
                    rcv_len[0] = pack.alreadyStorePos;
                    state = STAT.ST_BREAK;
                    break;
                default:
                    break;
            }
        }
        // A failed exchange returns -1 from ST_ERROR instead.
        return 0;
    }



    private static boolean S_Response(Packed pack) {
        return (pack.receiveBuffer[PCB] & 0xF0) == 0xE0;
    }

    /**
     * Upper nibble 0xC0 marks an S request; the response form has 0xE0.
     */
    private static boolean S_Request(Packed pack) {
        return (pack.receiveBuffer[PCB] & 0xF0) == 0xC0;
    }

    /**
     * 与卡片数据交互操作
     *
     * @param sendBuf       [in] 发送数据缓冲区
     * @param sendBufLen    [in] 发送数据长度
     * @param receiveBuf    [out] 卡片返回数据
     * @param receiveBufLen [out] 卡片返回数据长度
     * @return 0 成功， 其他 错误码
     */
    protected static int Apdu_TransRecv(byte[] sendBuf, int sendBufLen, byte[] receiveBuf, int[] receiveBufLen) {
        // Relies on innCard, which transT1 sets at its start.
        return innCard._trans(sendBuf, sendBufLen, receiveBuf, receiveBufLen, 1);
    }

    static final int MAX_SEND_BUFFER = 1024;        //The maxminum size of the send buffer

    static final int MAX_RECEIVE_BUFFER = 4096;

    /**
     * Byte positions of the block header in sendBuf and receiveBuffer; OFFSET is both the header
     * length and where INF starts.
     */
    static final int NAD = 0;
    static final int PCB = 1;
    static final int LEN = 2;
    static final int OFFSET = 3;

    static Card innCard;
    /**
     * isfs sizes receiveBuffer, so sendReceive rejects a reply longer than 512 bytes.
     */
    static final int isfs = 512;
    /**
     * Default block payload size, changed through setIFSC.
     */
    static int ifsd = 32;
    static final int RETURN_SUCCESS = 0;
    /**
     * Shared send counter whose parity is N(S); it persists across transT1 calls.
     */
    static int record_send_time = 0;


    /**
     * Per-exchange work area. data is the outgoing command with dataAlreadySend as its cursor, and
     * dataStore collects incoming INF bytes with alreadyStorePos as its fill level.
     */
    static class Packed {
        byte[] data;
        int datalen;
        byte[] sendBuf;                  //!< Send buffer
        int sendBufferLen;               //!< Send lenth need to be sent
        byte[] receiveBuffer;            //!< Receive buffer
        int receiveBufferLen;            //!< Received lenth
        byte[] dataStore;
        int dataAlreadySend;
        int alreadyStorePos;
        int crc_type;
        /**
         * Holds the value whose parity R_Bulid sends as N(R).
         */
        int record_receive_time;//记录接收序号

        public Packed() {
            // Room for one full ifsd chunk plus the three header bytes and up to two check bytes.
            this.sendBuf = new byte[ifsd + OFFSET + 2];
            this.receiveBuffer = new byte[isfs];
            this.dataStore = new byte[MAX_RECEIVE_BUFFER];
        }
    }

    /**
     * States of transT1's loop; ST_BREAK only ends the loop, after ST_END has copied the reply
     * out.
     */
    private enum STAT {
        ST_SEND_RECEIVE,
        ST_ANALYSIS,
        ST_SEND_I,
        ST_SEND_R,
        ST_SEND_S,
        ST_R_SEND_I,
        ST_R_SEND_R,
        ST_R_SEND_S,
        ST_ERROR,
        ST_END,
        ST_BREAK
    }

    private enum PackType {
        Rpack,
        Ipack,
        Spack,
        UNKNOW;
    }
}
