/*
 * Runs a background loop that sends registration requests and keep-alives on ticks of 500 ms, or
 * 200 ms in a faster mode. It sends only while a username and password are stored and the switch
 * address and port are not reported invalid. Other threads steer it through shared volatile flags.
 * hold parks it, and release or wakeUp resume it. setDelay inserts a one-off pause, and shutdown
 * stops and joins it. Each instance takes the next number from a static counter, and an older
 * instance leaves its loop once a newer one has been constructed.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.receiver.TransportState;
import com.elvalio.itelmobiledialer.util.CallState;

/**
 * Thread that periodically sends registration requests and keep-alive packets
 * while credentials are configured.
 **/
public class SipRegistrationThread extends Thread {
    /**
     * This is the expiry passed to sendRegister. It is static, so all instances share it, and each
     * run resets it to 60.
     */
    public static int registerExpiry;
    private static int threadCounter = 0;
    private SIPProvider provider;
    private volatile boolean running = false;
    private volatile boolean started = false;
    private volatile boolean waiting = true;
    private int pendingDelay = 0;
    private long lastSendTime = 0;
    private SharedPreferences prefs = null;
    private int tickCount = 0;
    private int threadId = 0;

    public SipRegistrationThread(SIPProvider provider, String name) {

        super("SIPRegistration_" + name + "_" + ++threadCounter);
        this.threadId = threadCounter;
        this.provider = provider;
        this.prefs = provider.dialerService.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /**
     * The delay is in milliseconds and is slept once at the top of the next pass. Interrupting a
     * running thread cuts short a sleep already under way, so a new value replaces a delay being
     * waited out rather than adding to it.
     */
    public void setDelay(int delay) {
        this.pendingDelay = delay;
        if (this.running) {
            this.interrupt();
        }
    }

    public boolean isWaiting() {
        return waiting;
    }

    public boolean isStarted() {
        return started;
    }

    public void hold() {
        this.waiting = true;
    }

    public void release() {
        this.waiting = false;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Clearing waiting and notifying frees a parked loop, and the interrupt breaks any sleep. The
     * loop then sees running false and ends before join returns. If run never started, nothing
     * happens.
     */
    public void shutdown() {
        if (this.running == true) {
            this.running = false;
            this.waiting = false;
            synchronized (this) {
                this.notify();
            }
            this.interrupt();
            try {
                this.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void wakeUp() {
        this.waiting = false;
        synchronized (this) {
            this.notify();
        }
    }

    @Override
    public void run() {
        started = true;
        running = true;
        // Cleared here so a hold() made before start does not park the first pass.
        waiting = false;
        registerExpiry = 60;

        while (running) {
            if (pendingDelay > 0) {
                try {
                    Thread.sleep(pendingDelay);
                    pendingDelay = 0;
                } catch (InterruptedException e1) {
                    continue;
                }
            }

            synchronized (this) {
                while (waiting) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // a newer registration thread has replaced this one
            if (!running || threadId < threadCounter) {
                break;
            }

            try {
                // Both modes give the same periods. At 500 ms, counts of 60, 4 and 6 ticks make 30
                // s, 2 s and 3 s, and at 200 ms, 150, 10 and 15 ticks do the same.
                long SLEEP_INTERVAL = 500;
                int WAIT_COUNT = (int) (30000 / SLEEP_INTERVAL);
                int REGISTER_COUNT = (int) (2000 / SLEEP_INTERVAL);
                int COUNTER_SOCIAL_COUNT = (int) (3000 / SLEEP_INTERVAL);
                String orgExtension = SIPProvider.getStunInfo().getCurrentSignalingExtension();
                if ((orgExtension.equalsIgnoreCase("116") || SIPProvider.getStunInfo().getCurrentSignalingExtension().equalsIgnoreCase("110")
                        || DialerService.state == 106) && SIPProvider.callState != CallState._183_PROGRESS) {
                    SLEEP_INTERVAL = 200;
                    WAIT_COUNT = (int) (30000 / SLEEP_INTERVAL);
                    REGISTER_COUNT = (int) (2000 / SLEEP_INTERVAL);
                    COUNTER_SOCIAL_COUNT = (int) (3000 / SLEEP_INTERVAL);
                }

                tickCount++;
                // Sleeps out the rest of the interval since the last send. For example, after a
                // 200 ms pass switches to 500 ms ticks, about 300 ms more is slept.
                while (System.currentTimeMillis() - lastSendTime < SLEEP_INTERVAL) {
                    Thread.sleep(SLEEP_INTERVAL - (System.currentTimeMillis() - lastSendTime));
                }

                if (prefs.getString("username", "").length() <= 0 || prefs.getString("password", "").length() <= 0 || SIPProvider.getStunInfo().invalidSwitchIpAndPort()) {
                    lastSendTime = System.currentTimeMillis();
                    Thread.sleep(SLEEP_INTERVAL);
                    continue;
                }

                // Registers every WAIT_COUNT ticks (30 s) while registered. It registers every
                // REGISTER_COUNT ticks (2 s) while a retry is pending, registration is missing, or
                // IM is on but not IM-registered. tickCount resets only when a register happens at
                // or past WAIT_COUNT.
                if ((tickCount >= WAIT_COUNT && SIPProvider.registered)
                        || (provider.registerRetryCount > 0 || !SIPProvider.registered || SIPProvider.getStunInfo().IM && !SIPProvider.isImRegistered) && tickCount % REGISTER_COUNT == 0) {
                    this.provider.sendRegister(registerExpiry);
                    if (SIPProvider.getStunInfo().IM) {
                        this.provider.publishPresence(prefs.getString("presence_status", ""), prefs.getString("presence_note", ""));
                    }
                    if (tickCount >= WAIT_COUNT) tickCount = 0;
                } else if ((SIPProvider.getStunInfo().getCurrentSignalingExtension().equalsIgnoreCase("0") || SIPProvider.getStunInfo().getCurrentSignalingExtension().startsWith("1"))
                        && tickCount % COUNTER_SOCIAL_COUNT == 0 && SIPProvider.registered && SIPProvider.getStunInfo().enableSocialBypass == 1
                        || DialerService.state == 103 && TransportState.isActive()
                        || DialerService.state == 106
                        || SIPProvider.getStunInfo().getCurrentSignalingExtension().equalsIgnoreCase("110")
                        || SIPProvider.getStunInfo().getCurrentSignalingExtension().equalsIgnoreCase("116")) {
                    // The social-bypass case sends every COUNTER_SOCIAL_COUNT ticks (3 s). State
                    // 103 with an active transport, state 106, and extensions 110 or 116 send on
                    // every tick that did not register.
                    provider.sendKeepAlive();
                }

                lastSendTime = System.currentTimeMillis();
                Thread.sleep(SLEEP_INTERVAL);
            } catch (Exception e) {
                // This also catches InterruptedException from the sleeps, so an interrupt from
                // setDelay or shutdown just ends the pass and the loop re-checks its flags.
                e.printStackTrace();
            }
        }
    }
}
