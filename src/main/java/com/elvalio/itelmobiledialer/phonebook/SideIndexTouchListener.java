/*
 * Handles touches on the side index. Each event stores its coordinates in the static indexScrollX
 * and indexScrollY of ContactsFragment before updateIndexHeader reads them. DOWN and MOVE show the
 * pressed background, and UP hides the popup and restores the normal background. The event always
 * ends with indexGestureDetector, whose result is returned.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

import com.elvalio.mobiledialer.inaani_pro.R;

class SideIndexTouchListener implements View.OnTouchListener {
    final ContactsFragment fragment;

    SideIndexTouchListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ContactsFragment.indexScrollX = event.getX();
        ContactsFragment.indexScrollY = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {

            fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);


        }
        // Runs for every action, including UP and CANCEL, so the header follows the finger's last
        // position.
        fragment.updateIndexHeader();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            fragment.indexPopupText.setVisibility(View.INVISIBLE);
            fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
        }
        return fragment.indexGestureDetector.onTouchEvent(event);
    }


}
