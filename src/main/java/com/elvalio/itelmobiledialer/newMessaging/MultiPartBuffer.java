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
        String user;

        MultiPartEntry(int sequence, String content, String user) {
            this.sequence = sequence;
            this.content = content;
            this.user = user;
        }

        @Override
        public int compareTo(Object another) {
            MultiPartEntry entry = (MultiPartEntry) another;
            return this.sequence - entry.sequence;
        }
    }

    public void clearIfComplete(Long timestamp, int total) {
        List<MultiPartEntry> list = parts.getValues(timestamp);
        if (list.size() == total) {
            parts.removeValues(timestamp);
        }
    }

    public String getUserOrDefault(String defaultUser, long key) {
        List<MultiPartEntry> entries = parts.getValues(key);
        if (entries == null || entries.size() == 0) {
            return defaultUser;
        } else {
            return entries.get(0).user;
        }
    }

    public String assemble(Long timestamp) {
        List<MultiPartEntry> entries = parts.getValues(timestamp);
        Collections.sort(entries);
        StringBuilder builder = new StringBuilder();
        for (MultiPartEntry entry: entries) {
            builder.append(entry.content);
        }
        return builder.toString();
    }

    public void addPart(Long timestamp, int sequence, String content, String user) {
        MultiPartEntry entry = new MultiPartEntry(sequence, content, user);
        parts.addValue(timestamp, entry);
    }
}
