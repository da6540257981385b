package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Fills the one StunInfo from the switch's provisioning answer and keeps it in the private file
 * "STUN_INFO_". The answer is text: "STUN=<op code>", then one "<StunInfo field>=<value>" line each
 * (booleans 1/0, a list field once per entry, addresses as host:port). Any other packet that
 * reaches it is signalling and goes on to the provider.
 */
public class StunProvisioner {
    private static StunInfo stunInfo;
    private static Context context;
    private SIPProvider provider;
    ByteArray lastAnswer = new ByteArray(2000);

    public StunProvisioner(SIPProvider provider) {
        this.provider = provider;
        context = provider.context;
        // one made before any context could read the file holds nothing yet
        if (stunInfo != null && stunInfo.invalidSwitchIpAndPort()) {
            stunInfo = null;
        }
    }

    /**
     * The first call reads back the stored provisioning once a provider has given the context;
     * without a stored one the defaults of a new StunInfo apply until provisioning fills them.
     */
    public static synchronized StunInfo getOrCreateStunInfo() {
        if (stunInfo == null) {
            try {
                ObjectInputStream input = new ObjectInputStream(context.openFileInput("STUN_INFO_"));
                stunInfo = (StunInfo) input.readObject();
                input.close();
            } catch (Exception e) {
                stunInfo = new StunInfo();
            }
        }
        return stunInfo;
    }

    /**
     * source is the channel the packet came by (2: the UDP signalling socket). A repeated answer is
     * taken once.
     */
    public void processStunResponse(byte[] data, int len, int source) {
        ByteArray packet = new ByteArray(len);
        System.arraycopy(data, 0, packet.arr, 0, len);
        packet.length = len;

        if (packet.iTelStrstr("STUN=") != 0) {
            if (getOrCreateStunInfo().getHeaderLength() > 0) {
                provider.stripHeader(packet);
            }
            provider.processIncomingMessage(packet);
            return;
        }
        if (packet.equals(lastAnswer)) {
            return;
        }
        lastAnswer.copy(packet);

        StunInfo info = getOrCreateStunInfo();
        info.reset();
        Set<String> listsCleared = new HashSet<>();
        for (String line : packet.toString().split("\r\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0 || line.startsWith("STUN=")) {
                continue;
            }
            String name = line.substring(0, eq);
            String value = line.substring(eq + 1);
            try {
                Field field = StunInfo.class.getDeclaredField(name);
                Class<?> type = field.getType();
                if (type == boolean.class) {
                    field.setBoolean(info, value.equals("1") || value.equalsIgnoreCase("true"));
                } else if (type == int.class) {
                    field.setInt(info, Integer.parseInt(value));
                } else if (type == long.class) {
                    field.setLong(info, Long.parseLong(value));
                } else if (type == String.class) {
                    field.set(info, value);
                } else if (type == ByteArray.class) {
                    field.set(info, new ByteArray(value));
                } else if (type == ArrayList.class) {
                    ArrayList list = (ArrayList) field.get(info);
                    // lists that reset keeps are cleared before their first entry
                    if (listsCleared.add(name)) {
                        list.clear();
                    }
                    Object item = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    if (item == String.class) {
                        list.add(value);
                    } else if (item == ProtocolInfo.class) {
                        list.add(new ProtocolInfo(value));
                    } else {
                        int colon = value.lastIndexOf(':');
                        list.add(new InetSocketAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1))));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            ObjectOutputStream output = new ObjectOutputStream(context.openFileOutput("STUN_INFO_", Context.MODE_PRIVATE));
            output.writeObject(info);
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        provider.onProvisioned();
    }
}
