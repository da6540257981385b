package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.host.AppHost.tap;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.itelmobiledialer.host.HostAudioTrack;
import com.elvalio.mobiledialer.inaani_pro.R;

import app.database.DialerDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Properties;

/**
 * Registration, a call with its voice, an SMS and messages both ways, over each signalling
 * transport that the stand-in switch provisions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class TransportTest {
	static final String ANN = "8801711000001";
	static final String BEN = "8801711000002";
	static final String FAR = "442071234567";
	private final Properties settings = AppHost.switchSettings();
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	private boolean event(String text) {
		return host.switchServer().events().contains(text);
	}

	private void everyJobOver(String protocol) throws Exception {
		settings.setProperty("protocol", protocol);
		settings.setProperty("answerAfter", "0");
		host.withSwitch(settings).account(ANN).start();
		ITelMobileDialerGUI dialPad = host.registeredDialPad();
		assertEquals(protocol, SIPProvider.getStunInfo().getCurrentSignalingExtension());
		assertEquals("tcp", host.switchServer().transportOf(ANN));

		dialPad.setNumber(FAR);
		dialPad.findViewById(R.id.call).performClick();
		host.waitFor("the answer", () -> host.switchServer().events().stream().anyMatch(e -> e.startsWith("answered "))
				&& host.opened(CallFrameGUIActivity.class) != null, 10000);
		HostAudioTrack.played();
		host.waitFor("the voice", () -> HostAudioTrack.played().size() > 0, 5000);
		tap(host.opened(CallFrameGUIActivity.class), host.app.getString(R.string.callframe_hang_up));
		host.switchEvent("ended ", 5000);

		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("sendsms", "")
				.putExtra("to1", new String[] {BEN}).putExtra("compose", "by " + protocol));
		host.waitFor("the SMS", () -> event("sms sent from " + ANN + " (Ann Example) to " + BEN + ": by " + protocol), 10000);
		host.switchServer().actAs(BEN);
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
				.putExtra("outgoingmessage", new String[] {BEN, "over " + protocol}));
		host.waitFor("the message", () -> event("im " + ANN + " -> " + BEN + ": over " + protocol), 10000);
		host.switchServer().message(BEN, ANN, "back over " + protocol);
		host.waitFor("Ben's message", () -> DialerDatabase.getInstance(host.app).getUnreadCount() == 1, 10000);
	}

	@Test
	public void everyJobOverOneTcpConnection() throws Exception {
		everyJobOver("100");
	}

	@Test
	public void everyJobOverTcpWithAConnectionForEachAnswer() throws Exception {
		everyJobOver("500");
	}

	@Test
	public void everyJobOverTheTcpBase64PortInBase64() throws Exception {
		settings.setProperty("tcpBase64Port", "auto");
		everyJobOver("500");
	}

	@Test
	public void everyJobOver504FramesWithTheHeaderAndThePayloadCipher() throws Exception {
		settings.setProperty("header", "ITEL");
		settings.setProperty("keys", "k3y5!x9");
		everyJobOver("504");
	}
}
