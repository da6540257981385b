/*
 * Builds subscription requests from the contact list and resends them every few seconds until each
 * is dropped from the queue. run first waits for the contact map and compares it with the last
 * synced numbers. Added numbers are queued in packed chunks, removed ones singly. It then loops,
 * sending every queued chunk in sequence order. enqueue adds entries from other threads and
 * interrupts the sleep so they go out at once. removeEntry drops an entry by the sequence number
 * passed to sendSubscribe.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class SubscriptionSyncThread extends Thread {
	private SIPProvider provider;
	/**
	 * Keyed by an increasing sequence number so sends follow queue order. It is synchronized
	 * because other threads add and remove entries.
	 */
	private SortedMap <Integer, Chunk> entries = Collections.synchronizedSortedMap (new TreeMap <Integer, Chunk>());
	private volatile boolean running = true;
	private int sequence;


	public SubscriptionSyncThread(SIPProvider provider) {
		this.provider = provider;
	}

	private class Chunk {
		int kind;
		String payload;

		public Chunk(int kind, String payload) {
			this.kind = kind;
			this.payload = payload;
		}
	}

	/**
	 * Packs entries of the form "name1","name2"<number>; into payloads under 375 characters. For
	 * example, a 370-character payload plus a 10-character entry makes 380, so the payload is
	 * queued and a new one starts. An over-long first entry queues an empty payload, which the
	 * send loop skips.
	 */
	private void buildChunks(final Set<String> s) {
		StringBuilder sb = new StringBuilder();
		for (String p : s) {
			List<String> names = DialerService.contactNames.getValues(p);
			StringBuilder sb2 = new StringBuilder();
			try {
				for (String n : names) {
					if (sb2.length() != 0) {
						sb2.append(",");
					}
					sb2.append("\"");
					sb2.append(n);
					sb2.append("\"");
				}
				sb2.append("<");
				sb2.append(p);
				sb2.append(">");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (sb.length() + sb2.length() < 375) {
				sb.append(sb2);
				sb.append(";");
			} else {
				entries.put(++sequence, new Chunk(0, sb.toString()));
				sb.setLength(0);
				sb.append(sb2);
				sb.append(";");
			}
		}
		if (sb.length() != 0) {
			entries.put(++sequence, new Chunk(0, sb.toString()));
		}
	}

	void enqueue(int type, String contact) {
		entries.put(++sequence, new Chunk(type, contact));
		if (running) {
			this.interrupt();
		}
	}

	void removeEntry(int sequence) {
		entries.remove(sequence);
	}

	public void halt() {
		if (running == true) {
			running = false;
			this.interrupt();
			try {
				join();
			} catch (InterruptedException e1) {
			}
		}
	}

	public void run() {
		// Polls every 100 ms, or sooner if notified on contactsLock, until the contact map exists.
		while (DialerService.contactNames == null) {
			try {
				synchronized (DialerService.contactsLock) {
					DialerService.contactsLock.wait(100);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// After a previous sync, a "*" chunk goes first, then only numbers added since then.
		// Numbers gone since then get one kind-1 chunk each and are deleted from the subscriber
		// table.
		if ((DialerService.lastContacts != null) && (DialerService.lastContacts.size() != 0)) {
			entries.put(++sequence, new Chunk(0, "*"));
			List<String> allNames = new ArrayList<>(DialerService.contactNames.getKeys());
			List<String> oldNames = new ArrayList<>(DialerService.lastContacts);
			allNames.removeAll(DialerService.lastContacts);
			buildChunks(new HashSet<>(allNames));
			DialerService.lastContacts.addAll(allNames);
			oldNames.removeAll(DialerService.contactNames.getKeys());
			DialerService.lastContacts.removeAll(oldNames);
			for (int i = 0; i < oldNames.size(); i++) {
				entries.put(++sequence, new Chunk(1, oldNames.get(i)));
				String oldN = oldNames.get(i);
				if(provider.databaseHelper.subscriberNumberExists(oldN)) {
                    provider.databaseHelper.deleteSubscriber(oldN);
                }
			}
		} else {
			DialerService.lastContacts = new ArrayList<>(DialerService.contactNames.getKeys());
			buildChunks(DialerService.contactNames.getKeys());
			// An empty contact list still queues a lone "*" chunk.
			if (entries.size() == 0) entries.put(++sequence, new Chunk(0, "*"));
		}
		synchronized (this) {
			while (running) {
				try {

					if(!SIPProvider.registered){
						Thread.sleep(1000);
					}
					SortedMap <Integer, Chunk> tMap = new TreeMap <Integer, Chunk>(entries);
					// An empty queue counts as fully synced. lastContacts is reset to the current
					// numbers and onSubscriptionsSent is called on every pass while the queue
					// stays empty.
					if (tMap.size() == 0) {
						DialerService.lastContacts.clear();
						DialerService.lastContacts.addAll(DialerService.contactNames.getKeys());
                        provider.onSubscriptionsSent();
					}

					Integer index;
					Chunk chunk;
					for (Map.Entry<Integer, Chunk> entry : tMap.entrySet()) {
						if (running == false)
							break;
						index = entry.getKey();
						chunk = entry.getValue();
						if (chunk.payload.length() == 0)
							continue;
						provider.sendSubscribe(chunk.payload, chunk.kind, index);
						Thread.sleep(30);
					}

					// Interrupts from enqueue or halt land in the catch below, ending the wait
					// early.
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
