/*
 * Decides whether logs may be shared by checking for an active VPN-style network interface and
 * falling back to the SIP signalling mode.
 */
package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.NetworkInterface;

public class NetworkLogSharingManager {

    public enum ConnectionType {
        WIFI,
        MOBILE_DATA,
        VPN
    }

    /**
     * Returns true when a tun0 or ppp0 interface is up. Otherwise the answer comes from
     * SIPProvider.isUdpSignalling(). WIFI is never assigned here.
     */
    public static boolean canShareLogs() {
        // Set to VPN when tun0 or ppp0 is up, and to MOBILE_DATA otherwise.
        ConnectionType result;
        try {
            NetworkInterface intf = NetworkInterface.getByName("tun0");

            if (intf != null && intf.isUp()) {
                result = ConnectionType.VPN;
            } else {
                intf = NetworkInterface.getByName("ppp0");

                if (intf != null && intf.isUp()) {
                    result = ConnectionType.VPN;
                } else {
                    // Throwing here sends the no-interface case into the same catch as lookup
                    // errors, and both give MOBILE_DATA.
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ConnectionType.MOBILE_DATA;
        }

        boolean canShare = (result == ConnectionType.VPN) || (result == ConnectionType.WIFI) || (SIPProvider.isUdpSignalling());
        return canShare;
    }
}
