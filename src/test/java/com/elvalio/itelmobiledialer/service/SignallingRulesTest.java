package com.elvalio.itelmobiledialer.service;

import static com.elvalio.itelmobiledialer.host.AppHost.backgroundOf;
import static com.elvalio.itelmobiledialer.host.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.host.AddressBook;
import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ActivationFlag;
import com.elvalio.mobiledialer.inaani_pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/** The rules the start rests on: provisioning, registration, subscriptions, the network. */
@RunWith(RobolectricTestRunner.class)
public class SignallingRulesTest {
	static final String ANN = "8801711000001";
	private final Properties settings = AppHost.switchSettings();
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	// the service has taken this run's provisioning answer (kept in STUN_INFO_); the app is activated once all that follows from it is set
	private DialerService provisioned() {
		DialerService service = host.startService();
		host.waitFor("provisioning", () -> new File(service.getFilesDir(), "STUN_INFO_").exists() && SIPProvider.signalingServerAddress != null
				&& SIPProvider.signalingServerAddress.getPort() == Integer.parseInt(host.prefs().getString("switch_port", "")) && ActivationFlag.isActivated(), 10000);
		return service;
	}

	private int count(List<String> values) {
		return (int) values.stream().filter(v -> !v.isEmpty()).count();
	}

	@Test
	public void provisioningIsParsedIntoStunInfo() throws Exception {
		settings.setProperty("operatorWebsite", "www.example.com, shop.example.com");
		settings.setProperty("flag.CALLTHROUGH", "1");
		host.withSwitch(settings).account(ANN);
		DialerService service = provisioned();
		int port = Integer.parseInt(host.prefs().getString("switch_port", ""));

		StunInfo info = SIPProvider.getStunInfo();
		assertEquals("Loopback Telecom", info.operatorName.toString());
		assertEquals(Arrays.asList("www.example.com", "shop.example.com"), info.operatorWebsite);
		assertEquals("127.0.0.1", info.SWITCH_IP.toString());
		assertEquals(port, info.SWITCH_PORT);
		assertEquals("0", info.getCurrentSignalingExtension());
		assertTrue(info.VOIP && info.IM && info.SMS && info.CALLTHROUGH && info.AUTO_PROVISION && info.RATE);
		assertFalse(info.TOPUP);
		assertEquals(new InetSocketAddress("127.0.0.1", port), SIPProvider.smsServerAddress);
		assertTrue(SIPProvider.rateDurationEnabled && SIPProvider.callRoutingAvailable);
		// the stored copy that Options reads
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(new File(service.getFilesDir(), "STUN_INFO_").toPath()))) {
			StunInfo stored = (StunInfo) in.readObject();
			assertEquals("Loopback Telecom", stored.operatorName.toString());
			assertTrue(stored.CALLTHROUGH);
		}
	}

	@Test
	public void registerIsRetriedUntilAnsweredAndRefreshed() {
		host.withSwitch(settings).account(ANN);
		List<String> balances = host.dialPadValues("com.elvalio.itelmobiledialer.message.update_balance");
		DialerService service = provisioned();
		host.stopSwitch();
		host.waitFor("unanswered REGISTERs", () -> service.sipProvider.registerRetryCount >= 3, 10000);
		assertFalse(SIPProvider.registered);

		host.replaceSwitch(settings);
		host.waitFor("registration", () -> count(balances) >= 1, 10000);
		assertTrue(SIPProvider.registered);
		assertEquals(0, service.sipProvider.registerRetryCount);
		int answered = count(balances);

		// registered, the account refreshes its registration (every 30 s) without being asked
		host.waitFor("the refresh", () -> count(balances) > answered, 40000);
		assertTrue(SIPProvider.registered);
	}

	@Test
	public void aFailedPushSignInKeepsTheStoredId() {
		host.withSwitch(settings).account(ANN).settings("gcm_registration_id", "push-1");
		provisioned();
		// the sign-in's task has ended once a task queued after it has run
		CountDownLatch after = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(after::countDown);
		host.waitFor("the push sign-in", () -> after.getCount() == 0, 10000);
		host.idle();
		assertEquals("push-1", host.prefs().getString("gcm_registration_id", ""));
	}

	@Test
	public void aRefusedAccountLeavesTheIconOff() {
		host.withSwitch(settings).settings("username", ANN, "password", "0000");
		RootActivity root = host.start();
		host.waitFor("the dial pad", () -> host.opened(ITelMobileDialerGUI.class) != null, 15000);
		ITelMobileDialerGUI dialPad = host.opened(ITelMobileDialerGUI.class);

		host.waitFor("the refusal", () -> text(dialPad, R.id.status).equals(root.getString(R.string.invalid_login)), 15000);
		assertEquals(R.drawable.inactive, backgroundOf(root, R.id.registration_status));
		assertEquals("", text(root, R.id.info));
		assertFalse(SIPProvider.registered);
	}

	@Test
	public void subscriptionsGoOutInChunksAndBringPresence() {
		// 30 contacts with long names (far beyond one 375-character chunk), all accounts of the switch
		Map<String, String> contacts = new HashMap<>();
		for (int i = 0; i < 30; i++) {
			String number = String.format("88017120000%02d", i);
			contacts.put(number, "Contact number " + i + " with a rather long name");
			settings.setProperty("account." + number, "pw" + i + ",1.00,");
		}
		contacts.put("4420700000", "Someone not on the switch");
		AddressBook.install(contacts);
		host.withSwitch(settings).account(ANN);
		DialerService service = provisioned();

		host.waitFor("the subscribers", () -> subscribers(service).size() == 30, 20000);
		Map<String, String[]> rows = subscribers(service);
		for (int i = 0; i < 30; i++) {
			String number = String.format("88017120000%02d", i);
			// presence "closed" (4): none of them is registered
			assertEquals(number, contacts.get(number) + "|4", rows.get(number)[0] + "|" + rows.get(number)[1]);
		}
	}

	// number -> name, presence state
	private static Map<String, String[]> subscribers(DialerService service) {
		Map<String, String[]> rows = new HashMap<>();
		Cursor cursor = service.messageStore.getSubscribers();
		while (cursor != null && cursor.moveToNext()) {
			rows.put(cursor.getString(cursor.getColumnIndex("number")),
					new String[] {cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("presencestate"))});
		}
		if (cursor != null) {
			cursor.close();
		}
		return rows;
	}

	@Test
	public void theAccountRegistersAgainAfterTheNetworkReturnsAndOnTheEndCallKey() {
		host.withSwitch(settings).account(ANN);
		RootActivity root = host.start();
		host.waitFor("registration", () -> backgroundOf(root, R.id.registration_status) == R.drawable.active, 15000);

		host.network(false);
		host.waitFor("the icon off", () -> backgroundOf(root, R.id.registration_status) == R.drawable.inactive, 5000);
		host.network(true);
		host.waitFor("the icon on", () -> backgroundOf(root, R.id.registration_status) == R.drawable.active, 10000);

		List<String> balances = host.dialPadValues("com.elvalio.itelmobiledialer.message.update_balance");
		ITelMobileDialerGUI dialPad = host.opened(ITelMobileDialerGUI.class);
		dialPad.onKeyDown(KeyEvent.KEYCODE_ENDCALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENDCALL));
		// the balance is cleared, then shown again from the new registration's answer
		host.waitFor("a new registration", () -> balances.contains("") && balances.subList(balances.indexOf(""), balances.size()).contains("Balance: 25.00"), 10000);
	}
}
