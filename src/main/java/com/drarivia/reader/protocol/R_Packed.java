package com.drarivia.reader.protocol;

// R_Build comes from com.belbeRio.reader.protocol.R_Packed
class R_Packed extends com.belbeRio.reader.protocol.R_Packed {
}
