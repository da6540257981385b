package com.elvalio.itelmobiledialer.signalling.receiver;

import java.net.Socket;

/**
 * Told by a receiver thread that its socket has been closed, so a new one can be handed to it.
 */
public interface SocketChangeListener {
    void onSocketChanged(Socket socket, String reason);
}
