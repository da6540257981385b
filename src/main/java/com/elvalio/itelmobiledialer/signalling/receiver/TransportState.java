package com.elvalio.itelmobiledialer.signalling.receiver;

/**
 * State of the TCP connection of the signalling transport in use, as SIPProvider sets it: active
 * while it is up, terminal once it has closed and must be opened again (TcpKeepAliveThread does).
 */
public class TransportState {
    public static final int IDLE = 0;
    public static final int ACTIVE = 1;
    public static final int TERMINAL = 2;

    private static volatile int state = IDLE;

    public static void setState(int newState) {
        state = newState;
    }

    public static boolean isActive() {
        return state == ACTIVE;
    }

    public static boolean isTerminal() {
        return state == TERMINAL;
    }
}
