/*
 * Resends one pending signaling message to the signaling server until a caller clears it or six
 * sends have gone out. scheduleSend copies the message and its state, starts the thread on first
 * use and wakes it. run copies the message into a second buffer, sends it, and waits 2000, 200 or
 * 1000 ms before the next try. After the sixth send, a non-DISCONNECT message is reported through
 * provider.onRetransmissionFailed, and the thread idles until the next scheduleSend; shutdown
 * stops and joins it.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

public class InCallRetransmissionThread extends Thread {

    public static enum State
    {
        INVITE, ACCEPT, DISCONNECT, INVITE_FT;
    }

    private State state;
    /**
     * Shared with callers through scheduleSend and resetIfState; run sends a copy made into
     * retransmitBuffer, so the message can be replaced while a send is in progress.
     */
    private ByteArray pendingMessage = new ByteArray(2000);
    private ByteArray retransmitBuffer = new ByteArray(2000);
    private volatile int retryCount;
    private SIPProvider provider;
    private boolean running;

    public InCallRetransmissionThread(SIPProvider provider) {
        this.provider = provider;
    }

    /**
     * Clears only when the state matches, so clearing for an older state leaves a newer message
     * running.
     */
    public void resetIfState(State state) {
        if(this.state == state) {
            pendingMessage.reset();
            retryCount = 0;
        }
    }

    public void scheduleSend(ByteArray data, State state) {
        // Zeroed first so each new message gets all six tries.
        retryCount = 0;

        synchronized (this) {
            // The isAlive check under the monitor keeps two concurrent first calls from starting
            // the thread twice.
            if(!this.isAlive()) {
                running = true;
                this.start();
            }
        }

        this.state = state;
        pendingMessage.copy(data);

        synchronized (this) {
            // Wakes run from either the wait between tries or the idle wait, so the new message
            // goes out at once.
            notify();
        }
    }

    public void shutdown(){
        running = false;
        // The interrupt breaks run out of any wait, and running being false then ends its loop;
        // join blocks until that happens.
        this.interrupt();
        try {
            this.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void run() {
        while (running) {
            try {
                // retryCount values 0 through 5 pass this check, which gives six sends in all.
                if(!pendingMessage.isEmpty() && retryCount <=5) {
                    retransmitBuffer.copy(pendingMessage);
                    provider.sendMessage(provider.signalingSocket, retransmitBuffer, SIPProvider.signalingServerAddress);
                    retryCount ++;
                    synchronized (this) {
                        // A signaling protocol whose name starts with "5" gets 2000 ms between
                        // tries, DISCONNECT gets 200 ms and everything else 1000 ms; a notify from
                        // scheduleSend cuts any of these short.
                        if(StunProvisioner.getOrCreateStunInfo().getCurrentSignalingExtension().startsWith("5")) {
                            wait(2000);
                        }
                        else if(state == State.DISCONNECT) {
                            wait(200);
                        }
                        else {
                            wait(1000);
                        }
                    }
                } else {
                    // For example, after the sixth send retryCount is 6, so the next pass lands
                    // here and reports failure unless the state is DISCONNECT.
                    if(retryCount > 5 && state != State.DISCONNECT) {
                        provider.onRetransmissionFailed();
                    }

                    synchronized (this) {
                        // Sleeps until scheduleSend notifies or shutdown interrupts. A message
                        // scheduled since the check above (its notify already given) goes at once.
                        if (pendingMessage.isEmpty() || retryCount > 5) {
                            wait();
                        }
                    }

                }
            } catch (InterruptedException e) {
                // interrupted on shutdown
                e.printStackTrace();
            }
        }
    }
}
