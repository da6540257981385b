/*
 * When the sliding DTMF pad drawer opens, switches the call screen's pad button to the open icon;
 * DtmfPadCloseListener restores the closed icon when it closes.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.mobiledialer.inaani_pro.R;

class DtmfPadOpenListener implements MultiDirectionSlidingDrawer.DrawerOpenCallback {
    final CallFrameGUIActivity activity;

    DtmfPadOpenListener(CallFrameGUIActivity screen) {
        this.activity = screen;
    }

    @Override
    public void onDrawerOpened() {
        activity.dtmfPadButton.setImageResource(R.drawable.ic_callframe_dtmfpad_open);
    }
}
