package com.elvalio.itelmobiledialer.signalling.provider;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receiver.TransportState;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens the TCP connections of the signalling transport to SIPProvider.signalingServerAddress.
 */
public class TcpSocketProvider {
    private Socket socket;

    /**
     * separate: a new connection of the caller's own (the keep-alive's); otherwise the shared
     * signalling connection, opened again only when it has closed.
     */
    public synchronized Socket createSocket(boolean separate) throws IOException {
        if (!separate && socket != null && !socket.isClosed()) {
            return socket;
        }
        Socket newSocket = new Socket();
        newSocket.connect(SIPProvider.signalingServerAddress, 10000);
        if (!separate) {
            socket = newSocket;
            TransportState.setState(TransportState.ACTIVE);
        }
        return newSocket;
    }
}
