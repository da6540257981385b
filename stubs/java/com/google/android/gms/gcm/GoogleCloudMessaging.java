package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the push sign-in service (Google Cloud Messaging), which no registry serves here.
 * It registers nothing: register answers as the service does when it is unavailable.
 */
public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
