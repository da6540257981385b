/*
 * When the sliding DTMF pad drawer closes, switches the call screen's pad button to the closed
 * icon; DtmfPadOpenListener sets the open icon when it opens.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.mobiledialer.inaani_pro.R;

class DtmfPadCloseListener implements MultiDirectionSlidingDrawer.DrawerCloseCallback {
    final CallFrameGUIActivity activity;

    DtmfPadCloseListener(CallFrameGUIActivity screen) {
        this.activity = screen;
    }

    @Override
    public void onDrawerClosed() {
        activity.dtmfPadButton.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
    }
}
