/*
 * Tracks a list's scroll state and tells the cursor adapter its data changed once a fling settles
 * to idle, so visible rows are rebound after fast scrolling.
 */
package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;

import androidx.cursoradapter.widget.CursorAdapter;

public class ListScrollListener implements AbsListView.OnScrollListener {

    private CursorAdapter adapter;
    /** true if the previous scrolling state was fling **/
    private boolean flinging = false;
    private int scrollState = 0;

    public ListScrollListener(CursorAdapter adapter) {
        this.adapter = adapter;
    }

    public int getScrollState() {
        return scrollState;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int newState) {

        if (newState == SCROLL_STATE_FLING) {
            flinging = true;
        } else if (newState == SCROLL_STATE_IDLE && scrollState == SCROLL_STATE_FLING && flinging) {
            flinging = false;
            adapter.notifyDataSetChanged();
        }
        scrollState = newState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

}
