/*
 * Sends SMS messages to the SMS server as binary PDUs over the signalling socket and matches the
 * server's answers to them. sendSms starts one thread per message. Each thread registers itself in
 * the shared pending list, then sends its PDU up to three times. handleResponse parses an answer's
 * result code and recipient, takes the matching message out of pending, logs it and shows a toast.
 * Whichever side removes a message from pending logs it, so each message is logged at most once.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.text.Html;

import app.database.SmsLogRow;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsSender {
	private class SmsSendThread extends Thread {
		private String destination;
		private String text;
		// this message's log record: each SMS waits for its own answer
		private SmsLogRow pendingSms;

		public SmsSendThread(String destination, String text) {
			// Added before start so an answer arriving during the first send can already be
			// matched.
			pending.add(this);
			this.destination = destination;
			this.text = text;
		}

		@Override
		public void run() {
			pendingSms = new SmsLogRow();
			pendingSms.number = destination;
			pendingSms.timestamp = System.currentTimeMillis();
			pendingSms.content = text;
			// The PDU is two version bytes, then a two-byte length filled in at the end, then
			// fields. Each field has a two-byte type, a two-byte big-endian length and the value.
			ByteArray ba = new ByteArray(2000);
			// version
			ba.appendByte(1);
			ba.appendByte(1);
			// pdu length
			ba.appendByte(0).appendByte(0);
			// username
			ba.appendByte(1);
			ba.appendByte(4);
			// These are the high and low bytes of the length; for example, a 300-byte value gives
			// 0x01, 0x2C.
			ba.appendByte(((provider.username.length) >> 8) & 0xff);
			ba.appendByte((provider.username.length) & 0xff);
			ba.append(provider.username);
			// realm
			ba.appendByte(1);
			ba.appendByte(5);
			ba.appendByte(((provider.realm.length) >> 8) & 0xff);
			ba.appendByte((provider.realm.length) & 0xff);
			ba.append(provider.realm);
			// sms auth
			if (provider.dialerService.getString(R.string.sms_auth).equalsIgnoreCase("true")) {
				ba.appendByte(1);
				ba.appendByte(7);
				ba.appendByte(((provider.smsAuth.length) >> 8) & 0xff);
				ba.appendByte((provider.smsAuth.length) & 0xff);
				ba.append(provider.smsAuth);

			}
			// sender
			if (provider.displayName.length==0) {
				ba.appendByte(1);
				ba.appendByte(6);
				ba.appendByte(((provider.realm.length) >> 8) & 0xff);
				ba.appendByte((provider.realm.length) & 0xff);
				ba.append(provider.realm);
			} else {
				String sender = provider.displayName.toString();
				if(sender.startsWith("\"")){
					sender = sender.replaceAll("\"", "");
				}
				ba.appendByte(1);
				ba.appendByte(6);
				ba.appendByte(((sender.length()) >> 8) & 0xff);
				ba.appendByte((sender.length()) & 0xff);
				ba.append(sender);
			}
			// recipient(s)
			ba.appendByte(1);
			ba.appendByte(2);
			ByteArray recp = new ByteArray(destination);
			ba.appendByte(((recp.length) >> 8) & 0xff);
			ba.appendByte((recp.length) & 0xff);
			ba.append(recp);
			// message
			ba.appendByte(1);
			ba.appendByte(3);
			ByteArray txt = new ByteArray(text);
			ba.appendByte(((txt.length) >> 8) & 0xff);
			ba.appendByte((txt.length) & 0xff);
			ba.append(txt);
			// pdu length
			ba.arr[2] = (byte) (((ba.length - 4) >> 8) & 0xff);
			ba.arr[3] = (byte) (((ba.length - 4) >> 0) & 0xff);
			// Makes up to three attempts 3 s apart, each on a fresh copy. It stops early once
			// handleResponse has taken this thread out of pending.
			for(int i=0;i<3;i++){
				ByteArray msg = new ByteArray(2000);
				msg.copy(ba);
				provider.sendMessage(provider.signalingSocket, msg, SIPProvider.smsServerAddress);
				try {
					Thread.sleep(3000);
					if (!pending.contains(this)) break;
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			// remove succeeds only if no answer claimed the message, so the timeout toast and
			// failure log never duplicate an entry written by handleResponse.
			if (pending.remove(this)) {
				String s = Html.fromHtml(new StringBuilder("<p>SMS could not be sent to ").append(destination).append("</p><p>No response from Server!!</p>").toString()).toString();
				provider.dialerService.showToast(s);
				pendingSms.status = 1;
				pendingSms.number = destination;
				provider.databaseHelper.insertSmsLog(pendingSms);
			}
		}
	}

	private SIPProvider provider;

	/**
	 * This is the last answer PDU accepted, and an identical one that follows is ignored as a
	 * repeat. sendSms clears it so the same answer to a new message still counts.
	 */
	private ByteArray lastPacket = new ByteArray();
	// the messages sent and not yet answered, oldest first
	private final List<SmsSendThread> pending = new CopyOnWriteArrayList<>();

	public SmsSender(SIPProvider provider) {
		this.provider = provider;
	}
	public void sendSms(String destination, String text) {
		if ((destination == null) || (destination.length() == 0)) {
			return;
		}
		lastPacket.reset();
		new SmsSendThread(destination, text).start();
	}
	public void handleResponse(ByteArray pdu) {
		if (pdu.equals(lastPacket))		return;
		// With nothing pending, lastPacket is left unchanged.
		if (pending.isEmpty())		return;
		lastPacket.copy(pdu);
		if (pdu.length < 2) {
			return;
		}
		int pos = 2;
		// The result code comes from the first two bytes, big-endian. 0x04 0x01 gives 1025 (sent),
		// and 0x04 0x02 gives 1026 (failed).
		int result = ((pdu.charAt(0) & 0xff) << 8) | (pdu.charAt(1) & 0xff);
		int type;
		int length;
		String recipient = "";
		String info = "";
		// Walks type-length-value fields and stops at a truncated header or a length running past
		// the end. Only type 0x0102 is kept, and the last one wins.
		while (pos < pdu.length) {
			if (pos + 4 > pdu.length) {
				break;
			}
			type = ((pdu.charAt(pos++) & 0xff) << 8) | (pdu.charAt(pos++) & 0xff);
			length = ((pdu.charAt(pos++) & 0xff) << 8) | (pdu.charAt(pos++) & 0xff);
			if (length > pdu.length - pos) {
				break;
			}
			String data = new String(pdu.arr, pdu.offset + pos, length);
			pos += length;
			if (type == 0x0102) {
				recipient = data;
			}
		}
		// the oldest message to the answer's recipient (or the oldest at all, without one)
		SmsSendThread sms = null;
		for (SmsSendThread thread : pending) {
			if (recipient.isEmpty() || thread.destination.equals(recipient)) {
				sms = thread;
				break;
			}
		}
		// remove fails if the sending thread timed out and removed itself first, leaving that
		// message to its own failure handling.
		if (sms == null || !pending.remove(sms)) {
			return;
		}
		SmsLogRow pendingSms = sms.pendingSms;
		// Codes other than 1025 and 1026 still take the message out of pending but write no log
		// entry.
		if (result == 1025) {
			pendingSms.status = 0;
			pendingSms.number = recipient;
			provider.databaseHelper.insertSmsLog(pendingSms);
			info = "SMS Successfully sent";
		} else if (result == 1026) {
			pendingSms.status = 1;
			pendingSms.number = recipient;
			provider.databaseHelper.insertSmsLog(pendingSms);
			info = "SMS Could not be sent";
		}
		if (recipient.length() > 0) {
			info += " to " + recipient;
		}
		provider.dialerService.showToast(info);
	}
}
