package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.host.AppHost.tap;
import static com.elvalio.itelmobiledialer.host.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.host.AddressBook;
import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.itelmobiledialer.host.HostAudioTrack;
import com.elvalio.itelmobiledialer.media.Ringer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.inaani_pro.R;

import app.database.DialerDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Calls as the user makes and takes them, against the stand-in switch (stubs/switch/switch.properties). */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	static final String ANN = "8801711000001";
	// not an account of the switch: the switch rings and answers as the callee
	static final String FAR = "442071234567";
	static final String BEN = "8801711000002";
	private final Properties settings = AppHost.switchSettings();
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	private ITelMobileDialerGUI registeredDialPad() {
		host.withSwitch(settings).account(ANN).start();
		return host.registeredDialPad();
	}

	private void type(ITelMobileDialerGUI dialPad, String digits) {
		for (char digit : digits.toCharArray()) {
			dialPad.findViewById(dialPad.getResources().getIdentifier("button_" + digit, "id", dialPad.getPackageName())).performClick();
		}
	}

	private String event(String start) {
		return host.switchEvent(start, 10000);
	}

	// the call log's rows, newest first: number, kind, duration
	private List<String[]> callLog() {
		List<String[]> rows = new ArrayList<>();
		Cursor cursor = DialerDatabase.getInstance(host.app).getCallLogs(50);
		while (cursor.moveToNext()) {
			rows.add(new String[] {cursor.getString(1), cursor.getString(2), cursor.getString(4)});
		}
		cursor.close();
		return rows;
	}

	@Test
	public void aNumberTypedOnTheDialPadIsCalledAnsweredAndHungUp() {
		ITelMobileDialerGUI dialPad = registeredDialPad();
		type(dialPad, "99");
		dialPad.findViewById(R.id.delete).performClick();
		assertEquals("9", dialPad.getNumber());
		dialPad.findViewById(R.id.delete).performLongClick();
		assertEquals("", dialPad.getNumber());
		type(dialPad, FAR);
		// each key played its tone
		assertEquals(2 + FAR.length(), ShadowToneGenerator.getPlayedTones().size());

		dialPad.findViewById(R.id.call).performClick();
		host.waitFor("the call screen", () -> host.opened(CallFrameGUIActivity.class) != null, 5000);
		CallFrameGUIActivity frame = host.opened(CallFrameGUIActivity.class);
		assertEquals(FAR, text(frame, R.id.number));
		assertEquals("", dialPad.getNumber());
		String id = event("call ").split(" ")[1];
		assertEquals("call " + id + " " + ANN + " " + FAR, event("call "));
		event("answered " + id);
		host.waitFor("connected", () -> text(frame, R.id.status).equals(frame.getString(R.string.connected)), 5000);
		host.waitFor("the duration", () -> text(frame, R.id.duration).equals("Duration: 01s"), 5000);

		tap(frame, frame.getString(R.string.callframe_hang_up));
		assertEquals("ended " + id + " by " + ANN + " dtmf ", event("ended " + id));
		host.waitFor("the call screen to close", () -> host.opened(CallFrameGUIActivity.class) == null, 5000);
		host.waitFor("the call log row", () -> callLog().size() == 1, 5000);
		String[] row = callLog().get(0);
		assertEquals(FAR + "|0", row[0] + "|" + row[1]);
		assertTrue(row[2], Long.parseLong(row[2]) > 500);

		// call with an empty number: the last number called comes back
		dialPad.findViewById(R.id.call).performClick();
		assertEquals(FAR, dialPad.getNumber());
		assertNull(host.opened(CallFrameGUIActivity.class));
	}

	private <T extends android.app.Activity> T screen(Class<T> type) {
		host.waitFor(type.getSimpleName(), () -> host.opened(type) != null, 5000);
		return host.opened(type);
	}

	// a call from Ben, the other account, placed by the switch's console
	private IncomingCallDialogue ringing(String[] id) throws Exception {
		id[0] = host.switchServer().call(BEN, ANN);
		IncomingCallDialogue dialogue = screen(IncomingCallDialogue.class);
		event("ringing " + id[0]);
		assertTrue(Ringer.ringing);
		return dialogue;
	}

	@Test
	public void anIncomingCallRingsWithTheCallersNameAndIsAnswered() throws Exception {
		AddressBook.install(Map.of(BEN, "Ben Example"));
		registeredDialPad();
		String[] id = new String[1];
		IncomingCallDialogue dialogue = ringing(id);
		assertEquals(dialogue.getString(R.string.incoming_call_from) + " Ben Example", text(dialogue, R.id.msg));

		tap(dialogue, dialogue.getString(R.string.yes_button));
		CallFrameGUIActivity frame = screen(CallFrameGUIActivity.class);
		event("answered " + id[0]);
		host.waitFor("connected", () -> text(frame, R.id.status).equals(frame.getString(R.string.connected)), 5000);
		assertEquals("Ben Example|" + BEN, text(frame, R.id.name) + "|" + text(frame, R.id.number));
		assertFalse(Ringer.ringing);
		// the service's own request for the call screen went to the open one
		assertEquals(1, host.screens(CallFrameGUIActivity.class));
		host.waitFor("a second of the call", () -> text(frame, R.id.duration).equals("Duration: 01s"), 5000);

		// Ben hangs up
		host.switchServer().hangUp(id[0]);
		host.waitFor("the call screen to close", () -> host.opened(CallFrameGUIActivity.class) == null, 5000);
		host.waitFor("the call log row", () -> callLog().size() == 1, 5000);
		String[] row = callLog().get(0);
		assertEquals(BEN + "|1", row[0] + "|" + row[1]);
		assertTrue(row[2], Long.parseLong(row[2]) > 500);
	}

	@Test
	public void anIncomingCallIsRejectedWithNoOrBackAndMissedWhenTheCallerHangsUp() throws Exception {
		registeredDialPad();
		// Ben's message is notified first
		host.switchServer().message(BEN, ANN, "Call me");
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.waitFor("the message's notification", () -> shadowOf(notifications).getNotification(10002) != null, 10000);
		String[] id = new String[1];
		tap(ringing(id), host.app.getString(R.string.no_button));
		assertEquals("ended " + id[0] + " by " + ANN + " dtmf ", event("ended " + id[0]));
		host.waitFor("the dialogue to close", () -> host.opened(IncomingCallDialogue.class) == null, 5000);
		host.waitFor("the ringing to stop", () -> !Ringer.ringing, 5000);

		IncomingCallDialogue dialogue = ringing(id);
		dialogue.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		event("ended " + id[0] + " by " + ANN);
		host.waitFor("the dialogue to close", () -> host.opened(IncomingCallDialogue.class) == null, 5000);
		assertNull(shadowOf(notifications).getNotification(10003));

		// Ben gives up before Ann answers: the dialogue goes and the missed call is notified
		ringing(id);
		host.switchServer().hangUp(id[0]);
		host.waitFor("the dialogue to close", () -> host.opened(IncomingCallDialogue.class) == null, 5000);
		host.waitFor("the ringing to stop", () -> !Ringer.ringing, 5000);
		host.waitFor("the notification", () -> shadowOf(notifications).getNotification(10003) != null, 5000);
		assertEquals(host.app.getString(R.string.missed_call), shadowOf(shadowOf(notifications).getNotification(10003)).getContentTitle().toString());
		// a tap on it opens the call history, not the messages
		assertTrue(shadowOf(shadowOf(notifications).getNotification(10003).contentIntent).getSavedIntent().hasExtra("missed"));
		host.waitFor("the call log rows", () -> callLog().size() == 3, 5000);
		for (String[] row : callLog()) {
			assertEquals(BEN + "|2|0", row[0] + "|" + row[1] + "|" + row[2]);
		}
	}

	// a call to the far number, typed and answered
	private CallFrameGUIActivity connectedCall(ITelMobileDialerGUI dialPad) {
		type(dialPad, FAR);
		dialPad.findViewById(R.id.call).performClick();
		CallFrameGUIActivity frame = screen(CallFrameGUIActivity.class);
		host.waitFor("connected", () -> text(frame, R.id.status).equals(frame.getString(R.string.connected)), 10000);
		return frame;
	}

	@Test
	public void inTheCallTheDtmfPadMuteSpeakerAndVoiceGainWork() {
		CallFrameGUIActivity frame = connectedCall(registeredDialPad());
		String id = event("answered ").split(" ")[1];
		ImageView handle = frame.findViewById(R.id.dtmf_pad_button);
		handle.performClick();
		assertEquals(R.drawable.ic_callframe_dtmfpad_open, shadowOf(handle.getDrawable()).getCreatedFromResId());
		tap(frame, "5");
		event("dtmf " + id + " 5");
		assertEquals("5", text(frame, R.id.dtmf_digits));

		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		frame.findViewById(R.id.mute).performClick();
		frame.findViewById(R.id.speaker).performClick();
		frame.findViewById(R.id.bluetooth).performClick();
		host.waitFor("mute, speaker and the headset", () -> audio.isMicrophoneMute() && audio.isSpeakerphoneOn() && audio.isBluetoothScoOn(), 5000);

		frame.findViewById(R.id.options).performClick();
		assertEquals(View.VISIBLE, frame.findViewById(R.id.voice_gain).getVisibility());
		((SeekBar) frame.findViewById(R.id.ter_voice_gain)).setProgress(2);
		assertEquals(frame.getString(R.string.callframe_ter_voice_gain, 3), text(frame, R.id.ter_voice_gain_text));
		assertEquals(3, SIPProvider.getStunInfo().terVoiceGain);
		HostAudioTrack.played();
		((SeekBar) frame.findViewById(R.id.org_voice_gain)).setProgress(1);
		assertEquals(frame.getString(R.string.callframe_org_voice_gain, 2), text(frame, R.id.org_voice_gain_text));
		// the far end's voice now plays twice as loud: one frame's level to the next is 2 x 256
		List<short[]> played = new ArrayList<>();
		host.waitFor("the louder voice", () -> {
			played.addAll(HostAudioTrack.played());
			for (int i = 1; i < played.size(); i++) {
				if (played.get(i)[0] - played.get(i - 1)[0] == 512) {
					return true;
				}
			}
			return false;
		}, 5000);

		tap(frame, frame.getString(R.string.callframe_hang_up));
		assertEquals("ended " + id + " by " + ANN + " dtmf 5", event("ended " + id));
		host.waitFor("mute, speaker and the headset off", () -> !audio.isMicrophoneMute() && !audio.isSpeakerphoneOn() && !audio.isBluetoothScoOn(), 5000);
	}

	@Test
	public void theRingbackThenTheCallersVoicePlayFrameByFrameInOrder() throws Exception {
		ITelMobileDialerGUI dialPad = registeredDialPad();
		List<short[]> played = new ArrayList<>();
		type(dialPad, FAR);
		dialPad.findViewById(R.id.call).performClick();
		host.waitFor("60 frames of voice", () -> {
			played.addAll(HostAudioTrack.played());
			return played.stream().filter(samples -> samples.length == 80).count() >= 60;
		}, 15000);

		// while the switch rang: the ringback asset in turn, six frames (480 samples) a write
		byte[] asset = host.app.getAssets().open("rbt.g729").readAllBytes();
		int ringback = 0;
		for (; played.get(ringback).length == 480; ringback++) {
			assertEquals(asset[ringback * 60 % asset.length] << 8, played.get(ringback)[0]);
		}
		assertTrue(ringback > 10);
		// then each 10-byte frame of the switch's voice file (levels 1 to 60) in turn, 80 samples a frame
		for (int i = ringback + 1; i < played.size(); i++) {
			assertEquals(80, played.get(i).length);
			assertEquals((played.get(i - 1)[0] >> 8) % 60 + 1, played.get(i)[0] >> 8);
		}
	}

	@Test
	public void alwaysAskOffersVoipOrCallThroughAndTheWifiSettingChoosesAlone() {
		settings.setProperty("flag.CALLTHROUGH", "1");
		settings.setProperty("accessNumber", "5550100");
		host.network(true);
		host.prefs().edit().putInt("alwaysask", R.id.always_ask_yes).commit();
		ITelMobileDialerGUI dialPad = registeredDialPad();

		type(dialPad, FAR);
		dialPad.findViewById(R.id.call).performClick();
		routingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CallFrameGUIActivity frame = screen(CallFrameGUIActivity.class);
		String id = event("call ").split(" ")[1];
		// hung up once the switch's ringing has come
		host.waitFor("the ringing", () -> text(frame, R.id.status).equals(frame.getString(R.string.call_progressing)), 5000);
		tap(frame, frame.getString(R.string.callframe_hang_up));
		event("ended " + id);

		type(dialPad, FAR);
		dialPad.findViewById(R.id.call).performClick();
		routingDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("tel:5550100%2C" + FAR, callThrough());
		host.waitFor("the call log row", () -> callLog().size() == 2, 5000);
		assertEquals(FAR + "|3|0", String.join("|", callLog().get(0)));

		// no question: Wi-Fi is set to call through
		host.prefs().edit().putInt("alwaysask", R.id.always_ask_no).putInt("wifion", R.id.wifi_on_call_through).commit();
		type(dialPad, FAR);
		dialPad.findViewById(R.id.call).performClick();
		assertEquals("tel:5550100%2C" + FAR, callThrough());
		assertEquals(1, host.switchServer().events().stream().filter(e -> e.startsWith("call ")).count());
	}

	private AlertDialog routingDialog() {
		host.waitFor("the routing question", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.call_routing_title), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	// the phone's dialer is asked to call the access number; it does, and the app lets that call through
	private String callThrough() {
		host.waitFor("the call through the phone", () -> !host.outside().isEmpty(), 5000);
		Intent call = host.outside().remove(0);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.decode(call.getData().getSchemeSpecificPart()), host.nativeCall(Uri.decode(call.getData().getSchemeSpecificPart())));
		return call.getDataString();
	}

	@Test
	public void aCallOfThePhonesDialerIsOfferedToTheAppAndADeclinedOnePassesOnce() {
		ITelMobileDialerGUI dialPad = registeredDialPad();
		assertNull(host.nativeCall("+44 20 7123 4567"));
		tap(screen(OutgoingCallDialogue.class), host.app.getString(R.string.yes_button));
		CallFrameGUIActivity frame = screen(CallFrameGUIActivity.class);
		String id = event("call ").split(" ")[1];
		assertEquals("call " + id + " " + ANN + " " + FAR, event("call "));
		assertEquals(1, host.screens(RootActivity.class));
		host.waitFor("the ringing", () -> text(frame, R.id.status).equals(frame.getString(R.string.call_progressing)), 5000);
		tap(frame, frame.getString(R.string.callframe_hang_up));
		event("ended " + id);

		// declined, the number goes back to the phone as it was dialled
		String dialled = "+1 (646) 555-0123";
		assertNull(host.nativeCall(dialled));
		tap(screen(OutgoingCallDialogue.class), host.app.getString(R.string.no_button));
		host.waitFor("the phone's own call", () -> !host.outside().isEmpty(), 5000);
		assertEquals(dialled, host.outside().remove(0).getData().getSchemeSpecificPart());
		assertEquals(dialled, host.nativeCall(dialled));
		// the next one is offered again
		assertNull(host.nativeCall(dialled));
		screen(OutgoingCallDialogue.class);
	}
}
