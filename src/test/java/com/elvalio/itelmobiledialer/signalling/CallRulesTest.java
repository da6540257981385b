package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.host.AppHost.tap;
import static com.elvalio.itelmobiledialer.host.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.ContentObserver;

import app.database.DialerDatabase;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.itelmobiledialer.host.DeafSwitch;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.inaani_pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** The rules calls rest on: the call states, INVITE retransmission, a busy account, refused numbers. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
	static final String ANN = "8801711000001";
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
		ITelMobileDialerGUI dialPad = host.registeredDialPad();
		host.waitFor("the balance", () -> text(host.root(), R.id.info).length() != 0, 5000);
		return dialPad;
	}

	private long calls() {
		return host.switchServer().events().stream().filter(e -> e.startsWith("call ")).count();
	}

	@Test
	public void aCallRingsConnectsAndEndsWhileOtherCallsAreRefused() throws Exception {
		ITelMobileDialerGUI dialPad = registeredDialPad();
		// longer than 22 digits: not called
		dialPad.setNumber("12345678901234567890123");
		dialPad.findViewById(R.id.call).performClick();
		host.idle();
		assertEquals(0, calls());
		assertEquals("Balance: 25.00", text(host.root(), R.id.info));

		dialPad.setNumber(FAR);
		dialPad.findViewById(R.id.call).performClick();
		host.waitFor("ringing", () -> SIPProvider.callState == CallState._180_RING, 5000);
		host.waitFor("connected", () -> SIPProvider.callState == CallState._200_OK, 5000);
		// a second call while in this one is not placed, and an incoming one is refused as busy
		dialPad.setNumber("4420");
		dialPad.findViewById(R.id.call).performClick();
		String incoming = host.switchServer().call(BEN, ANN);
		host.waitFor("the refusal", () -> host.switchServer().events().contains("refused " + incoming + " 486"), 5000);
		assertEquals(2, calls());

		CallFrameGUIActivity frame = host.opened(CallFrameGUIActivity.class);
		tap(frame, frame.getString(R.string.callframe_hang_up));
		host.waitFor("the end", () -> SIPProvider.callState == CallState.READY, 5000);
	}

	@Test
	public void anUnansweredInviteIsSentSixTimesThenTheCallEnds() throws Exception {
		ITelMobileDialerGUI dialPad = registeredDialPad();
		try (DeafSwitch deaf = host.deafSwitch()) {
			dialPad.setNumber(FAR);
			dialPad.findViewById(R.id.call).performClick();
			host.waitFor("the call screen", () -> host.opened(CallFrameGUIActivity.class) != null, 5000);
			host.waitFor("the call to give up", () -> host.opened(CallFrameGUIActivity.class) == null, 15000);
			assertEquals(6, deaf.count("INVITE "));
			assertEquals(CallState.READY, SIPProvider.callState);
		}
	}

	@Test
	public void theSwitchHasACallsEndOnlyOnceTheAppIsReadyForTheNextCall() throws Exception {
		registeredDialPad();
		// what the switch has learned a while after the app starts writing the call log row of a call that ends
		List<String> seen = Collections.synchronizedList(new ArrayList<>());
		host.app.getContentResolver().registerContentObserver(DialerDatabase.logUri, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				seen.add(String.join(",", host.switchServer().events()));
			}
		});
		// Ann refuses a call: the switch has her DISCONNECT only after the row
		String first = host.switchServer().call(BEN, ANN);
		host.waitFor("the ringing", () -> host.opened(IncomingCallDialogue.class) != null, 5000);
		tap(host.opened(IncomingCallDialogue.class), host.app.getString(R.string.no_button));
		host.switchEvent("ended " + first + " by " + ANN, 5000);
		// Ben gives up on the next one: the answer to the switch's DISCONNECT comes only after the row
		String second = host.switchServer().call(BEN, ANN);
		host.switchEvent("ringing " + second, 5000);
		host.switchServer().hangUp(second);
		host.switchEvent("disconnected " + second + " 200", 5000);
		assertEquals(2, seen.size());
		assertFalse(seen.get(0), seen.get(0).contains("ended " + first));
		assertFalse(seen.get(1), seen.get(1).contains("disconnected " + second));
	}

	@Test
	public void theRingingOrAnswerOfACallThatHasEndedChangesNothing() throws Exception {
		ITelMobileDialerGUI dialPad = registeredDialPad();
		try (DeafSwitch deaf = host.deafSwitch()) {
			dialPad.setNumber(FAR);
			dialPad.findViewById(R.id.call).performClick();
			host.waitFor("the INVITE", () -> deaf.count("INVITE ") > 0, 5000);
			String invite = deaf.sent("INVITE ").get(0);
			InetSocketAddress app = deaf.senders.get(deaf.senders.size() - 1);
			host.waitFor("the call screen", () -> host.opened(CallFrameGUIActivity.class) != null, 5000);
			CallFrameGUIActivity frame = host.opened(CallFrameGUIActivity.class);
			tap(frame, frame.getString(R.string.callframe_hang_up));
			host.waitFor("the DISCONNECT", () -> deaf.count("DISCONNECT ") > 0, 5000);
			deaf.send(DeafSwitch.answer(deaf.sent("DISCONNECT ").get(0), 200, "OK"), app);
			// the switch's ringing and answer to that call come late
			deaf.send(DeafSwitch.answer(invite, 180, "Ringing"), app);
			deaf.send(DeafSwitch.answer(invite, 200, "OK"), app);
			host.await(() -> false, 1000);
			assertEquals(CallState.READY, SIPProvider.callState);

			dialPad.setNumber(FAR);
			dialPad.findViewById(R.id.call).performClick();
			host.waitFor("a new INVITE", () -> deaf.sent("INVITE ").stream().anyMatch(text -> !DeafSwitch.callId(text).equals(DeafSwitch.callId(invite))), 5000);
		}
	}
}
