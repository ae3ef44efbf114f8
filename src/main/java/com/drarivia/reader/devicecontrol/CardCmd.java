package com.drarivia.reader.devicecontrol;

import com.belbeRio.readerdk.deviceconnect.IDeviceConnect;

// the CCID message layer is com.belbeRio.reader.devicecontrol.CardCmd
public class CardCmd extends com.belbeRio.reader.devicecontrol.CardCmd {
    public CardCmd(IDeviceConnect device) {
        super(device);
    }
}
