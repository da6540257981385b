package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * A call was asked for before the account registered: registration is started at once and the
 * dial pad shows its progress until it succeeds or 10 s pass; the user then calls again.
 */
public class RegistrationWaitThread extends Thread {
    private DialerService dialerService;

    public RegistrationWaitThread(DialerService dialerService) {
        super("RegistrationWaitThread");
        this.dialerService = dialerService;
    }

    @Override
    public void run() {
        dialerService.sendDisplayStatusUpdate(dialerService.getStatusText(1));
        dialerService.sipProvider.register();
        for (int i = 0; i < 20 && !SIPProvider.registered; i++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        dialerService.sendDisplayStatusUpdate(dialerService.getStatusText(SIPProvider.registered ? 3 : 2));
    }
}
