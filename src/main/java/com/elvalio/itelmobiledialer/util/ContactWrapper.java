/*
 * Exposes contact permission requests and contact name lookups through an implementation loaded by
 * class name at runtime, so callers see only these abstract methods.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.util.List;

public abstract class ContactWrapper {

    private static ContactWrapper instance;

    public static ContactWrapper getInstance() {
        try {
            // Each call builds a fresh instance; a missing or incompatible class becomes an
            // IllegalStateException.
            instance = Class.forName("com.elvalio.itelmobiledialer.util.ContactWrapperImpl").asSubclass(ContactWrapper.class).newInstance();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        return instance;
    }

    public abstract void requestContactPermission(Activity activity, int requestCode);

    public abstract List<String> getContactNames(Context ctx, Uri intentData);
}
