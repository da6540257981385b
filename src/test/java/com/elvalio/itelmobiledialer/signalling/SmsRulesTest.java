package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.host.AppHost.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.itelmobiledialer.host.DeafSwitch;
import com.elvalio.mobiledialer.inaani_pro.R;

import app.database.DialerDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The rules SMS rest on: the PDU's layout and length, the retries and their limit, reading the answer. */
@RunWith(RobolectricTestRunner.class)
public class SmsRulesTest {
	static final String ANN = "8801711000001";
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	private void sendSms(String to, String text) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("sendsms", "").putExtra("to1", new String[] {to}).putExtra("compose", text);
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(intent);
		host.idle();
	}

	// the log's rows: number, type (0 sent, 1 failed) and text
	private List<String> smsLog() {
		List<String> rows = new ArrayList<>();
		Cursor cursor = DialerDatabase.getInstance(host.app).getSmsLogs(50);
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(cursor.getColumnIndex("number")) + "|" + cursor.getString(cursor.getColumnIndex("type")) + "|" + cursor.getString(cursor.getColumnIndex("content")));
		}
		cursor.close();
		return rows;
	}

	// the fields of a PDU: type (hex) = value, in order
	private static List<String> fields(byte[] pdu) {
		List<String> fields = new ArrayList<>();
		ByteBuffer buffer = ByteBuffer.wrap(pdu, 4, pdu.length - 4);
		while (buffer.remaining() >= 4) {
			int type = buffer.getShort() & 0xffff;
			byte[] value = new byte[buffer.getShort() & 0xffff];
			buffer.get(value);
			fields.add(Integer.toHexString(type) + "=" + new String(value, StandardCharsets.UTF_8));
		}
		return fields;
	}

	@Test
	public void aPduIsSentThreeTimesUnansweredAndAnAnswerIsReadOnce() throws Exception {
		host.withSwitch(AppHost.switchSettings()).account(ANN).start();
		host.registeredDialPad();
		host.waitFor("the display name", () -> text(host.root(), R.id.info).length() != 0, 5000);
		try (DeafSwitch deaf = host.deafSwitch()) {
			sendSms("442071234567", "Hi");
			host.waitFor("the failure", () -> smsLog().equals(List.of("442071234567|1|Hi")), 15000);
			List<byte[]> pdus = deaf.received.stream().filter(data -> data[0] == 1 && data[1] == 1).collect(Collectors.toList());
			assertEquals(3, pdus.size());
			host.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null, 5000);
			assertEquals("SMS could not be sent to 442071234567No response from Server!!", ShadowToast.getTextOfLatestToast().replace("\n", ""));
			byte[] pdu = pdus.get(0);
			assertEquals(pdu.length - 4, (pdu[2] & 0xff) << 8 | pdu[3] & 0xff);
			// user, realm, sender (the display name the switch gave), recipient, text
			assertEquals(List.of("104=" + ANN, "105=7001", "106=Ann Example", "102=442071234567", "103=Hi"), fields(pdu));

			// answered failed, and the same answer again: one row
			sendSms("4420", "Again");
			host.waitFor("the PDU", () -> deaf.received.stream().filter(data -> data[0] == 1 && data[1] == 1).count() == 4, 5000);
			InetSocketAddress app = deaf.senders.get(deaf.senders.size() - 1);
			byte[] answer = ByteBuffer.allocate(10).put((byte) 4).put((byte) 2).putShort((short) 0x0102).putShort((short) 4).put("4420".getBytes(StandardCharsets.US_ASCII)).array();
			deaf.send(answer, app);
			deaf.send(answer, app);
			host.waitFor("the answer", () -> smsLog().size() == 2, 5000);
			host.await(() -> false, 500);
			assertEquals(List.of("4420|1|Again", "442071234567|1|Hi"), smsLog());

			// two sent before either is answered: each answer logs its own message
			sendSms("442071111111", "One");
			sendSms("8801711000002", "Two");
			host.waitFor("the PDUs", () -> deaf.received.stream().filter(data -> data[0] == 1 && data[1] == 1).count() == 6, 5000);
			for (String to : List.of("442071111111", "8801711000002")) {
				deaf.send(ByteBuffer.allocate(6 + to.length()).put((byte) 4).put((byte) 1).putShort((short) 0x0102).putShort((short) to.length()).put(to.getBytes(StandardCharsets.US_ASCII)).array(), app);
			}
			host.waitFor("the answers", () -> smsLog().size() == 4, 5000);
			assertEquals(List.of("442071111111|0|One", "8801711000002|0|Two"), smsLog().stream().filter(row -> row.contains("|0|")).sorted().collect(Collectors.toList()));
		}
	}
}
