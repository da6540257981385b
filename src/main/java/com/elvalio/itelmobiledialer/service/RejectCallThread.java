package com.elvalio.itelmobiledialer.service;

/**
 * Rejects the ringing call or ends the current one, off the caller's thread.
 */
public class RejectCallThread extends Thread {
    private DialerService dialerService;

    public RejectCallThread(DialerService dialerService) {
        super("RejectCallThread");
        this.dialerService = dialerService;
    }

    @Override
    public void run() {
        if (dialerService.sipProvider != null) {
            dialerService.sipProvider.disconnect();
        }
    }
}
