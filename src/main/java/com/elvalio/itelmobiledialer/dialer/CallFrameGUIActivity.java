package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DeviceUtils;
import com.elvalio.mobiledialer.inaani_pro.R;

/**
 * The in-call screen, started by DialerService.startCallFrame and IncomingCallDialogue with the
 * extras from_dialer ("outgoing" or "incoming"), number and fromDialogue (the call was already
 * answered in the dialogue). Answer, hang-up, mute, speaker, Bluetooth and DTMF keys go to
 * DialerService as "from_call" and "send_dtmf" requests; the screen closes when the service
 * broadcasts call_finish.
 */
public class CallFrameGUIActivity extends Activity {

    int orgVoiceGainLevel;
    int terVoiceGainLevel;
    ImageView dtmfPadButton;

    private Handler handler;
    private TextView statusView;
    private TextView durationView;
    private TextView digitsView;
    private Button answerButton;
    private CompoundButton muteButton;
    private CompoundButton speakerButton;
    private CompoundButton bluetoothButton;
    private View voiceGainPanel;
    private SeekBar orgVoiceGainBar;
    private SeekBar terVoiceGainBar;
    private TextView orgVoiceGainText;
    private TextView terVoiceGainText;

    /**
     * Elapsed-realtime of the moment the call was first seen connected; 0 until then.
     */
    private long connectedAt;

