/*
 * Binds DialerService to the given context and hands callers its local instance once the
 * connection arrives. bind() issues one bindService request and marks the object bound right away.
 * onServiceConnected then stores the service and notifies the shared lock, while getService polls
 * with timed waits on that lock until the service is set. Callers must call bind() before
 * getService(), which otherwise returns null, and unbind() drops the binding.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class DialerServiceBinder
{

    public DialerServiceBinder(Context context)
    {
        this.context = context;
    }

    /**
     * Written by the connection callbacks and read in getService's loop; volatile so the loop sees
     * the callback's write without holding the lock.
     */
    private volatile DialerService service = null;
    /**
     * True from the moment a bind is requested, before any connection exists, which is why
     * getService may have to wait for service.
     */
    private volatile boolean bound = false;
    private Context context = null;
    /**
     * Monitor shared by onServiceConnected, which notifies on it, and getService, which waits on
     * it.
     */
    private Object lock = new Object();
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((DialerService.LocalBinder)binder)
                    .getService();

            Log.d("DialerServiceBinder",
                    "Service connected");
            // If no thread is waiting yet this notify is lost, but getService rechecks service
            // after each one-second wait and still finds it.
            synchronized (lock)
            {
                try
                {
                    lock.notify();
                    Log.d("DialerServiceBinder",
                    "Releasing Service Lock");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d("DialerServiceBinder",
                    "Service disconnected");
            service = null;
            // Clearing bound lets the next bind() issue a fresh request; until then getService
            // returns null.
            bound = false;
        }
    };

    public DialerServiceBinder bind()
    {
        // Repeated bind() calls while bound issue no further bindService requests.
        if (!bound) {
            Log.d("DialerServiceBinder",
                    "Requested for binding service");
            context.bindService(new Intent(context, DialerService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
            bound = true;
            Log.d("DialerServiceBinder",
                    "Requested for binding service");
        }
        return this;
    }

    public void unbind()
    {
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
            Log.d("DialerServiceBinder",
                    "Service unbinded");
        }
    }

    /**
     * Waits at most 20 one-second slices, about 20 seconds, then returns service even if it is
     * still null.
     */
    public DialerService getService()
    {
        if (bound) {
            Log.d("DialerServiceBinder",
                    "Get bounded service");
            int check = 0;
            while (service == null) {
                Log.d("DialerServiceBinder",
                        "Service not yet connected");
                synchronized (lock)
                {
                    try
                    {
                        lock.wait(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                check++;
                // For example, if the connection never arrives, the 20th timed wait ends here and
                // null is returned.
                if (check == 20) {
                    return service;
                }
            }
            Log.d("DialerServiceBinder",
                    "Returning service object");
            return service;
        }
        else
            return null;

    }

}
