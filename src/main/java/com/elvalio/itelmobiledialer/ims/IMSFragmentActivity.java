/*
 * Hosts a three-page pager of IMS screens (one-to-one message history, group history and presence
 * status) with three tab labels and two action buttons above it. onCreate builds the fragments in
 * a fixed order, and the indices 0, 1 and 2 that this gives are what onClick and ViewPagerListener
 * rely on. Tapping a tab restyles the labels and moves the pager. Swiping does the same through
 * ViewPagerListener, which also shows or hides the buttons through the static helpers. The create
 * button starts person selection with request code 1001, and onActivityResult forwards the chosen
 * numbers to SendMessageActivity as a single recipient or as a new group.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.misc.util.MiscUtils;

import com.elvalio.itelmobiledialer.calllog.CallLogPagerAdapter;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.ArrayList;

public class IMSFragmentActivity extends FragmentActivity {

    /**
     * Pages in pager order: index 0 is the message history, 1 the group history and 2 the presence
     * status, matching the positions used in onClick and ViewPagerListener.
     */
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    private FragmentPagerAdapter pagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager viewPager;

    /**
     * Package-visible, like the two history fragments below, so ViewPagerListener can restyle the
     * labels and reach the fragments directly.
     */
    TextView messagesTab;
    TextView groupMessagesTab;
    TextView statusTab;

    private Button deleteLogButton;
    private Button createNewButton;

    private PresenceStatusFragment statusFragment = null;

    ImsMessageHistoryFragment messagesFragment = null;
    ImsGroupHistoryFragment groupMessagesFragment = null;

    /**
     * Static and taking the activity as an argument so ViewPagerListener can call them: the delete
     * and create buttons are shown on the two history pages and hidden on the status page.
     */
    static void showTabButtons(IMSFragmentActivity activity) {
        activity.deleteLogButton.setVisibility(View.VISIBLE);
        activity.createNewButton.setVisibility(View.VISIBLE);
    }

    static void hideTabButtons(IMSFragmentActivity activity) {
        activity.deleteLogButton.setVisibility(View.GONE);
        activity.createNewButton.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001: result of picking the people for a new message
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> selectedNumbers = data.getStringArrayListExtra("selectednumbers");
                String groupName = data.getStringExtra("groupname");
                Log.d("MobileDialer", "Selected numbers " + selectedNumbers);

                Intent sendMessageIntent = new Intent(this, SendMessageActivity.class);
                sendMessageIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                // Exactly one number opens a one-to-one conversation under the number extra. Two
                // or more numbers, and also an empty list, take the else branch and go out as a
                // String array with the group name and create_group set to true.
                if (selectedNumbers.size() == 1) {
                    sendMessageIntent.putExtra("number", selectedNumbers.get(0));
                } else {
                    sendMessageIntent.putExtra("selectednumbers",
                            selectedNumbers.toArray(new String[selectedNumbers.size()]));
                    sendMessageIntent.putExtra("groupname", groupName);
                    sendMessageIntent.putExtra("create_group", true);
                }

                this.startActivity(sendMessageIntent);

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, "Selection Canceled", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any other request code is passed to the superclass handling unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onClick(View v) {

        Log.v("Tab id", "" + v.getId());

        int current = 0;

        switch (v.getId()) {

            case R.id.create_new_button:

                Intent personSelectionIntent = new Intent(this, IMSPeopleSelectionActivity.class);
                personSelectionIntent.putExtra("showgroupname", true);
                // Request code 1001 routes the result back into the first branch of
                // onActivityResult; the showgroupname flag is set for the selection screen.
                startActivityForResult(personSelectionIntent, 1001);
                break;

            case R.id.delete_ims_log:
                // Selection mode is toggled on the list of the visible history page. On page 2,
                // the status page, nothing happens, and the page listener hides this button there
                // anyway.
                current = viewPager.getCurrentItem();

                if (current == 0)
                    messagesFragment.toggleSelectionMode();
                else if (current == 1)
                    groupMessagesFragment.toggleSelectionMode();


                break;

            // Each tab case gives its own label the selected background and white text, resets the
            // other two to plain backgrounds and black text, then moves the pager.
            // ViewPagerListener applies the same styling again when the page actually changes.
            case R.id.messages:
                messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
                groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

                MiscUtils.setTextColorRes(this, android.R.color.white, messagesTab);
                MiscUtils.setTextColorRes(this, android.R.color.black, groupMessagesTab);
                MiscUtils.setTextColorRes(this, android.R.color.black, statusTab);

                viewPager.setCurrentItem(0);

                break;

            case R.id.status:
                messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);

                MiscUtils.setTextColorRes(this, android.R.color.black, messagesTab);
                MiscUtils.setTextColorRes(this, android.R.color.black, groupMessagesTab);
                MiscUtils.setTextColorRes(this, android.R.color.white, statusTab);

                viewPager.setCurrentItem(2);

                break;

            case R.id.group_messages:
                messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                groupMessagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
                statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

                MiscUtils.setTextColorRes(this, android.R.color.black, messagesTab);
                MiscUtils.setTextColorRes(this, android.R.color.white, groupMessagesTab);
                MiscUtils.setTextColorRes(this, android.R.color.black, statusTab);

                viewPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.ims_main_layout);

        messagesTab = (TextView) findViewById(R.id.messages);
        groupMessagesTab = (TextView) findViewById(R.id.group_messages);
        statusTab = (TextView) findViewById(R.id.status);

        deleteLogButton = (Button) findViewById(R.id.delete_ims_log);
        createNewButton = (Button) findViewById(R.id.create_new_button);

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        messagesFragment = new ImsMessageHistoryFragment();
        fragments.add(messagesFragment);

        groupMessagesFragment = new ImsGroupHistoryFragment();
        fragments.add(groupMessagesFragment);

        statusFragment = new PresenceStatusFragment();
        fragments.add(statusFragment);

        pagerAdapter = new CallLogPagerAdapter(getSupportFragmentManager(), fragments);

        pagerAdapter = new ImsPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        // The page listener is attached only after the pager is already on page 0, so the first
        // page's styling is applied here by hand. Only the messages label is changed; the other
        // two keep their look from the layout.
        messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);

        MiscUtils.setTextColorRes(this, android.R.color.white, messagesTab);

        viewPager.setOnPageChangeListener(new ViewPagerListener(this));
    }


    /**
     * Back is consumed: embedded in RootActivity it switches to the dialpad tab; opened from the
     * More tab (no parent) it closes this screen. Other keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            RootActivity parent = (RootActivity) this.getParent();
            if (parent == null) {
                finish();
            } else {
                parent.showDialpadTab();
            }
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {

        // Opening this screen clears any pending incoming call notification before the normal
        // resume runs.
        NotificationHelper globalNotify = NotificationHelper.getInstance(this);
        globalNotify.cancelIncomingCallNotification();

        super.onResume();
    }

    /**
     * Asks RootActivity to refresh its tab badge, by the broadcast it takes, so that it works
     * whether this screen is embedded or was opened from the More tab.
     */
    public void returnToRoot() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(MiscUtils.buildIntent("splash_intent", "show_tab_notification", ""));
    }
}