    private BroadcastReceiver callReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("call_finish")) {
                    finish();
                } else if (bundle.containsKey("display_status")) {
                    statusView.setText(bundle.getString("display_status"));
                }
            }
        }
    };

    /**
     * Shows the time since the call connected, once a second; the call may have connected before
     * this screen could hear of it.
     */
    private Runnable durationTask = new Runnable() {

        @Override
        public void run() {
            if (SIPProvider.callState == CallState._200_OK) {
                if (connectedAt == 0) {
                    connectedAt = SystemClock.elapsedRealtime();
                    statusView.setText(R.string.connected);
                }
                durationView.setText(DeviceUtils.formatDurationMillis(SystemClock.elapsedRealtime() - connectedAt));
            }
            handler.postDelayed(this, 1000);
        }
    };

    static void onMuteToggled(CallFrameGUIActivity activity, boolean muted) {
        activity.sendCallAction(muted ? "start_mute" : "stop_mute");
    }

    static void onSpeakerToggled(CallFrameGUIActivity activity, boolean on) {
        activity.sendCallAction(on ? "start_speaker" : "stop_speaker");
    }

    /**
     * The Bluetooth toggle: routes the call's audio to a Bluetooth headset or back.
     */
    static void onBluetoothToggled(CallFrameGUIActivity activity, boolean on) {
        activity.sendCallAction(on ? "start_bluetooth" : "stop_bluetooth");
    }

    /**
     * Sets the bar to the level the screen holds for it (levels start at 1, progress at 0).
     */
    static void refreshSeekBar(CallFrameGUIActivity activity, SeekBar seekBar) {
        int level = seekBar == activity.orgVoiceGainBar ? activity.orgVoiceGainLevel : activity.terVoiceGainLevel;
        seekBar.setProgress(level - 1);
    }

    static void showVoiceGain(CallFrameGUIActivity activity, SeekBar seekBar, int level) {
        if (seekBar == activity.orgVoiceGainBar) {
            activity.orgVoiceGainText.setText(activity.getString(R.string.callframe_org_voice_gain, level));
        } else {
            activity.terVoiceGainText.setText(activity.getString(R.string.callframe_ter_voice_gain, level));
        }
    }

    /**
     * The options toggle shows or hides the voice gain bars.
     */
    void onOptionToggled(boolean shown) {
        voiceGainPanel.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void sendCallAction(String action) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("from_call", action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void onAnswer(View view) {
        sendCallAction("accept");
        answerButton.setVisibility(View.GONE);
    }

    /**
     * Ends the call, or rejects it while it rings, and closes the screen.
     */
    public void onHangUp(View view) {
        sendCallAction("reject");
        finish();
    }

    /**
     * Every key of the DTMF pad: its label is the digit sent.
     */
    public void onDtmfKey(View view) {
        String digit = ((Button) view).getText().toString();
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("send_dtmf", digit);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        digitsView.append(digit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An incoming call may open this screen while the device is locked.
        getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.callframe);

        Intent intent = getIntent();
        String number = intent.getStringExtra("number");
        boolean incoming = "incoming".equals(intent.getStringExtra("from_dialer"));
        boolean fromDialogue = intent.getBooleanExtra("fromDialogue", false);

        String name = ContactUtils.getContactName(this, number);
        ((TextView) findViewById(R.id.name)).setText(name != null ? name : number);
        ((TextView) findViewById(R.id.number)).setText(number);

        statusView = (TextView) findViewById(R.id.status);
        statusView.setText(incoming ? R.string.incoming_call : R.string.call_progressing);
        durationView = (TextView) findViewById(R.id.duration);
        digitsView = (TextView) findViewById(R.id.dtmf_digits);

        // A ringing call that no dialogue has answered is answered here.
        answerButton = (Button) findViewById(R.id.answer);
        answerButton.setVisibility(incoming && !fromDialogue ? View.VISIBLE : View.GONE);

        muteButton = (CompoundButton) findViewById(R.id.mute);
        muteButton.setOnCheckedChangeListener(new CallFrameMuteToggleListener(this));
        speakerButton = (CompoundButton) findViewById(R.id.speaker);
        speakerButton.setOnCheckedChangeListener(new CallFrameSpeakerToggleListener(this));
        bluetoothButton = (CompoundButton) findViewById(R.id.bluetooth);
        bluetoothButton.setOnCheckedChangeListener(new CallFrameBluetoothToggleListener(this));
        ((CompoundButton) findViewById(R.id.options)).setOnCheckedChangeListener(new CallFrameOptionToggleListener(this));

        voiceGainPanel = findViewById(R.id.voice_gain);
        orgVoiceGainBar = (SeekBar) findViewById(R.id.org_voice_gain);
        terVoiceGainBar = (SeekBar) findViewById(R.id.ter_voice_gain);
        orgVoiceGainText = (TextView) findViewById(R.id.org_voice_gain_text);
        terVoiceGainText = (TextView) findViewById(R.id.ter_voice_gain_text);
        orgVoiceGainLevel = SIPProvider.getStunInfo().orgVoiceGain;
        terVoiceGainLevel = SIPProvider.getStunInfo().terVoiceGain;
        refreshSeekBar(this, orgVoiceGainBar);
        refreshSeekBar(this, terVoiceGainBar);
        showVoiceGain(this, orgVoiceGainBar, orgVoiceGainLevel);
        showVoiceGain(this, terVoiceGainBar, terVoiceGainLevel);
        orgVoiceGainBar.setOnSeekBarChangeListener(new CallFrameOrgVoiceGainListener(this));
        terVoiceGainBar.setOnSeekBarChangeListener(new CallFrameTerVoiceGainListener(this));

        dtmfPadButton = (ImageView) findViewById(R.id.dtmf_pad_button);
        MultiDirectionSlidingDrawer dtmfPad = (MultiDirectionSlidingDrawer) findViewById(R.id.dtmf_pad);
        dtmfPad.setOnDrawerOpenListener(new DtmfPadOpenListener(this));
        dtmfPad.setOnDrawerCloseListener(new DtmfPadCloseListener(this));

        LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

        handler = new Handler();
        handler.post(durationTask);
    }

    /**
     * Mute, speaker and Bluetooth are turned off when the screen goes, so the next call starts
     * without them; the toggles' listeners send the requests.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
        handler.removeCallbacks(durationTask);
        muteButton.setChecked(false);
        speakerButton.setChecked(false);
        bluetoothButton.setChecked(false);
        super.onDestroy();
    }
}
