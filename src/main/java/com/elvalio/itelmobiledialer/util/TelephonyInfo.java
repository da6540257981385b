/*
 * Caches the device's phone numbers for up to two SIM slots in a singleton built on the first
 * getInstance call. The standard line number is used first. Reflection then tries a per-slot
 * "getLine1NumberGemini(int)" method and, if that fails, "getLine1Number(int)". getPhoneNumbers
 * returns the non-empty numbers in slot order.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public final class TelephonyInfo {
    private static TelephonyInfo instance;

    private String line1Number;
    private String line2Number;

    private TelephonyInfo() {
    }

    public static TelephonyInfo getInstance(Context context) {
        // The numbers are read only here, once. Later calls ignore context and return the cached
        // values.
        if (instance == null) {
            instance = new TelephonyInfo();

            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            instance.line1Number = tm.getLine1Number();
            instance.line2Number = null;

            try {
                // Slot 0 is looked up by reflection only when the standard method gives nothing.
                if (instance.line1Number == null
                        || instance.line1Number.length() == 0) {
                    instance.line1Number = getLine1NumberBySlot(
                            context,
                            "getLine1NumberGemini",
                            0
                    );
                }

                // Slot 1 is always looked up, and only this way.
                instance.line2Number = getLine1NumberBySlot(
                        context,
                        "getLine1NumberGemini",
                        1
                );
            } catch (GeminiMethodNotFoundException e) {
                // Any failure of a Gemini lookup repeats both lookups with the int-argument
                // getLine1Number. A line-1 number found earlier is kept, because the empty check
                // runs again.
                e.printStackTrace();

                try {
                    if (instance.line1Number == null
                            || instance.line1Number.length() == 0) {
                        instance.line1Number = getLine1NumberBySlot(
                                context,
                                "getLine1Number",
                                0
                        );
                    }

                    instance.line2Number = getLine1NumberBySlot(
                            context,
                            "getLine1Number",
                            1
                    );
                } catch (GeminiMethodNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return instance;
    }

    /**
     * Calls the named public method that takes a single int on the TelephonyManager's runtime
     * class, with slot as its argument. A null result gives null, and any reflective failure is
     * rethrown as GeminiMethodNotFoundException carrying the method name.
     */
    private static String getLine1NumberBySlot(Context context,
                                               String methodName,
                                               int slot)
            throws GeminiMethodNotFoundException {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Resolves the runtime class of tm, which can be a device-specific subclass.
            Class<?> telephonyClass = Class.forName(tm.getClass().getName());
            Method method = telephonyClass.getMethod(methodName, new Class[]{
                    int.class
            });
            Object ret = method.invoke(tm, slot);

            if (ret != null) {
                return ret.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeminiMethodNotFoundException(methodName);
        }

        return null;
    }

    public ArrayList<String> getPhoneNumbers() {
        ArrayList<String> ret = new ArrayList<>();

        if (line1Number != null && line1Number.length() != 0) {
            ret.add(line1Number);
        }

        if (line2Number != null && line2Number.length() != 0) {
            ret.add(line2Number);
        }

        return ret.size() == 0 ? null : ret;
    }

    /**
     * A checked exception that lets getInstance tell a failed reflective lookup from a null
     * result.
     */
    private static class GeminiMethodNotFoundException extends Exception {
        private static final long serialVersionUID = -996812356902545308L;

        public GeminiMethodNotFoundException(String info) {
            super(info);
        }
    }
}
