package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.host.AppHost.tap;
import static com.elvalio.itelmobiledialer.host.AppHost.text;
import static org.junit.Assert.assertEquals;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.itelmobiledialer.host.DeafSwitch;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.inaani_pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/** The rules calls rest on: the call states, INVITE retransmission, a busy account, refused numbers. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
	static final String ANN = "8801711000001";
	static final String FAR = "442071234567";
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
		String incoming = host.switchServer().call("8801711000002", ANN);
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
}
