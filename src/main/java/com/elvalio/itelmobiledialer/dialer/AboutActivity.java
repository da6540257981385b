/*
 * Shows an about screen with the app version, share and social-link buttons, a contact dialog, and
 * a balance text and registration icon that stay current. onCreate reads the version, wires the
 * click listeners, registers updateReceiver with LocalBroadcastManager and posts the starting
 * balance and registration state from static fields; onDestroy unregisters the receiver. Each text
 * or icon change, at startup or from a broadcast, is posted to handler as an InfoTextUpdater or
 * RegistrationIconUpdater rather than applied directly. The four contact-dialog actions dismiss
 * contactDialog, which is only assigned when contactus_button is clicked.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.inaani_pro.R;

public class AboutActivity extends Activity implements OnClickListener {

    /**
     * Created in onCreate on the thread that runs it, so posted updaters run on that thread's
     * looper; setInfoText and updateRegistrationStatus need onCreate to have run first.
     */
    private Handler handler;
    private String versionName;

    /**
     * Holds the dialog from the latest contactus_button click; each click builds a new dialog and
     * replaces this reference.
     */
    private AlertDialog contactDialog;

    /**
     * Listens for the local dialpad filter action; intents with no extras, or with neither known
     * key, change nothing.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle != null){
                // The balance key is checked first, so if an intent carries both keys only the
                // balance is applied.
                if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")){
                    setInfoText(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                }else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")){
                    updateRegistrationStatus(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };

    public void setInfoText(String txt) {
            handler.post(new InfoTextUpdater(this, txt));
    }

    /**
     * Maps the flag to a drawable before posting, e.g. true posts the active drawable and false
     * the inactive one.
     */
    public void updateRegistrationStatus(boolean status) {
        int r_id = status ? R.drawable.active : R.drawable.inactive;
        handler.post(new RegistrationIconUpdater(this, r_id));
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){

            case R.id.facebookpagelink_button:

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_page_link))));
                break;

            case R.id.share_button:

                Intent i=new Intent(android.content.Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                i.setType("text/plain");
                // The chooser asks the user for a target app each time instead of going to a
                // default handler for text/plain sends.
                startActivity(Intent.createChooser(i, getString(R.string.share_chooser_title)));
                break;

            case R.id.twitterpagelink_button:

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_page_link))));
                break;

            case R.id.contactus_button:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                LayoutInflater inflater = getLayoutInflater();
                View view=inflater.inflate(R.layout.contact_us_dialog_layout, null);

                builder.setView(view);
                builder.setTitle(getString(R.string.contact_us_dialog_title));

                contactDialog = builder.create();
                contactDialog.show();
                break;

            case R.id.contact_us_email_button:
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_email)});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                startActivity(emailIntent);
                contactDialog.dismiss();
                break;

            case R.id.contact_us_call_button:
                // Call, SMS and IMS requests are not handled here: each is a local broadcast on
                // the dialer GUI action, where the extra key (startcall, startsms or startims)
                // names the action and its value is the contact number, delivered to whichever
                // receiver in this app registered for that action.
                Intent call=new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                call.putExtra("startcall", getString(R.string.contact_number));
                LocalBroadcastManager.getInstance(this).sendBroadcast(call);
                contactDialog.dismiss();
                break;

            case R.id.contact_us_sms_button:
                Intent sms=new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                sms.putExtra("startsms", getString(R.string.contact_number));
                LocalBroadcastManager.getInstance(this).sendBroadcast(sms);
                contactDialog.dismiss();
                break;

            case R.id.contact_us_ims_button:
                Intent ims=new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                ims.putExtra("startims", getString(R.string.contact_number));
                LocalBroadcastManager.getInstance(this).sendBroadcast(ims);
                contactDialog.dismiss();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        handler = new Handler();

        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);

            // If the package lookup fails, versionName stays null and the label below shows the
            // word null after the version prefix.
            versionName = info.versionName;

        } catch (NameNotFoundException e) {
            Log.v("AboutActivity", e.getMessage());
        }

        TextView appName=(TextView)findViewById(R.id.aboutAppVersion);
        appName.setText(getString(R.string.version)+" "+versionName);

        Button share=(Button)findViewById(R.id.share_button);
        share.setOnClickListener(this);

        ImageButton facebook=(ImageButton) findViewById(R.id.facebookpagelink_button);
        facebook.setOnClickListener(this);

        ImageButton twitter=(ImageButton) findViewById(R.id.twitterpagelink_button);
        twitter.setOnClickListener(this);

        Button contactus=(Button) findViewById(R.id.contactus_button);
        contactus.setOnClickListener(this);

        // Registered here and unregistered in onDestroy, so the receiver spans the activity's
        // whole life.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        // Starting values come from static fields, so the screen shows the current balance and
        // registration state before any broadcast arrives.
        String balance = ITelMobileDialerGUI.balance;
        handler.post(new InfoTextUpdater(this, balance));

        int registration_image = SIPProvider.registered ? R.drawable.active : R.drawable.inactive;
        handler.post(new RegistrationIconUpdater(this, registration_image));

        // When the STUN info says VOIP is off the icon is hidden; INVISIBLE keeps its layout
        // space, and later updater posts still set its background.
        if(!SIPProvider.getStunInfo().VOIP){
            findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }
}
