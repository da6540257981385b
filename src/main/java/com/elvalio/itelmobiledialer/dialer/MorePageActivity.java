package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.mobiledialer.inaani_pro.R;

/**
 * RootActivity's "more" tab (4): a column of buttons to the screens that no other screen opens.
 */
public class MorePageActivity extends Activity {

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.more_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.more_rate:
                startActivity(new Intent(this, RateActivity.class));
                break;
            case R.id.more_invite:
                startActivity(new Intent(this, InviteFriendsActivity.class));
                break;
            case R.id.more_messages:
                startActivity(new Intent(this, IMSFragmentActivity.class));
                break;
            case R.id.more_topup:
                // The parent hands the account and server address to TopUpEngine first.
                ((RootActivity) getParent()).startTopUp();
                startActivity(new Intent(this, TopUpLogReportActivity.class));
                break;
            case R.id.more_settings:
                startActivity(new Intent(this, Options.class));
                break;
            case R.id.more_retail_settings:
                startActivity(new Intent(this, RetailSettingsActivity.class));
                break;
            case R.id.more_change_password:
                startActivity(new Intent(this, PasswordChangeDialogue.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_page);
    }

    @Override
    public void onBackPressed() {
        // Like the other tabs, back shows the dialpad tab instead of closing this one.
        RootActivity root = (RootActivity) getParent();
        if (root != null) {
            root.showDialpadTab();
        }
    }
}
