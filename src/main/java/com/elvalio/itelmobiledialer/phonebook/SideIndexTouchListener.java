package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

import com.elvalio.mobiledialer.inaani_pro.R;

/**
 * The finger position goes into static fields on every event, before updateIndexHeader runs.
 */
class SideIndexTouchListener implements View.OnTouchListener {
    final ContactsFragment adapter;

    SideIndexTouchListener(ContactsFragment adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ContactsFragment.indexScrollX = event.getX();
        ContactsFragment.indexScrollY = event.getY();
        // Pressed background while down or moving; ACTION_UP hides the popup and restores the
        // normal background.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {

            adapter.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);


        }
        adapter.updateIndexHeader();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            adapter.indexPopupText.setVisibility(View.INVISIBLE);
            adapter.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
        }
        // The gesture detector's result decides whether the event is consumed.
        return adapter.indexGestureDetector.onTouchEvent(event);
    }


}
