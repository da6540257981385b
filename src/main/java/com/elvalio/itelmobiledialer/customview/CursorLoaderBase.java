package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Holds one Cursor at a time and owns closing it when it is replaced or released.
 */
public abstract class CursorLoaderBase extends AsyncTaskLoader {
    final Loader<Cursor>.ForceLoadContentObserver observer = new ForceLoadContentObserver();

    Cursor cursor;

    public CursorLoaderBase(Context context) {
        super(context);
    }

    /**
     * When isReset() holds, the incoming cursor is closed rather than stored, so it is not leaked.
     */
    public void replaceCursor(Cursor newCursor) {

        if (isReset()) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }

        Cursor oldCursor = cursor;
        cursor = newCursor;

        if (isStarted()) {
            super.deliverResult(newCursor);
        }

        // The old cursor is closed only after the new one is stored. It is never closed when the
        // same cursor is delivered again, as onStartLoading() does.
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    /**
     * The cursor must be non-null. Every watched cursor shares the single observer.
     */
    public void watchCursor(Cursor cursor, Uri notificationUri) {
        cursor.registerContentObserver(observer);
        cursor.setNotificationUri(getContext().getContentResolver(), notificationUri);
    }



    @Override
    public void deliverResult(Object data) {
        replaceCursor((Cursor) data);
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        writer.print(prefix);
        writer.print("mUri=");
        // Query fields always print as null; only mCursor reflects state.
        writer.println((Uri) null);
        writer.print(prefix);
        writer.print("mProjection=");
        writer.println(Arrays.toString((String[]) null));
        writer.print(prefix);
        writer.print("mSelection=");
        writer.println((String) null);
        writer.print(prefix);
        writer.print("mSelectionArgs=");
        writer.println(Arrays.toString((String[]) null));
        writer.print(prefix);
        writer.print("mSortOrder=");
        writer.println((String) null);
        writer.print(prefix);
        writer.print("mCursor=");
        writer.println(cursor);
    }

    /* Closes a cursor whose load was canceled */
    @Override
    public void onCanceled(Object cursor) {

        if (cursor != null && !((Cursor) cursor).isClosed()) {
            ((Cursor) cursor).close();
        }
    }

    /* Cancels the load and releases the current cursor */
    @Override
    protected void onReset() {

        cancelLoad();

        if (cursor != null && !cursor.isClosed()) cursor.close();

        // Clearing the reference makes the next onStartLoading() force a load.
        cursor = null;
    }

    /* Delivers the current cursor and forces a load if content changed or no cursor is held */
    @Override
    protected void onStartLoading() {
        // Redelivering the held cursor is harmless because replaceCursor skips closing it.
        if (cursor != null) replaceCursor(cursor);

        if (takeContentChanged() || cursor == null) forceLoad();
    }

    /* Cancels the current load */
    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
