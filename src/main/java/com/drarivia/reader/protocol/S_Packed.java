package com.drarivia.reader.protocol;

// S_Build comes from com.belbeRio.reader.protocol.S_Packed
class S_Packed extends com.belbeRio.reader.protocol.S_Packed {
}
