package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.itelmobiledialer.host.DeafSwitch;

import app.database.DialerDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** The rules messages rest on: the headers read, parts joined, resending until answered, group members, the kept queue. */
@RunWith(RobolectricTestRunner.class)
public class ImsRulesTest {
	static final String ANN = "8801711000001";
	static final String BEN = "8801711000002";
	private final Properties settings = AppHost.switchSettings();
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	private void start() {
		host.withSwitch(settings).account(ANN).start();
		host.registeredDialPad();
	}

	// a request of the switch to Ann's app
	private static byte[] request(String method, String from, String id, String headers, String body) {
		byte[] content = body.getBytes(StandardCharsets.UTF_8);
		return (method + " sip:" + ANN + "@7001 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK1\r\nFrom: <sip:" + from + "@7001>;tag=42\r\nTo: <sip:" + ANN
				+ "@7001>\r\nCall-ID: " + id + "\r\nCSeq: 7 " + method + "\r\n" + headers + "Content-Length: " + content.length + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
	}

	// the app's answers to the switch with that Call-ID
	private static long answers(DeafSwitch deaf, String id) {
		return deaf.sent("SIP/2.0 200").stream().filter(text -> text.contains("Call-ID: " + id)).count();
	}

	private List<String> messagesFrom(String number) {
		List<String> rows = new java.util.ArrayList<>();
		Cursor cursor = DialerDatabase.getInstance(host.app).getMessagesForNumber(number, 50);
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(cursor.getColumnIndex("messagetype")) + "|" + cursor.getString(cursor.getColumnIndex("messagecontent")) + "|"
					+ cursor.getString(cursor.getColumnIndex("deliverystatus")) + "|" + cursor.getLong(cursor.getColumnIndex("date")));
		}
		cursor.close();
		return rows;
	}

	@Test
	public void aMessageInPartsIsReadWholeAndAnsweredUntilAcknowledged() throws Exception {
		start();
		try (DeafSwitch deaf = host.deafSwitch()) {
			host.waitFor("the app's keep-alive", () -> !deaf.senders.isEmpty(), 35000);
			InetSocketAddress app = deaf.senders.get(0);
			// the second part first; UTF-8 in the text
			deaf.send(request("MESSAGE", BEN, "p2", "Timestamp: 1700000000000\r\nX-iTelMultiPartIM: 2/2\r\n", " und tschüss"), app);
			deaf.send(request("MESSAGE", BEN, "p1", "Timestamp: 1700000000000\r\nX-iTelMultiPartIM: 1/2\r\n", "Grüße"), app);
			// the row shows the parts so far, and the whole once both have come
			host.waitFor("the whole message", () -> messagesFrom(BEN).toString().contains("Grüße und tschüss"), 5000);
			assertEquals(List.of("1|Grüße und tschüss|200|1700000000000"), messagesFrom(BEN));
			// each part's 200 OK goes again until its ACK
			host.waitFor("answers resent", () -> answers(deaf, "p1") >= 3, 10000);
			deaf.send(request("ACK", BEN, "p1", "", ""), app);
			deaf.send(request("ACK", BEN, "p2", "", ""), app);
			host.await(() -> false, 2500);
			long answered = answers(deaf, "p1");
			host.await(() -> false, 3000);
			assertEquals(answered, answers(deaf, "p1"));
		}
	}

	@Test
	public void aSentMessageIsResentUntilTryingThenDeliveredOrFailed() throws Exception {
		start();
		try (DeafSwitch deaf = host.deafSwitch()) {
			LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("outgoingmessage", new String[] {BEN, "Hello"}));
			host.waitFor("resends", () -> deaf.count("MESSAGE ") >= 2, 10000);
			String sent = deaf.sent("MESSAGE ").get(0);
			String id = DeafSwitch.callId(sent);
			assertEquals(-1, delivery(BEN, id));
			InetSocketAddress app = deaf.senders.get(deaf.senders.size() - 1);
			deaf.send(DeafSwitch.answer(sent, 100, "Trying"), app);
			host.waitFor("pending", () -> delivery(BEN, id) == 100, 5000);
			host.await(() -> false, 2500);
			long resent = deaf.count("MESSAGE ");
			host.await(() -> false, 2500);
			assertEquals(resent, deaf.count("MESSAGE "));
			deaf.send(DeafSwitch.answer(sent, 200, "OK"), app);
			host.waitFor("delivered", () -> delivery(BEN, id) == 200, 5000);
			host.waitFor("its ACK", () -> deaf.count("ACK ") == 1, 5000);

			LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("outgoingmessage", new String[] {"4420", "Nobody"}));
			host.waitFor("the second", () -> deaf.count("MESSAGE sip:4420") > 0, 10000);
			String nobody = deaf.sent("MESSAGE sip:4420").get(0);
			deaf.send(DeafSwitch.answer(nobody, 404, "Not Found"), app);
			String other = DeafSwitch.callId(nobody);
			host.waitFor("failed", () -> delivery("4420", other) == 404, 5000);
		}
	}

	private int delivery(String number, String callId) {
		Cursor cursor = DialerDatabase.getInstance(host.app).getMessagesForNumber(number, 50);
		int status = 0;
		while (cursor.moveToNext()) {
			if (cursor.getString(cursor.getColumnIndex("callerid")).equals(callId)) {
				status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
			}
		}
		cursor.close();
		return status;
	}

	@Test
	public void groupMemberListsTakeEachAddedOnceAndLoseTheRemoved() throws Exception {
		start();
		try (DeafSwitch deaf = host.deafSwitch()) {
			host.waitFor("the app's keep-alive", () -> !deaf.senders.isEmpty(), 35000);
			InetSocketAddress app = deaf.senders.get(0);
			String group = "Timestamp: 1\r\nX-GroupID: g1\r\nSubject: Friends\r\n";
			deaf.send(request("MESSAGE", BEN, "c1", group + "X-GroupAction: IM_GROUP_CREATE\r\nX-Members: " + BEN + ";" + ANN + ";111\r\n", ""), app);
			host.waitFor("the group", () -> Arrays.asList(members()).equals(List.of(BEN, ANN, "111")), 5000);
			deaf.send(request("MESSAGE", BEN, "c2", group + "X-GroupAction: IM_GROUP_UPDATE_ADD\r\nX-Members: 111;222\r\n", ""), app);
			host.waitFor("222 added once", () -> Arrays.asList(members()).equals(List.of(BEN, ANN, "111", "222")), 5000);
			deaf.send(request("MESSAGE", BEN, "c3", group + "X-GroupAction: IM_GROUP_UPDATE_REMOVE\r\nX-Members: 111;222\r\n", ""), app);
			host.waitFor("both removed", () -> Arrays.asList(members()).equals(List.of(BEN, ANN)), 5000);
			assertTrue(DialerDatabase.getInstance(host.app).groupExists("g1"));
		}
	}

	private String[] members() {
		String[] members = DialerDatabase.getInstance(host.app).getGroupNumbers("g1");
		return members == null ? new String[0] : members;
	}

	@Test
	public void aMessageQueuedWhileTheSwitchIsDownIsSentAfterARestart() throws Exception {
		start();
		host.stopSwitch();
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("outgoingmessage", new String[] {BEN, "Kept"}));
		host.await(() -> false, 1500);
		// the app is closed, its service with it; the switch comes back and the app starts again
		host.root().finish();
		host.waitFor("the service gone", () -> host.service() == null, 10000);
		host.replaceSwitch(settings);
		host.switchServer().actAs(BEN);
		host.start();
		host.waitFor("the kept message", () -> host.switchServer().events().contains("im " + ANN + " -> " + BEN + ": Kept"), 20000);
	}
}
