/*
 * Keeps two in-memory indexes of the subscriber table, by id and by number, rebuilt from a cursor
 * loader. The constructor starts the loader, and its callbacks drive the state: creating a loader
 * sets loadState to 1, a finished load refills both maps and sets 0, and a reset clears the maps
 * and sets -1. getInstance reuses the first instance and restarts the loader only when the state
 * is -1. The loader queries the database in the background and watches the subscriber URI, so a
 * change to that data triggers a fresh load.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.database.DialerDatabase;
import app.database.SubscriberEntry;

import java.util.HashMap;

/**
 * A single shared instance that maps subscriber id and number to SubscriberEntry, filled by the loader
 * with id 6276.
 */
public class PresenceCache {

    private HashMap<Long, SubscriberEntry> byId = null;
    private HashMap<String, SubscriberEntry> byNumber = null;
    private static PresenceCache instance;
    /**
     * -1 means reset or never loaded, 1 means a loader was created, and 0 means the maps have been
     * filled.
     */
    private int loadState = -1;
    private LoaderManager loaderManager;
    private Context context;
    private DialerDatabase dbHelper;
    private PresenceLoaderCallbacks callbacks;


    private PresenceCache(Context context, LoaderManager loaderManager) {
        this.context = context;
        this.loaderManager = loaderManager;
        dbHelper = DialerDatabase.getInstance(context);
        byId = new HashMap<>();
        byNumber = new HashMap<>();
        callbacks = new PresenceLoaderCallbacks();
        this.loaderManager.initLoader(6276, null, callbacks);
    }

    public static PresenceCache getInstance(Context context, LoaderManager loaderManager) {
        if (instance == null) {
            // The first caller's context and loader manager are kept; those passed later are
            // ignored, even when the loader is restarted.
            return instance = new PresenceCache(context, loaderManager);
        }
        // Reload when the previous loader was reset
        if (instance.loadState == -1) {
            instance.loaderManager.restartLoader(6276, null, instance.callbacks);
        }
        return instance;
    }

    private class PresenceLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        @Override
        public void onLoadFinished(Loader loader, Object data) {
            Cursor cursor = (Cursor) data;
            if (6276 == loader.getId()) {
                // Each load holds the whole table, so subscribers and numbers it lacks go.
                byId.clear();
                byNumber.clear();
                // A null or empty cursor leaves both maps empty.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        SubscriberEntry sub = new SubscriberEntry();
                        sub.id = cursor.getInt(cursor.getColumnIndex("_id"));
                        sub.number = cursor.getString(cursor.getColumnIndex("number"));
                        cursor.getInt(cursor.getColumnIndex("presencestate"));
                        cursor.getString(cursor.getColumnIndex("presencenote"));

                        synchronized (byId) {
                            byId.put((long) sub.id, sub);
                        }
                        synchronized (byNumber) {
                            // A repeated number keeps only the last row that has it, while byId
                            // still holds one entry per id.
                            byNumber.put(sub.number, sub);

                        }
                    }
                    while (cursor.moveToNext());
                }
                loadState = 0;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            loadState = 1;
            return new CursorLoaderBase(context) {
                @Override
                public Object loadInBackground() {
                    Cursor c = null;
                    try {
                        // A SQLException leaves c null, so null is delivered and onLoadFinished
                        // leaves the maps empty.
                        c = dbHelper.getSubscribers();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    if (c != null) {
                        // getCount makes the cursor run its query now, inside the background load.
                        c.getCount();
                        // Registers the loader's force-load observer and the subscriber
                        // notification URI, so a change to that data forces a new load.
                        watchCursor(c, DialerDatabase.subscriberUri);
                    }
                    return c;
                }
            };
        }

        @Override
        public void onLoaderReset(Loader loader) {
            if (6276 == loader.getId()) {
                loadState = -1;
                byId.clear();
                byNumber.clear();
            }
        }
    }


}
