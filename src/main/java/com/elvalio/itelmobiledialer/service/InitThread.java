package com.elvalio.itelmobiledialer.service;

/**
 * Start-up of DialerService off the main thread: the service is ready once ContactLoader has
 * loaded the contacts; the listener hears of it.
 */
public class InitThread extends Thread {

    public static class InitListener {
        public void onInitialized() {
        }
    }

    private DialerService dialerService;
    private InitListener listener;

    public InitThread(DialerService dialerService, InitListener listener) {
        super("InitThread");
        this.dialerService = dialerService;
        this.listener = listener;
    }

    @Override
    public void run() {
        while (DialerService.contactNames == null) {
            try {
                synchronized (DialerService.contactsLock) {
                    DialerService.contactsLock.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        dialerService.ready = true;
        listener.onInitialized();
    }
}
