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
     * When h() holds, the incoming cursor is closed rather than stored, so it is not leaked.
     */
    public void replaceCursor(Cursor newCursor) {

        if (h()) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }

        Cursor oldCursor = cursor;
        cursor = newCursor;

        if (i()) {
            super.c(newCursor);
        }

        // The old cursor is closed only after the new one is stored. It is never closed when the
        // same cursor is delivered again, as n() does.
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    /**
     * The cursor must be non-null. Every watched cursor shares the single observer.
     */
    public void watchCursor(Cursor cursor, Uri notificationUri) {
        cursor.registerContentObserver(observer);
        cursor.setNotificationUri(f().getContentResolver(), notificationUri);
    }



    @Override
    public void c(Object data) {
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
    public void z(Object cursor) {

        if (cursor != null && !((Cursor) cursor).isClosed()) {
            ((Cursor) cursor).close();
        }
    }

    /* Cancels the load and releases the current cursor */
    @Override
    protected void m() {

        b();

        if (cursor != null && !cursor.isClosed()) cursor.close();

        // Clearing the reference makes the next n() force a load.
        cursor = null;
    }

    /* Delivers the current cursor and forces a load if content changed or no cursor is held */
    @Override
    protected void n() {
        // Redelivering the held cursor is harmless because replaceCursor skips closing it.
        if (cursor != null) replaceCursor(cursor);

        if (t() || cursor == null) e();
    }

    /* Cancels the current load */
    @Override
    protected void o() {
        b();
    }
}
