package com.drarivia.readerdk.Tool;

// the ring buffer is com.belbeRio.readerdk.Tool.Fifobytebuff
public class Fifobytebuff extends com.belbeRio.readerdk.Tool.Fifobytebuff {
    public Fifobytebuff(int buffsize) {
        super(buffsize);
    }
}
