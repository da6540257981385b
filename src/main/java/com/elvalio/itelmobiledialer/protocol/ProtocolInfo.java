package com.elvalio.itelmobiledialer.protocol;

import java.io.Serializable;

/**
 * One signalling protocol that provisioning offers (StunInfo.protocolAddresses, first = in use).
 * Its name picks the transport: "0" is plain UDP, the default when provisioning names none.
 */
public class ProtocolInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String protocolName;

    public ProtocolInfo() {
        this("0");
    }

    public ProtocolInfo(String protocolName) {
        this.protocolName = protocolName;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public String toString() {
        return protocolName;
    }
}
