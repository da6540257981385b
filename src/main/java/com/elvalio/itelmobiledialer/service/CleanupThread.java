package com.elvalio.itelmobiledialer.service;

import android.content.Context;

import java.io.ObjectOutputStream;

/**
 * The service is going away (onDestroy, device shutdown): the contact list is kept in
 * LAST_CONTACT.txt for ContactLoader, then the account unregisters and the signalling threads stop.
 */
public class CleanupThread extends Thread {
    private DialerService dialerService;

    public CleanupThread(DialerService dialerService) {
        super("CleanupThread");
        this.dialerService = dialerService;
    }

    @Override
    public void run() {
        try {
            ObjectOutputStream stream = new ObjectOutputStream(dialerService.openFileOutput("LAST_CONTACT.txt", Context.MODE_PRIVATE));
            stream.writeObject(DialerService.lastContacts);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dialerService.sipProvider != null) {
            dialerService.sipProvider.stop();
        }
    }
}
