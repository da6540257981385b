/*
 * Watches the IMS pager for IMSFragmentActivity and reaches its package-visible tab labels and
 * history fragments directly. When a page is selected it restyles the three labels to match and
 * shows or hides the action buttons through the activity's static helpers. When the scroll state
 * changes it ends selection mode on one of the history lists.
 */
package com.elvalio.itelmobiledialer.ims;

import androidx.viewpager.widget.ViewPager;

import app.misc.util.MiscUtils;

import com.elvalio.mobiledialer.inaani_pro.R;

class ViewPagerListener implements ViewPager.OnPageChangeListener {
    final IMSFragmentActivity activity;

    ViewPagerListener(IMSFragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Scroll progress is ignored; only the selected page and the scroll state are acted on.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }


    /**
     * Mirrors the tab styling in IMSFragmentActivity.onClick for swipes: the label at the new
     * position gets the selected background and white text, and the others get plain backgrounds
     * and black text. Positions 0 and 1 are the history pages and keep the delete and create
     * buttons visible, while 2 is the status page and hides them. Any other position changes
     * nothing.
     */
    @Override
    public void onPageSelected(int position) {

        switch (position) {
            case 0:
                activity.messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
                activity.groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                activity.statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

                MiscUtils.setTextColorRes(activity, android.R.color.white, activity.messagesTab);
                MiscUtils.setTextColorRes(activity, android.R.color.black, activity.groupMessagesTab);
                MiscUtils.setTextColorRes(activity, android.R.color.black, activity.statusTab);


                IMSFragmentActivity.showTabButtons(activity);
                break;

            case 2:
                activity.messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                activity.groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                activity.statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);

                MiscUtils.setTextColorRes(activity, android.R.color.black, activity.messagesTab);
                MiscUtils.setTextColorRes(activity, android.R.color.black, activity.groupMessagesTab);
                MiscUtils.setTextColorRes(activity, android.R.color.white, activity.statusTab);

                IMSFragmentActivity.hideTabButtons(activity);
                break;

            case 1:
                activity.messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                activity.groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
                activity.statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

                MiscUtils.setTextColorRes(activity, android.R.color.black, activity.messagesTab);
                MiscUtils.setTextColorRes(activity, android.R.color.white, activity.groupMessagesTab);
                MiscUtils.setTextColorRes(activity, android.R.color.black, activity.statusTab);

                IMSFragmentActivity.showTabButtons(activity);
                break;
        }
    }

    /**
     * Ends selection mode on a message list by scroll state: 0 (idle) the messages list, 1
     * (dragging) the group list. State 2 (settling) has no case and is left untouched.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case 0:
                activity.messagesFragment.hideSelectionMode();
                break;
            case 1:
                activity.groupMessagesFragment.exitSelectionMode();
                break;
        }
    }
}
