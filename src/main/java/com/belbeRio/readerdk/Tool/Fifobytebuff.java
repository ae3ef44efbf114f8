/*
 * Fixed-size circular byte queue: writers append at head, readers consume from tail, and both wrap
 * to index 0 at the array end. Since head == tail can mean empty or full, istheSameSide tells them
 * apart; it turns false when head wraps and true again when tail wraps. Reads and writes are
 * clipped to the data or free space present and return the count actually moved.
 */
package com.belbeRio.readerdk.Tool;

public class Fifobytebuff {
    byte[] mBuff;
    int head;
    int tail;
    /**
     * True while head and tail are on the same lap of the array; false once head has wrapped ahead
     * of tail.
     */
    boolean istheSameSide;

    public Fifobytebuff(int buffsize) {
        mBuff = new byte[buffsize];
        head = 0;
        tail = 0;
        istheSameSide = true;
    }

    boolean isEmpty() {
        return (istheSameSide && (head == tail));
    }

    boolean isFull() {
        return (!istheSameSide && (head == tail));
    }

    public int addData(byte[] data, int pos, int len) {
        // The count taken is len minus pos, then clipped to free space; e.g. a 10-byte buffer
        // holding 7 stores only 3 of a 5-byte request.
        int tmplen = len - pos;
        int tmppos;
        if (tmplen > getFreeLength()) {
            tmplen = getFreeLength();
        }
        if (head + tmplen > mBuff.length)      // 数据经过边角
        {
            tmppos = mBuff.length - head;
            System.arraycopy(data, pos, mBuff, head, tmppos);
            System.arraycopy(data, pos + tmppos, mBuff, 0, tmplen - tmppos);
            // Wrapped write, e.g. length 10, head 8, 5 bytes: 2 go to indices 8-9, 3 to 0-2, and
            // head becomes 3.
            head = tmplen - tmppos;
            istheSameSide = false;
        } else {
            if (head + tmplen < mBuff.length)   // head在尾巴后
            {
                System.arraycopy(data, pos, mBuff, head, tmplen);
                head += tmplen;
                // istheSameSide维持原值
            } else                    // buf刚好本圈用完
            {
                System.arraycopy(data, pos, mBuff, head, tmplen);
                head = 0;
                istheSameSide = false;
            }
        }

        return tmplen;
    }

    public int addData(byte[] data, int len) {
        return addData(data, 0, len);
    }

    public int addData(byte[] data) {
        return addData(data, 0, data.length);
    }

    public int addData(byte data) {
        // Unlike the array adds, the single-byte add reports a full buffer with -1 instead of a
        // clipped count.
        if (isFull()) {
            return -1;
        }
        mBuff[head++] = data;
        if (head == mBuff.length) {
            head = 0;
            istheSameSide = false;
        }
        return 1;
    }

    public int getDataLen() {
        if (istheSameSide) {
            return head - tail;
        } else {
            // Head has wrapped, so a lap is added: length 10, tail 7, head 3 gives 6 bytes.
            return head - tail + mBuff.length;
        }
    }

    public int getFreeLength() {
        return mBuff.length - getDataLen();
    }

    private int interGetData(byte[] data, int datapos, int len, boolean iskeep) {
        int tmplen, tmposl;
        int tmp_tail;
        boolean tmp_issameside;

        tmp_tail = tail;
        tmp_issameside = istheSameSide;

        tmplen = len;
        if (tmplen > getDataLen()) {
            tmplen = getDataLen();
        }

        if (tail + tmplen > mBuff.length)      // 数据经过边角
        {
            tmposl = mBuff.length - tail;
            System.arraycopy(mBuff, tail, data, datapos, tmposl);
            System.arraycopy(mBuff, 0, data, datapos + tmposl, tmplen - tmposl);
            tail = tmplen - tmposl;
            istheSameSide = true;
        } else {
            if (tail + tmplen < mBuff.length)   // head在尾巴后
            {
                System.arraycopy(mBuff, tail, data, datapos, tmplen);
                tail += tmplen;
                // istheSameSide维持原值
            } else                    // buf刚好本圈用完
            {
                System.arraycopy(mBuff, tail, data, datapos, tmplen);
                tail = 0;
                istheSameSide = true;
            }
        }

        // Peek mode restores the read position, so the copied bytes stay queued.
        if (iskeep) {
            tail = tmp_tail;
            istheSameSide = tmp_issameside;
        }

        return tmplen;
    }

    public int getData(byte[] data, int pos, int len) {
        return interGetData(data, pos, len, false);
    }

    public int getData(byte[] data, int len) {
        return interGetData(data, 0, len, false);
    }

    public byte[] getData(int len) {
        // Sized to the bytes available, so no unfilled slots are returned.
        byte[] tmp = new byte[len > getDataLen() ? getDataLen() : len];
        getData(tmp, 0, tmp.length);
        return tmp;
    }

    public void clear() {
        head = 0;
        tail = 0;
        istheSameSide = true;
    }

    public byte[] dump() {
        // Buffer-sized; only the first getDataLen bytes hold queued data and the rest stay zero.
        byte[] tmpbuf = new byte[mBuff.length];
        interGetData(tmpbuf, 0, tmpbuf.length, true);
        return tmpbuf;
    }
}
