/*
 * Collects the parts of incoming multi-part text messages, keyed by timestamp, each part holding
 * its number, text and Call-ID. handleIncoming adds a part, reads the joined text sorted by part
 * number, and drops the key once the part count equals the total.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.MultiValueMap;

import java.util.Collections;
import java.util.List;

public class MultiPartBuffer {

    private MultiValueMap<Long, MultiPartEntry> parts;

    public MultiPartBuffer() {
        this.parts = new MultiValueMap<>();
    }

    private class MultiPartEntry implements Comparable {
        int sequence;
        String content;
        String callId;

        MultiPartEntry(int sequence, String content, String callId) {
            this.sequence = sequence;
            this.content = content;
            this.callId = callId;
        }

        @Override
        public int compareTo(Object another) {
            MultiPartEntry entry = (MultiPartEntry) another;
            // Orders parts by ascending part number; the subtraction is enough for small part
            // counts.
            return this.sequence - entry.sequence;
        }
    }

    public void clearIfComplete(Long timestamp, int total) {
        List<MultiPartEntry> list = parts.getValues(timestamp);
        // Example: for "3/3", the third part makes the list size 3, so the key is removed; with 2
        // of 3 it stays.
        if (list.size() == total) {
            parts.removeValues(timestamp);
        }
    }

    public String getCallIdOrDefault(String defaultCallId, long key) {
        List<MultiPartEntry> entries = parts.getValues(key);
        if (entries == null || entries.size() == 0) {
            return defaultCallId;
        } else {
            return entries.get(0).callId;
        }
    }

    /**
     * Sorts the stored list in place. It relies on addPart having stored at least one part for the
     * key, which handleIncoming always does first.
     */
    public String assemble(Long timestamp) {
        List<MultiPartEntry> entries = parts.getValues(timestamp);
        Collections.sort(entries);
        StringBuilder builder = new StringBuilder();
        for (MultiPartEntry entry: entries) {
            builder.append(entry.content);
        }
        return builder.toString();
    }

    public void addPart(Long timestamp, int sequence, String content, String callId) {
        MultiPartEntry entry = new MultiPartEntry(sequence, content, callId);
        parts.addValue(timestamp, entry);
    }
}
