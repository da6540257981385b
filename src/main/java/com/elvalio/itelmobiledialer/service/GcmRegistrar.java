/*
 * Gets a Google Cloud Messaging registration id on a background thread and saves it in the
 * "MobileDialer" shared preferences under "gcm_registration_id". register() starts a
 * GcmRegistrationTask. On API level 15 or lower it does so only when the device has at least one
 * account of type "com.google", and otherwise shows a toast and stops. The task's onPostExecute
 * passes a non-empty id to saveRegistrationId, so a failed attempt keeps the id stored before.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

public class GcmRegistrar
{
    private Context context;

    public GcmRegistrar(Context context)
    {
        this.context = context;
    }

    public void register()
    {
        Integer level = Integer.valueOf(Build.VERSION.SDK_INT);
        Log.d("debug", "device level " + level);

        // Only devices at API level 15 or lower need the account check; on newer ones the task
        // starts at once.
        if(level <= 15)
        {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccountsByType("com.google");
            boolean accountCheck = accounts.length >= 1;
            if(!accountCheck)
            {
                Toast.makeText(context, "You need to log in to your google account", Toast.LENGTH_LONG).show();
            }
            else
            {
                // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind
                // other AsyncTasks on the default serial executor.
                new GcmRegistrationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
            }
        }
        else
        {
            new GcmRegistrationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        }
    }

    public class GcmRegistrationTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            // If registration throws a NullPointerException or IOException, this empty string is
            // returned, and the id stored before stays.
            String registrationid = "";

            try
            {
                registrationid = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context).register("YOUR_GCM_SENDER_ID");
            }
            catch (NullPointerException ne)
            {
            }
            catch (IOException e)
            {
            }

            return registrationid;
        }

        @Override
        protected void onPostExecute(String registrationid)
        {
            // Runs on the main thread after doInBackground; an empty string marks a failed
            // registration and writes nothing.
            if (registrationid.length() != 0)
                saveRegistrationId(GcmRegistrar.this, registrationid);
        }

    }

    /**
     * Static with the outer instance passed in, so the inner task can reach its context.
     */
    static void saveRegistrationId(GcmRegistrar gcmRegistrar, String registrationid)
    {
        Context context = gcmRegistrar.context;
        // Mode 0 is Context.MODE_PRIVATE; commit() below writes synchronously on the calling
        // thread.
        SharedPreferences settings = context.getSharedPreferences("MobileDialer", 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("gcm_registration_id", registrationid).commit();
    }
}
