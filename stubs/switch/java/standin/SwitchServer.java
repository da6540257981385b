/*
 * Stands in for the operator's switch: plain UDP (protocol "0") on 127.0.0.1, every datagram the
 * Base64 text of one packet, as SIPProvider speaks it. Every answer is computed from the settings
 * (switch.properties) and from what the app sends. Calls: an INVITE goes on to the callee when it
 * is registered here; otherwise the switch rings and answers as the callee itself. Where the switch
 * is one side of a call it sends the call's RTP (G.729 frames from the voice file, 10 ms each) to
 * the app's media address. call() and hangUp(), or the console (main), place and end calls to an
 * account; events() lists what the switch learned (calls, answers, DTMF digits, ends, SMS). Instant
 * messages go from account to account (kept until the callee registers) and to the groups it
 * keeps; actAs() registers the switch's own client for an account, which records what it is sent
 * and sends through message(), publish() and setPicture(). The picture service is HTTP. The
 * top-up service answers TCP at the switch's port number: it sells top-ups of the countries,
 * operators and services in the settings from an account's balance, each pending until it is done.
 * When the settings provision a TCP transport (protocol), the same TCP port, and tcpBase64Port when
 * set, carry the app's signalling in the frames that its readers read; with a header, every packet
 * but provisioning goes in the payload cipher of the keys, by UDP as well.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwitchServer {
    private static final String[] CLOSED = {"closed", ""};
    private static final Pattern NUMBER = Pattern.compile("<([^<>]*)>");
    private static final Pattern REQUEST = Pattern.compile("[A-Z]+ sip:\\S* SIP/2\\.0\r\n.*\r\n\r\n.*", Pattern.DOTALL);

    private final Properties settings;
    private final String realm;
    // number -> password, balance, display name
    private final Map<String, String[]> accounts = new HashMap<>();
    // sign-ups (ACCOUNT 100) whose PIN has not been checked yet: number -> PIN
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, String> nonces = new HashMap<>();
    private final Map<String, Binding> bindings = new HashMap<>();
    // published presence: number -> status, note
    private final Map<String, String[]> presence = new HashMap<>();
    // subscriber -> the numbers whose presence it asked for
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    // request method -> its handler
    private final Map<String, Handler> handlers = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    // calls by Call-ID, and what the switch learned of them, in order
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SwitchTimer");
        t.setDaemon(true);
        return t;
    });
    private final byte[] voice;
    // accounts the switch's own client is registered for (its API acts as their phones)
    private final Set<String> own = ConcurrentHashMap.newKeySet();
    // groups by id; the last answer to each MESSAGE (by Call-ID); messages waiting for their callee
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, Integer> answered = new ConcurrentHashMap<>();
    private final Map<String, List<Request>> waiting = new ConcurrentHashMap<>();
    // parts of long messages that the own client has, by sender and timestamp
    private final Map<String, String[]> parts = new ConcurrentHashMap<>();
    // profile pictures and their hashes by account; picture service nonces
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private final Map<String, String> pictureHashes = new ConcurrentHashMap<>();
    private final Map<String, String> pictureNonces = new ConcurrentHashMap<>();
    private HttpServer pictureService;
    // top-ups by id, and the TCP connections (top-up and signalling)
    private final Map<Integer, TopUp> topUps = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicInteger topUpCount = new java.util.concurrent.atomic.AtomicInteger();
    private final Set<Socket> tcpClients = ConcurrentHashMap.newKeySet();
    private final List<Thread> acceptors = new ArrayList<>();
    private ServerSocket topUpService;
    // signalling over TCP: the protocols provisioned (the first in use), the HEADER and the keys of
    // the payload cipher, the app's connections by their remote address and the tcpBase64Port
    private final String[] protocols;
    private final byte[] header;
    private final byte[] keys;
    private final Map<InetSocketAddress, TcpPeer> tcpPeers = new ConcurrentHashMap<>();
    // frames for a host that has no connection open to take them (extension 5..), in order
    private final Map<InetAddress, List<byte[]>> frames = new HashMap<>();
    private ServerSocket base64Service;
    private DatagramSocket socket;
    private Thread thread;
    private int cseq;

    private record Binding(InetSocketAddress address, long until) {
    }

    // a TCP connection of the app's signalling, when it was opened, whether it has had the one
    // answer that a connection of extension 5.. gets, and whether it is the keep-alive's
    private static class TcpPeer {
        final Socket socket;
        final long opened = System.nanoTime();
        boolean answered;
        boolean keepAlive;

        TcpPeer(Socket socket) {
            this.socket = socket;
        }
    }

    // one call; a side whose address is null is the switch itself
    private static class Call {
        final String id;
        final String caller;
        final String callee;
        final StringBuilder digits = new StringBuilder();
        // the caller's INVITE, when the caller is an account
        Request invite;
        InetSocketAddress callerAddress;
        InetSocketAddress calleeAddress;
        DatagramSocket media;
        volatile boolean ended;

        Call(String id, String caller, String callee) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
        }
    }

    private static class Group {
        String name;
        final String creator;
        final Set<String> members = new java.util.LinkedHashSet<>();

        Group(String name, String creator) {
            this.name = name;
            this.creator = creator;
        }
    }

    private interface Handler {
        void handle(Request request) throws IOException;
    }

    // one SIP-style request of the app: "<METHOD> sip:<to>@<realm> SIP/2.0", headers, body
    private static class Request {
        final InetSocketAddress source;
        final String method;
        final String to;
        final String from;
        final Map<String, String> headers = new LinkedHashMap<>();
        final String body;
        final String text;

        Request(String text, InetSocketAddress source) {
            this.source = source;
            this.text = text;
            int end = text.indexOf("\r\n\r\n");
            String[] lines = text.substring(0, end).split("\r\n");
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(": ");
                if (colon > 0) {
                    headers.putIfAbsent(lines[i].substring(0, colon), lines[i].substring(colon + 2));
                }
            }
            method = lines[0].substring(0, lines[0].indexOf(' '));
            to = user(lines[0]);
            from = user(header("From"));
            body = text.substring(end + 4);
        }

        String header(String name) {
            return headers.getOrDefault(name, "");
        }

        // the user part of "sip:<user>@..."
        static String user(String value) {
            int start = value.indexOf("sip:") + 4;
            return start < 4 ? "" : value.substring(start, value.indexOf('@', start));
        }
    }

    public SwitchServer(Properties settings) {
        this.settings = settings;
        this.realm = settings.getProperty("opcode", "").trim();
        this.protocols = settings.getProperty("protocol", "0").replace(" ", "").split(",");
        this.header = settings.getProperty("header", "").trim().getBytes(StandardCharsets.ISO_8859_1);
        this.keys = settings.getProperty("keys", "").isBlank() ? new byte[7] : settings.getProperty("keys").trim().getBytes(StandardCharsets.ISO_8859_1);
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("account.")) {
                String[] account = Arrays.copyOf(settings.getProperty(key).split(",", 3), 3);
                for (int i = 0; i < 3; i++) {
                    account[i] = account[i] == null ? "" : account[i].trim();
                }
                accounts.put(key.substring(8), account);
            }
        }
        handlers.put("REGISTER", this::register);
        handlers.put("PUBLISH", this::publish);
        handlers.put("SUBSCRIBE", this::subscribe);
        handlers.put("RATE", this::rate);
        handlers.put("ACCOUNT", this::account);
        handlers.put("INVITE", this::invite);
        handlers.put("ACCEPT", this::accept);
        handlers.put("DISCONNECT", this::disconnect);
        handlers.put("INFO", this::info);
        handlers.put("MESSAGE", this::message);
        try {
            voice = Files.readAllBytes(Path.of(settings.getProperty("voice", "stubs/switch/voice.g729").trim()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void start() throws IOException {
        int port = Integer.parseInt(settings.getProperty("port", "0").trim());
        // the top-up service answers TCP at the same port number; with port 0 another free port is
        // tried when that number is taken for TCP
        for (int tries = 1; ; tries++) {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            try {
                topUpService = new ServerSocket(socket.getLocalPort(), 50, InetAddress.getByName("127.0.0.1"));
                break;
            } catch (BindException e) {
                socket.close();
                if (port != 0 || tries == 10) {
                    throw e;
                }
            }
        }
        acceptConnections(topUpService, "SwitchTcp");
        String base64Port = settings.getProperty("tcpBase64Port", "").trim();
        if (!base64Port.isEmpty() && !base64Port.equals("0")) {
            base64Service = new ServerSocket(base64Port.equals("auto") ? 0 : Integer.parseInt(base64Port), 50, InetAddress.getByName("127.0.0.1"));
            acceptConnections(base64Service, "SwitchTcpBase64");
        }
        pictureService = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pictureService.createContext("/picture/", this::pictureRequest);
        pictureService.start();
        thread = new Thread(this::serve, "SwitchServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    // returns once the serving thread has left receive(): only then is the port free again
    public void stop() {
        for (Call call : calls.values()) {
            end(call, null);
        }
        pictureService.stop(0);
        try {
            topUpService.close();
            if (base64Service != null) {
                base64Service.close();
            }
            // a closed listening socket keeps its port until its accept() has returned
            for (Thread acceptor : acceptors) {
                acceptor.join();
            }
            for (Socket client : tcpClients) {
                client.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        socket.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                receive(Base64.getDecoder().decode(new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).trim()),
                        (InetSocketAddress) packet.getSocketAddress());
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    // one packet of the app, by UDP or TCP: with a HEADER, all but provisioning come as the HEADER
    // and the packet in the payload cipher
    private void receive(byte[] data, InetSocketAddress source) throws IOException {
        if (header.length > 0 && !new String(data, StandardCharsets.ISO_8859_1).startsWith("STUN=")) {
            data = decipher(Arrays.copyOfRange(data, Math.min(header.length, data.length), data.length));
            if (data == null) {
                // the TCP keep-alive's ping, or what no key opens
                return;
            }
        }
        String text = new String(data, StandardCharsets.UTF_8);
        if (data.length >= 4 && data[0] == 1 && data[1] == 1) {
            sms(data, source);
        } else if (text.startsWith("STUN=")) {
            provision(text, source);
        } else if (text.startsWith("SIP/2.0 ") && text.contains("\r\n\r\n")) {
            response(new Request(text, source), Integer.parseInt(text.substring(8, 11)), text.substring(12, text.indexOf("\r\n")));
        } else if (REQUEST.matcher(text).matches()) {
            Request request = new Request(text, source);
            Handler handler = handlers.get(request.method);
            if (handler != null) {
                handler.handle(request);
            }
        }
        // the rest (the keep-alive "\r\n\r\n", the TCP keep-alive's ping) needs no answer
    }

    private void send(String packet, InetSocketAddress address) throws IOException {
        send(packet.getBytes(StandardCharsets.UTF_8), address);
    }

    // to a TCP connection of the app as a frame, otherwise as a datagram
    private void send(byte[] packet, InetSocketAddress address) throws IOException {
        if (header.length > 0 && !new String(packet, StandardCharsets.ISO_8859_1).startsWith("STUN=")) {
            byte[] ciphered = encipher(packet);
            packet = ByteBuffer.allocate(header.length + ciphered.length).put(header).put(ciphered).array();
        }
        if (!tcpPeers.containsKey(address)) {
            byte[] data = Base64.getEncoder().encode(packet);
            socket.send(new DatagramPacket(data, data.length, address));
        } else {
            sendFrame(address.getAddress(), frame(packet));
        }
    }

    // ---- provisioning: "STUN=<op code>\r\nU=<user>\r\nANDROID\r\nV=<version>\r\n"

    private void provision(String text, InetSocketAddress source) throws IOException {
        String code = text.substring(5, text.indexOf("\r\n"));
        if (!code.equals(realm)) {
            // an operator this switch does not serve gets no answer
            return;
        }
        StringBuilder answer = new StringBuilder("STUN=").append(code).append("\r\n");
        answer.append("operatorName=").append(settings.getProperty("operatorName", "").trim()).append("\r\n");
        for (String website : settings.getProperty("operatorWebsite", "").split(",")) {
            if (!website.isBlank()) {
                answer.append("operatorWebsite=").append(website.trim()).append("\r\n");
            }
        }
        InetAddress own = socket.getLocalAddress();
        answer.append("SWITCH_IP=").append(own.getHostAddress()).append("\r\nSWITCH_PORT=").append(getPort()).append("\r\n");
        answer.append("smsServerIP=").append(ByteBuffer.wrap(own.getAddress()).getInt()).append("\r\nsmsServerPort=").append(getPort()).append("\r\n");
        for (String protocol : protocols) {
            answer.append("protocolAddresses=").append(protocol).append("\r\n");
        }
        if (base64Service != null) {
            answer.append("tcpBase64Port=").append(base64Service.getLocalPort()).append("\r\n");
        }
        if (header.length > 0) {
            answer.append("HEADER=").append(new String(header, StandardCharsets.ISO_8859_1)).append("\r\nkeys=").append(new String(keys, StandardCharsets.ISO_8859_1)).append("\r\n");
        }
        answer.append("profilePictureBaseUrl=http://127.0.0.1:").append(pictureService.getAddress().getPort()).append("/picture\r\n");
        if (!settings.getProperty("accessNumber", "").isBlank()) {
            answer.append("defaultAccessNumber=").append(settings.getProperty("accessNumber").trim()).append("\r\n");
        }
        for (String key : new TreeSet<>(settings.stringPropertyNames())) {
            if (key.startsWith("flag.")) {
                answer.append(key.substring(5)).append("=").append(settings.getProperty(key).trim()).append("\r\n");
            } else if (key.startsWith("stun.")) {
                for (String value : settings.getProperty(key).split(",")) {
                    answer.append(key.substring(5)).append("=").append(value.trim()).append("\r\n");
                }
            }
        }
        send(answer.toString(), source);
    }

    // ---- requests

    // "SIP/2.0 <code> <reason>" with the request's Via, From, To (tagged), Call-ID and CSeq
    private void respondTo(Request request, String to, int code, String reason, String body, String... headers) throws IOException {
        StringBuilder response = new StringBuilder("SIP/2.0 ").append(code).append(" ").append(reason).append("\r\n");
        response.append("Via: ").append(request.header("Via")).append("\r\nFrom: ").append(request.header("From")).append("\r\n");
        response.append("To: ").append(to).append(to.contains(";tag=") ? "" : ";tag=555" + random.nextInt(Integer.MAX_VALUE)).append("\r\n");
        response.append("Call-ID: ").append(request.header("Call-ID")).append("\r\nCSeq: ").append(request.header("CSeq")).append("\r\n");
        for (String header : headers) {
            response.append(header).append("\r\n");
        }
        response.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
        send(response.append(body).toString(), request.source);
    }

    private void respond(Request request, int code, String reason, String... headers) throws IOException {
        respondTo(request, request.header("To"), code, reason, "", headers);
    }

    private void register(Request request) throws IOException {
        String[] account = accounts.get(request.from);
        if (account == null) {
            respond(request, 403, "Forbidden");
            return;
        }
        String authorization = request.header("Authorization");
        String nonce = quoted(authorization, "nonce");
        if (nonce.isEmpty() || !nonce.equals(nonces.get(request.from))) {
            nonce = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
            nonces.put(request.from, nonce);
            respond(request, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\"");
            return;
        }
        String expected = md5(md5(request.from + ":" + realm + ":" + account[0]) + ":" + nonce + ":" + md5("REGISTER:" + quoted(authorization, "uri")));
        if (!expected.equals(quoted(authorization, "response"))) {
            respond(request, 403, "Forbidden");
            return;
        }
        String expires = request.header("Expires").isEmpty() ? "60" : request.header("Expires");
        String[] before = presenceOf(request.from);
        if (expires.equals("0")) {
            bindings.remove(request.from);
            presence.remove(request.from);
        } else {
            bindings.put(request.from, new Binding(request.source, System.currentTimeMillis() + Integer.parseInt(expires) * 1000L));
        }
        String to = "<sip:" + request.from + "@" + realm + ">";
        respondTo(request, account[2].isEmpty() ? to : "\"" + account[2] + "\" " + to, 200, "OK", "", "Expires: " + expires, "X-Balance: " + account[1]);
        if (!Arrays.equals(before, presenceOf(request.from))) {
            notifySubscribers(request.from);
        }
        deliverWaiting(request.from);
    }

    // registered, and from the address it registered from
    private boolean registered(String user, InetSocketAddress source) {
        if (own.contains(user)) {
            return source == null;
        }
        Binding binding = bindings.get(user);
        return binding != null && binding.until() > System.currentTimeMillis() && (source == null || sameClient(binding.address(), source));
    }

    // the same address, or for a binding over TCP any address of its host (extension 5.. ends each
    // connection once the switch has answered on it, and the SMS comes by UDP)
    private boolean sameClient(InetSocketAddress one, InetSocketAddress other) {
        return one.equals(other) || tcpPeers.containsKey(one) && one.getAddress().equals(other.getAddress());
    }

    private String[] presenceOf(String user) {
        return registered(user, null) && presence.containsKey(user) ? presence.get(user) : CLOSED;
    }

    private void publish(Request request) throws IOException {
        if (!registered(request.from, request.source)) {
            respond(request, 403, "Forbidden");
            return;
        }
        String[] before = presenceOf(request.from);
        presence.put(request.from, new String[] {request.header("X-Status"), request.body});
        respond(request, 200, "OK", "X-PicHash: " + pictureHashes.getOrDefault(request.from, ""));
        if (!Arrays.equals(before, presenceOf(request.from))) {
            notifySubscribers(request.from);
        }
    }

    // body: "*" (all numbers asked for before), a bare number, or "Name","Name"<number>;... entries
    private void subscribe(Request request) throws IOException {
        if (!registered(request.from, request.source)) {
            respond(request, 403, "Forbidden");
            return;
        }
        Set<String> numbers = subscriptions.computeIfAbsent(request.from, k -> new HashSet<>());
        Set<String> asked = new HashSet<>();
        if (request.body.trim().equals("*")) {
            asked.addAll(numbers);
        } else if (request.body.contains("<")) {
            for (Matcher m = NUMBER.matcher(request.body); m.find(); ) {
                asked.add(m.group(1));
            }
        } else {
            asked.add(request.body.trim());
        }
        if (request.header("Expires").equals("0")) {
            numbers.removeAll(asked);
            asked.clear();
        } else {
            numbers.addAll(asked);
        }
        respond(request, 200, "OK");
        for (String number : asked) {
            if (accounts.containsKey(number) && !number.equals(request.from)) {
                sendNotify(request.from, number);
            }
        }
    }

    private void notifySubscribers(String user) throws IOException {
        for (Map.Entry<String, Set<String>> subscription : subscriptions.entrySet()) {
            if (subscription.getValue().contains(user)) {
                sendNotify(subscription.getKey(), user);
            }
        }
    }

    // NOTIFY: From the account, X-Status, body = note; sent to where the subscriber registered
    private void sendNotify(String subscriber, String user) throws IOException {
        if (!registered(subscriber, null)) {
            return;
        }
        String[] state = presenceOf(user);
        String host = socket.getLocalAddress().getHostAddress();
        deliver("NOTIFY sip:" + subscriber + "@" + realm + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + host + ":" + getPort() + ";branch=z9hG4bK" + random.nextInt(Integer.MAX_VALUE) + "\r\n"
                + "From: <sip:" + user + "@" + realm + ">;tag=" + random.nextInt(Integer.MAX_VALUE) + "\r\n"
                + "To: <sip:" + subscriber + "@" + realm + ">\r\n"
                + "Call-ID: " + random.nextInt(Integer.MAX_VALUE) + "@" + host + "\r\n"
                + "CSeq: " + ++cseq + " NOTIFY\r\n"
                + "Event: presence\r\nX-Status: " + state[0] + "\r\nX-PicHash: " + pictureHashes.getOrDefault(user, "") + "\r\n"
                + "Content-Length: " + state[1].getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + state[1],
                subscriber);
    }

    private void rate(Request request) throws IOException {
        String rate = rateOf(request.to);
        if (rate == null) {
            respond(request, 404, "Not Found");
        } else {
            respond(request, 200, "OK", "X-Rate: " + rate);
        }
    }

    // the rate of the longest prefix of the number in the rate table; null when none matches
    private String rateOf(String number) {
        String digits = number.replaceAll("\\D", "");
        String best = null;
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("rate.") && digits.startsWith(key.substring(5)) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : settings.getProperty(best).trim();
    }

    // ---- SMS: SmsSender's PDU, 01 01, its length less 4, then fields of 2-byte type, 2-byte
    // length and value: 0x0104 user, 0x0105 realm, 0x0107 auth, 0x0106 sender, 0x0102 recipient,
    // 0x0103 text. Sent when the account is registered from where the PDU came, each recipient's
    // number has a rate and the balance covers them (they are charged); the answer is 04 01 (sent)
    // or 04 02 (failed) with the recipients.
    private void sms(byte[] pdu, InetSocketAddress source) throws IOException {
        if (((pdu[2] & 0xff) << 8 | pdu[3] & 0xff) != pdu.length - 4) {
            return;
        }
        Map<Integer, String> fields = new HashMap<>();
        for (int pos = 4; pos + 4 <= pdu.length; ) {
            int length = (pdu[pos + 2] & 0xff) << 8 | pdu[pos + 3] & 0xff;
            fields.put((pdu[pos] & 0xff) << 8 | pdu[pos + 1] & 0xff, new String(pdu, pos + 4, Math.min(length, pdu.length - pos - 4), StandardCharsets.UTF_8));
            pos += 4 + length;
        }
        String user = fields.getOrDefault(0x0104, "");
        String to = fields.getOrDefault(0x0102, "");
        String[] account = accounts.get(user);
        // the recipients, separated by commas: each one's rate is charged
        boolean sent = registered(user, source);
        BigDecimal cost = BigDecimal.ZERO;
        for (String recipient : to.split(",")) {
            String rate = rateOf(recipient);
            sent &= rate != null;
            cost = rate == null ? cost : cost.add(new BigDecimal(rate));
        }
        sent = sent && new BigDecimal(account[1]).compareTo(cost) >= 0;
        if (sent) {
            account[1] = new BigDecimal(account[1]).subtract(cost).toPlainString();
        }
        event("sms " + (sent ? "sent" : "failed") + " from " + user + " (" + fields.getOrDefault(0x0106, "") + ") to " + to + ": " + fields.getOrDefault(0x0103, ""));
        byte[] recipient = to.getBytes(StandardCharsets.UTF_8);
        send(ByteBuffer.allocate(6 + recipient.length).put((byte) 4).put((byte) (sent ? 1 : 2)).putShort((short) 0x0102).putShort((short) recipient.length).put(recipient).array(), source);
    }

    // X-Request: 100 sign-up, 101 PIN check (X-Pin), 102 the PIN by voice call
    private void account(Request request) throws IOException {
        String number = request.to;
        String type = request.header("X-Request");
        String echo = "X-Request: " + type;
        if (!number.matches("\\d+")) {
            respond(request, 403, "Forbidden", echo);
        } else if (type.equals("100")) {
            if (!accounts.containsKey(number)) {
                String pin = String.format("%06d", random.nextInt(1000000));
                accounts.put(number, new String[] {pin, settings.getProperty("signupBalance", "0").trim(), ""});
                pins.put(number, pin);
            }
            // a repeated sign-up gets the same PIN; an account already in use is refused. The PIN
            // goes to the number by SMS, which events() tells of.
            if (pins.containsKey(number)) {
                event("pin sms to " + number + ": " + pins.get(number));
                respond(request, 200, "OK", echo);
            } else {
                respond(request, 403, "Forbidden", echo);
            }
        } else if (type.equals("101")) {
            if (accounts.containsKey(number) && accounts.get(number)[0].equals(request.header("X-Pin"))) {
                pins.remove(number);
                respond(request, 200, "OK", echo);
            } else {
                respond(request, 403, "Forbidden", echo);
            }
        } else if (type.equals("102")) {
            if (pins.containsKey(number)) {
                // the voice call that reads the PIN, which events() tells of
                event("pin call to " + number + ": " + pins.get(number));
                respond(request, 200, "OK", echo);
            } else {
                respond(request, 404, "Not Found", echo);
            }
        } else {
            respond(request, 400, "Bad Request", echo);
        }
    }

    // ---- calls

    /** What the switch has learned, in order: call, ringing, answered, refused, dtmf, ended lines. */
    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void event(String text) {
        events.add(text);
        System.out.println("switch: " + text);
    }

    /** Calls the account from the number given (the console's call); null when it is not registered. */
    public String call(String from, String to) throws IOException {
        if (!registered(to, null)) {
            return null;
        }
        Call call = new Call(Long.toHexString(random.nextLong()) + "@" + socket.getLocalAddress().getHostAddress(), from, to);
        call.calleeAddress = bindings.get(to).address();
        openMedia(call);
        calls.put(call.id, call);
        event("call " + call.id + " " + from + " " + to);
        sendInvite(call, mediaSdp(call));
        return call.id;
    }

    /** The switch's side hangs up: every account in the call gets a DISCONNECT. */
    public void hangUp(String id) throws IOException {
        Call call = calls.remove(id);
        if (call != null) {
            end(call, "");
        }
    }

    private void sendInvite(Call call, String sdp) throws IOException {
        send(switchRequest("INVITE", call.caller, call.callee, call.id, sdp), call.calleeAddress);
    }

    // a request of the switch to an account, as from the other side of the call
    private String switchRequest(String method, String from, String to, String id, String body) {
        String host = socket.getLocalAddress().getHostAddress();
        return method + " sip:" + to + "@" + realm + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + host + ":" + getPort() + ";branch=z9hG4bK" + random.nextInt(Integer.MAX_VALUE) + "\r\n"
                + "From: <sip:" + from + "@" + realm + ">;tag=" + random.nextInt(Integer.MAX_VALUE) + "\r\n"
                + "To: <sip:" + to + "@" + realm + ">\r\n"
                + "Call-ID: " + id + "\r\nCSeq: " + ++cseq + " " + method + "\r\n"
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    private void invite(Request request) throws IOException {
        String id = request.header("Call-ID");
        if (!registered(request.from, request.source)) {
            respond(request, 403, "Forbidden");
            return;
        }
        respond(request, 100, "Trying");
        if (calls.containsKey(id)) {
            // a resent INVITE
            return;
        }
        Call call = new Call(id, request.from, request.to);
        call.invite = request;
        call.callerAddress = request.source;
        calls.put(id, call);
        event("call " + id + " " + call.caller + " " + call.callee);
        if (registered(call.callee, null)) {
            call.calleeAddress = bindings.get(call.callee).address();
            sendInvite(call, request.body);
            return;
        }
        // the callee is not here: the switch rings, then answers as the callee
        openMedia(call);
        respond(request, 180, "Ringing");
        timer.schedule(() -> {
            try {
                if (!call.ended) {
                    event("answered " + id);
                    respondTo(request, request.header("To"), 200, "OK", mediaSdp(call));
                    sendMedia(call, request.body);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, Long.parseLong(settings.getProperty("answerAfter", "2000").trim()), TimeUnit.MILLISECONDS);
    }

    // an account's answer to the switch's INVITE or DISCONNECT
    private void response(Request response, int code, String reason) throws IOException {
        if (response.header("CSeq").endsWith(" MESSAGE") && code >= 200) {
            // the app resends its answer to a MESSAGE until it is acknowledged
            send(switchRequest("ACK", response.from, Request.user(response.header("To")), response.header("Call-ID"), ""), response.source);
            return;
        }
        if (response.header("CSeq").endsWith(" DISCONNECT")) {
            // the account has taken the end of a call that the switch ended
            event("disconnected " + response.header("Call-ID") + " " + code);
            return;
        }
        Call call = calls.get(response.header("Call-ID"));
        if (call == null || !response.header("CSeq").endsWith(" INVITE")) {
            return;
        }
        if (code == 180) {
            event("ringing " + call.id);
            if (call.invite != null) {
                respond(call.invite, 180, "Ringing");
            }
        } else if (code >= 300) {
            // the caller learns it from the answer to its INVITE
            calls.remove(call.id);
            call.ended = true;
            if (call.media != null) {
                call.media.close();
            }
            event("refused " + call.id + " " + code);
            if (call.invite != null) {
                respond(call.invite, code, reason);
            }
        }
    }

    private void accept(Request request) throws IOException {
        Call call = calls.get(request.header("Call-ID"));
        if (call == null || !request.from.equals(call.callee)) {
            respond(request, 481, "Call Does Not Exist");
            return;
        }
        respond(request, 200, "OK");
        event("answered " + call.id);
        if (call.invite != null) {
            respondTo(call.invite, call.invite.header("To"), 200, "OK", request.body);
        } else {
            sendMedia(call, request.body);
        }
    }

    private void disconnect(Request request) throws IOException {
        respond(request, 200, "OK");
        Call call = calls.remove(request.header("Call-ID"));
        if (call != null) {
            end(call, request.from);
        }
    }

    // Signal=<digit>
    private void info(Request request) throws IOException {
        Call call = calls.get(request.header("Call-ID"));
        if (call == null) {
            respond(request, 481, "Call Does Not Exist");
            return;
        }
        String digit = request.body.trim().replace("Signal=", "");
        call.digits.append(digit);
        respond(request, 200, "OK");
        event("dtmf " + call.id + " " + digit);
    }

    // the call is over: the media stops and each account in it other than by is told
    private void end(Call call, String by) {
        call.ended = true;
        if (call.media != null) {
            call.media.close();
        }
        try {
            if (call.callerAddress != null && !call.caller.equals(by)) {
                send(switchRequest("DISCONNECT", call.callee, call.caller, call.id, ""), call.callerAddress);
            }
            if (call.calleeAddress != null && !call.callee.equals(by)) {
                send(switchRequest("DISCONNECT", call.caller, call.callee, call.id, ""), call.calleeAddress);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (by != null) {
            event("ended " + call.id + " by " + (by.isEmpty() ? "switch" : by) + " dtmf " + call.digits);
        }
    }

    // the switch's own side of a call: a socket for its RTP, offered as RTP/AVP 18 (G.729)
    private void openMedia(Call call) throws IOException {
        call.media = new DatagramSocket(new InetSocketAddress(socket.getLocalAddress(), 0));
    }

    private String mediaSdp(Call call) {
        return "v=0\r\nc=IN IP4 " + socket.getLocalAddress().getHostAddress() + "\r\nm=audio " + call.media.getLocalPort() + " RTP/AVP 18\r\n";
    }

    // RTP to the c= and m= address of the app's SDP: two 10-byte frames of the voice file every 20 ms
    private void sendMedia(Call call, String sdp) {
        Matcher c = Pattern.compile("c=IN IP4 (\\S+)").matcher(sdp);
        Matcher m = Pattern.compile("m=audio (\\d+)").matcher(sdp);
        if (!c.find() || !m.find()) {
            return;
        }
        InetSocketAddress target = new InetSocketAddress(c.group(1), Integer.parseInt(m.group(1)));
        Thread sender = new Thread(() -> {
            int frames = voice.length / 10;
            int seq = random.nextInt(0x8000);
            int ssrc = random.nextInt();
            long next = System.nanoTime();
            for (int frame = 0; !call.ended; frame += 2, seq++) {
                ByteBuffer packet = ByteBuffer.allocate(32).put((byte) 0x80).put((byte) 18).putShort((short) seq).putInt(frame * 80).putInt(ssrc);
                packet.put(voice, frame % frames * 10, 10).put(voice, (frame + 1) % frames * 10, 10);
                try {
                    call.media.send(new DatagramPacket(packet.array(), 32, target));
                    next += 20_000_000L;
                    Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }, "SwitchMedia");
        sender.setDaemon(true);
        sender.start();
    }

    // ---- instant messages, groups, presence and pictures

    /** The switch's own client registers for the account: it takes what the account is sent and acts for it. */
    public void actAs(String number) throws IOException {
        own.add(number);
        notifySubscribers(number);
        deliverWaiting(number);
    }

    /** The account (an own client's) subscribes to these numbers' presence. */
    public void subscribe(String subscriber, String... numbers) throws IOException {
        subscriptions.computeIfAbsent(subscriber, k -> new HashSet<>()).addAll(Arrays.asList(numbers));
        for (String number : numbers) {
            sendNotify(subscriber, number);
        }
    }

    /** The account (an own client's) publishes its presence: available, busy, away or closed, and a note. */
    public void publish(String number, String status, String note) throws IOException {
        presence.put(number, new String[] {status, note});
        notifySubscribers(number);
    }

    /** The account (an own client's) sends a message to an account or a group: long ones in parts, as the app sends them. */
    public void message(String from, String to, String text) throws IOException {
        Group group = groups.get(to);
        long timestamp = System.currentTimeMillis();
        int count = (text.length() + 424) / 425;
        for (int part = 0; part < count; part++) {
            String headers = "Timestamp: " + timestamp + "\r\n" + (group == null ? "" : "X-GroupID: " + to + "\r\n")
                    + (count > 1 ? "X-iTelMultiPartIM: " + (part + 1) + "/" + count + "\r\n" : "");
            String body = text.substring(part * 425, Math.min(text.length(), part * 425 + 425));
            String id = Long.toHexString(random.nextLong()) + "@" + socket.getLocalAddress().getHostAddress();
            for (String member : group == null ? List.of(to) : group.members) {
                if (!member.equals(from)) {
                    deliver(switchRequest("MESSAGE", from, member, id, body).replace("Content-Length: ", headers + "Content-Length: "), member);
                }
            }
        }
    }

    /** How the account registered: "tcp" or "udp"; null when it has not. */
    public String transportOf(String number) {
        Binding binding = bindings.get(number);
        return binding == null ? null : tcpPeers.containsKey(binding.address()) ? "tcp" : "udp";
    }

    /** A group as the switch keeps it: name | creator | members, or null. */
    public String group(String id) {
        Group group = groups.get(id);
        return group == null ? null : group.name + "|" + group.creator + "|" + String.join(";", group.members);
    }

    /** The account's profile picture, null when it has none; and setting one (for an own client's account). */
    public byte[] picture(String number) {
        return pictures.get(number);
    }

    public void setPicture(String number, byte[] picture) throws IOException {
        pictures.put(number, picture);
        pictureHashes.put(number, md5(Base64.getEncoder().encodeToString(picture)));
        notifySubscribers(number);
    }

    // a request to an account: to where it registered, or to the switch's own client
    private void deliver(String packet, String user) throws IOException {
        if (own.contains(user)) {
            ownClient(new Request(packet, null), user);
        } else if (registered(user, null)) {
            send(packet, bindings.get(user).address());
        }
    }

    // what the own client of an account is sent: it records it (a long message once whole)
    private void ownClient(Request request, String user) {
        String action = request.header("X-GroupAction");
        if (request.method.equals("NOTIFY")) {
            event(user + " sees " + request.from + " " + request.header("X-Status") + ": " + request.body
                    + (request.header("X-PicHash").isEmpty() ? "" : " (picture " + request.header("X-PicHash") + ")"));
        } else if (!action.isEmpty()) {
            event(user + " got " + action + " of " + request.header("X-GroupID") + " from " + request.from + " [" + request.header("X-Members") + "]");
        } else if (request.method.equals("MESSAGE")) {
            String text = request.body;
            String[] part = request.header("X-iTelMultiPartIM").split("/");
            if (part.length == 2) {
                String key = user + request.from + request.header("Timestamp");
                String[] all = parts.computeIfAbsent(key, k -> new String[Integer.parseInt(part[1].trim())]);
                all[Integer.parseInt(part[0].trim()) - 1] = text;
                if (Arrays.asList(all).contains(null)) {
                    return;
                }
                parts.remove(key);
                text = String.join("", all);
            }
            String group = request.header("X-GroupID");
            event("im " + request.from + " -> " + user + (group.isEmpty() ? "" : " in " + group) + ": " + text);
        }
    }

    private void message(Request request) throws IOException {
        if (!registered(request.from, request.source)) {
            // not from where the account registered (yet): no answer, so the app sends it again
            return;
        }
        Integer before = answered.get(request.header("Call-ID"));
        if (before != null) {
            // resent: answered as before
            answer(request, before);
            return;
        }
        String action = request.header("X-GroupAction");
        Group group = groups.get(request.to);
        if (!action.isEmpty()) {
            groupCommand(request, action);
        } else if (group != null) {
            if (!group.members.contains(request.from)) {
                answer(request, 403);
                return;
            }
            answer(request, 100);
            for (String member : group.members) {
                if (!member.equals(request.from)) {
                    relay(request, member);
                }
            }
            answer(request, 200);
        } else if (!accounts.containsKey(request.to)) {
            answer(request, 404);
        } else {
            // the switch has it: delivered now, or when the callee registers
            answer(request, 100);
            if (registered(request.to, null)) {
                relay(request, request.to);
                answer(request, 200);
            } else {
                waiting.computeIfAbsent(request.to, k -> new ArrayList<>()).add(request);
            }
        }
    }

    private void answer(Request request, int code, String... headers) throws IOException {
        answered.put(request.header("Call-ID"), code);
        respond(request, code, code == 100 ? "Trying" : code == 200 ? "OK" : code == 403 ? "Forbidden" : "Not Found", headers);
    }

    private void relay(Request request, String member) throws IOException {
        deliver(request.text.replaceFirst("^MESSAGE sip:[^@]*@", "MESSAGE sip:" + member + "@"), member);
    }

    private void deliverWaiting(String user) throws IOException {
        for (Request request : waiting.getOrDefault(user, List.of())) {
            relay(request, user);
            answer(request, 200);
        }
        waiting.remove(user);
    }

    // X-GroupAction: create, query, name, add, remove (the creator's), leave; each member is told,
    // the one who acted too for a leave (the app applies its own leave when told)
    private void groupCommand(Request request, String action) throws IOException {
        String id = request.header("X-GroupID");
        Group group = groups.get(id);
        List<String> named = new ArrayList<>(Arrays.asList(request.header("X-Members").split(";")));
        named.remove("");
        if (action.equals("IM_GROUP_CREATE") && group == null) {
            group = new Group(request.header("Subject"), request.from);
            group.members.add(request.from);
            group.members.addAll(named);
            groups.put(id, group);
            answer(request, 200);
            tellGroup(group, id, request.from, action, String.join(";", group.members), request.from);
            return;
        }
        if (group == null || !group.members.contains(request.from) || action.equals("IM_GROUP_UPDATE_REMOVE") && !group.creator.equals(request.from)) {
            answer(request, group == null ? 404 : 403);
            return;
        }
        if (action.equals("IM_GROUP_QUERY")) {
            answer(request, 200, "X-GroupID: " + id, "Subject: " + group.name, "X-Members: " + String.join(";", group.members), "X-GroupCreator: " + group.creator);
            return;
        }
        answer(request, 200);
        String members = String.join(";", named);
        if (action.equals("IM_GROUP_UPDATE_SUBJECT_CHANGE")) {
            group.name = request.header("Subject");
        } else if (action.equals("IM_GROUP_UPDATE_ADD")) {
            named.removeAll(group.members);
            tellGroup(group, id, request.from, action, String.join(";", named), request.from);
            group.members.addAll(named);
            // the new members get the group as a creation, with all its members
            for (String member : named) {
                deliver(groupRequest(member, request.from, id, group.name, "IM_GROUP_CREATE", String.join(";", group.members)), member);
            }
            return;
        } else if (action.equals("IM_GROUP_UPDATE_REMOVE")) {
            tellGroup(group, id, request.from, action, members, request.from);
            group.members.removeAll(named);
            return;
        } else if (action.equals("IM_GROUP_LEAVE")) {
            tellGroup(group, id, request.from, action, request.from, null);
            group.members.remove(request.from);
            return;
        }
        tellGroup(group, id, request.from, action, members, request.from);
    }

    private void tellGroup(Group group, String id, String from, String action, String members, String except) throws IOException {
        for (String member : group.members) {
            if (!member.equals(except)) {
                deliver(groupRequest(member, from, id, group.name, action, members), member);
            }
        }
    }

    private String groupRequest(String member, String from, String id, String name, String action, String members) {
        String headers = "Timestamp: " + System.currentTimeMillis() + "\r\nX-GroupID: " + id + "\r\nX-GroupAction: " + action + "\r\nSubject: " + name
                + "\r\nX-Members: " + members + "\r\n";
        return switchRequest("MESSAGE", from, member, Long.toHexString(random.nextLong()) + "@" + socket.getLocalAddress().getHostAddress(), "")
                .replace("Content-Length: ", headers + "Content-Length: ");
    }

    // The picture service, HTTP on 127.0.0.1 under /picture: GET nonce?user=; then, with
    // auth = MD5(nonce:user:password), POST upload?user=&auth= (the picture; answers 0, or 109 no
    // such user, 106 no nonce, 108 wrong password, 113 no picture) and GET
    // download?user=&auth=&number= (the number's picture).
    private void pictureRequest(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String user = query.getOrDefault("user", "");
        String[] account = accounts.get(user);
        byte[] answer;
        if (account == null) {
            answer = "109".getBytes(StandardCharsets.US_ASCII);
        } else if (path.endsWith("/nonce")) {
            String nonce = Long.toHexString(random.nextLong());
            pictureNonces.put(user, nonce);
            answer = nonce.getBytes(StandardCharsets.US_ASCII);
        } else if (!pictureNonces.containsKey(user)) {
            answer = "106".getBytes(StandardCharsets.US_ASCII);
        } else if (!md5(pictureNonces.remove(user) + ":" + user + ":" + account[0]).equals(query.get("auth"))) {
            answer = "108".getBytes(StandardCharsets.US_ASCII);
        } else if (path.endsWith("/upload")) {
            byte[] picture = exchange.getRequestBody().readAllBytes();
            answer = (picture.length == 0 ? "113" : "0").getBytes(StandardCharsets.US_ASCII);
            if (picture.length > 0) {
                event("picture of " + user + " (" + picture.length + " bytes)");
                pictures.put(user, picture);
                // the hash the app computed of its picture
                pictureHashes.put(user, query.getOrDefault("hash", ""));
                notifySubscribers(user);
            }
        } else {
            answer = pictures.get(query.getOrDefault("number", ""));
        }
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
        if (answer != null) {
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    // ---- top-up: TCP on 127.0.0.1 at the switch's own port number. A packet is a 2-byte type,
    // its 2-byte length (header included), then parameters of 2-byte id, 2-byte length and value
    // (integers 2 bytes, text one byte a char). On connect the switch sends 271 with a challenge;
    // the app's 527 answer, MD5(challenge + user + password), is checked once a request names the
    // user: 266 (the country list, 522) or 270 (the status of top-ups, 526). 267 (the operators
    // and services of a country, 523) carries MD5(nonce of the 522 + user + password); 268 quotes
    // an amount (524) and 269 tops it up (525). A wrong answer or no login gets 514.
    private static class TopUp {
        final String user;
        // 2 pending, 1 done, 0 failed
        volatile int status;
        final String message;

        TopUp(String user, int status, String message) {
            this.user = user;
            this.status = status;
            this.message = message;
        }
    }

    private static class TopUpSession {
        final Socket socket;
        final String challenge;
        String answer;
        String user;
        String nonce;
        // requests that came before the 527 answer, answered after it
        final List<Object[]> held = new ArrayList<>();

        TopUpSession(Socket socket, String challenge) {
            this.socket = socket;
            this.challenge = challenge;
        }
    }

    private void acceptConnections(ServerSocket service, String name) {
        Thread acceptor = new Thread(() -> {
            while (!service.isClosed()) {
                try {
                    Socket client = service.accept();
                    tcpClients.add(client);
                    Thread connection = new Thread(() -> connection(client, service == base64Service), name);
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    if (!service.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, name);
        acceptor.setDaemon(true);
        acceptor.start();
        acceptors.add(acceptor);
    }

    // A connection to the switch's port: the top-up service's, or, when the switch provisions a TCP
    // transport, the app's signalling; then a top-up client is told by its first packet (266 to
    // 271, shorter than 256 bytes), and the switch speaks first to it as before.
    private void connection(Socket client, boolean base64Port) {
        try (client) {
            BufferedInputStream in = new BufferedInputStream(client.getInputStream());
            // with signalling over UDP, the port's TCP is the top-up service's alone; otherwise the
            // app's connection may only wait for what the switch has for it, so it takes frames
            // until its first packet tells a top-up client
            if (protocols[0].equals("0") && !base64Port) {
                topUpSession(client, in);
                return;
            }
            TcpPeer peer = open(client);
            in.mark(3);
            byte[] first = in.readNBytes(3);
            in.reset();
            int type = first.length == 3 ? (first[0] & 0xff) << 8 | first[1] & 0xff : 0;
            if (type >= 266 && type <= 271 && first[2] == 0) {
                tcpPeers.remove(client.getRemoteSocketAddress());
                topUpSession(client, in);
            } else {
                signalling(peer, in);
            }
        } catch (IOException | RuntimeException e) {
            // the app closed the connection, or the switch stopped
        } finally {
            tcpClients.remove(client);
        }
    }

    // A connection of the app takes the frames that wait for its host.
    private TcpPeer open(Socket client) throws IOException {
        TcpPeer peer = new TcpPeer(client);
        synchronized (tcpPeers) {
            tcpPeers.put((InetSocketAddress) client.getRemoteSocketAddress(), peer);
            List<byte[]> waiting = frames.getOrDefault(client.getInetAddress(), new ArrayList<>());
            while (!waiting.isEmpty() && !peer.answered) {
                write(peer, waiting.remove(0));
            }
        }
        return peer;
    }

    // The app's signalling frames: [HEADER][2-byte length][Base64 of the packet]. Each is handled
    // as a datagram from the connection's address would be.
    private void signalling(TcpPeer peer, InputStream stream) throws IOException {
        Socket client = peer.socket;
        InetSocketAddress remote = (InetSocketAddress) client.getRemoteSocketAddress();
        DataInputStream in = new DataInputStream(stream);
        for (boolean first = true; ; first = false) {
            in.readFully(new byte[header.length]);
            byte[] body = new byte[in.readUnsignedShort()];
            in.readFully(body);
            try {
                byte[] packet = Base64.getDecoder().decode(new String(body, StandardCharsets.US_ASCII).trim());
                // the keep-alive's ping is the first and only packet of its connection
                if (first) {
                    peer.keepAlive = ping(packet);
                }
                receive(packet, remote);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    // The keep-alive's ping, PING2U=, with a HEADER ciphered and followed by up to 99 random bytes:
    // the switch writes nothing to that connection.
    private boolean ping(byte[] data) {
        int paddings = header.length == 0 ? 1 : 100;
        for (int padding = 0; padding < paddings && data.length - padding >= header.length; padding++) {
            byte[] packet = header.length == 0 ? data : decipher(Arrays.copyOfRange(data, header.length, data.length - padding));
            if (packet != null && new String(packet, StandardCharsets.ISO_8859_1).startsWith("PING2U=")) {
                return true;
            }
        }
        return false;
    }

    // To the app's newest open connection from the host: over one of extension 5.. only its first
    // frame (the app reads one, then opens the next), the rest waiting for the next connections.
    private void sendFrame(InetAddress host, byte[] frame) throws IOException {
        synchronized (tcpPeers) {
            TcpPeer newest = null;
            for (TcpPeer peer : tcpPeers.values()) {
                if (!peer.socket.isClosed() && !peer.answered && !peer.keepAlive && peer.socket.getInetAddress().equals(host) && (newest == null || peer.opened > newest.opened)) {
                    newest = peer;
                }
            }
            if (newest == null) {
                frames.computeIfAbsent(host, k -> new ArrayList<>()).add(frame);
            } else {
                write(newest, frame);
            }
        }
    }

    private void write(TcpPeer peer, byte[] frame) throws IOException {
        peer.answered = protocols[0].startsWith("5");
        peer.socket.getOutputStream().write(frame);
    }

    // A frame as the app's reader of the protocol in use reads it: extension "504" (MessageFramer)
    // [2-byte length][HEADER][2-byte length][packet]; other extensions 5.. (ExtensionSocketRecvThread)
    // [HEADER][2-byte length][packet], the packet in Base64 when tcpBase64Port is provisioned; the
    // rest (SocketRecvThread, FrameReader) [HEADER][2-byte length][packet].
    private byte[] frame(byte[] packet) {
        String protocol = protocols[0];
        byte[] body = protocol.startsWith("5") && !protocol.equals("504") && base64Service != null ? Base64.getEncoder().encode(packet) : packet;
        int outer = protocol.equals("504") ? 2 : 0;
        ByteBuffer frame = ByteBuffer.allocate(outer + header.length + 2 + body.length);
        if (outer > 0) {
            frame.putShort((short) (header.length + 2 + body.length));
        }
        return frame.put(header).putShort((short) body.length).put(body).array();
    }

    // ---- the payload cipher of StunInfo.keys: a random key of 5 to 254 bytes, then each byte plus
    // the next of keys, XOR the next of the random key; two positions n, m of the key hold its
    // length, bytes 0 and 1 hold n and m XOR bytes 2 and 3, and the four bytes they replaced follow
    // the packet.
    private byte[] encipher(byte[] packet) {
        int keyLength = 5 + random.nextInt(250);
        byte[] out = new byte[keyLength + packet.length + 4];
        random.nextBytes(out);
        for (int i = 0; i < packet.length; i++) {
            out[keyLength + i] = (byte) ((packet[i] + keys[i % keys.length]) ^ out[i % keyLength]);
        }
        int n = 2 + random.nextInt(keyLength - 2);
        int m = n;
        while (m == n) {
            m = 2 + random.nextInt(keyLength - 2);
        }
        int end = keyLength + packet.length;
        out[end] = out[0];
        out[end + 1] = out[1];
        out[end + 2] = out[n];
        out[end + 3] = out[m];
        out[n] = (byte) (keyLength >> 8);
        out[m] = (byte) keyLength;
        out[0] = (byte) (n ^ out[2]);
        out[1] = (byte) (m ^ out[3]);
        return out;
    }

    // null when the data is too short or its positions do not fit
    private byte[] decipher(byte[] data) {
        if (data.length < 8) {
            return null;
        }
        byte[] in = data.clone();
        int end = in.length - 4;
        int n = (in[0] ^ in[2]) & 0xff;
        int m = (in[1] ^ in[3]) & 0xff;
        if (n >= end || m >= end) {
            return null;
        }
        int keyLength = (in[n] & 0xff) << 8 | in[m] & 0xff;
        in[0] = in[end];
        in[1] = in[end + 1];
        in[n] = in[end + 2];
        in[m] = in[end + 3];
        if (keyLength <= 0 || keyLength >= end) {
            return null;
        }
        byte[] packet = new byte[end - keyLength];
        for (int i = 0; i < packet.length; i++) {
            packet[i] = (byte) ((in[keyLength + i] ^ in[i % keyLength]) - keys[i % keys.length]);
        }
        return packet;
    }

    private void topUpSession(Socket client, InputStream stream) throws IOException {
        TopUpSession session = new TopUpSession(client, Long.toHexString(random.nextLong()));
        DataInputStream in = new DataInputStream(stream);
        sendTopUp(session, new TopUpPacket(271).add(770, session.challenge));
        while (true) {
            int type = in.readUnsignedShort();
            byte[] body = new byte[in.readUnsignedShort() - 4];
            in.readFully(body);
            Map<Integer, List<String>> params = new HashMap<>();
            for (int pos = 0; pos + 4 <= body.length; ) {
                int length = (body[pos + 2] & 0xff) << 8 | body[pos + 3] & 0xff;
                params.computeIfAbsent((body[pos] & 0xff) << 8 | body[pos + 1] & 0xff, k -> new ArrayList<>())
                        .add(new String(body, pos + 4, length, StandardCharsets.ISO_8859_1));
                pos += 4 + length;
            }
            if (type == 527) {
                session.answer = first(params, 770);
                for (Object[] request : session.held) {
                    topUpRequest(session, (Integer) request[0], (Map<Integer, List<String>>) request[1]);
                }
                session.held.clear();
            } else if (session.answer == null && (type == 266 || type == 270)) {
                session.held.add(new Object[] {type, params});
            } else {
                topUpRequest(session, type, params);
            }
        }
    }

    private void topUpRequest(TopUpSession session, int type, Map<Integer, List<String>> params) throws IOException {
        if (type == 266 || type == 270) {
            String user = first(params, 769);
            String[] account = accounts.get(user);
            session.user = account != null && md5(session.challenge + user + account[0]).equals(session.answer) ? user : null;
        }
        String[] account = session.user == null ? null : accounts.get(session.user);
        if (account == null || type == 267 && !md5(session.nonce + session.user + account[0]).equals(first(params, 770))) {
            sendTopUp(session, new TopUpPacket(514));
        } else if (type == 266) {
            session.nonce = Long.toHexString(random.nextLong());
            TopUpPacket countries = new TopUpPacket(522).add(770, session.nonce);
            for (String id : topUpIds("topup.country.")) {
                countries.add(775, Integer.parseInt(id), topUpSetting("topup.country.", id)[0]);
            }
            sendTopUp(session, countries);
        } else if (type == 267) {
            String country = Integer.toString(number(first(params, 799)));
            TopUpPacket operators = new TopUpPacket(523).add(776, topUpSetting("topup.country.", country)[1]);
            for (String operator : topUpIds("topup.operator.")) {
                if (topUpSetting("topup.operator.", operator)[0].equals(country)) {
                    operators.add(772, Integer.parseInt(operator), topUpSetting("topup.operator.", operator)[1]);
                    for (String service : topUpIds("topup.service.")) {
                        if (topUpSetting("topup.service.", service)[0].equals(operator)) {
                            operators.add(787, Integer.parseInt(service), topUpSetting("topup.service.", service)[1]);
                        }
                    }
                }
            }
            sendTopUp(session, operators);
        } else if (type == 268) {
            String amount = first(params, 774);
            String operator = Integer.toString(number(first(params, 802)));
            String[] service = topUpSetting("topup.service.", Integer.toString(number(first(params, 803))));
            BigDecimal cost = topUpCost(operator, amount);
            String status = cost == null || !service[0].equals(operator) ? "Unknown amount, operator or service"
                    : new BigDecimal(account[1]).compareTo(cost) < 0 ? "Insufficient balance" : "";
            sendTopUp(session, new TopUpPacket(524).add(800, status.isEmpty() ? "0" : "1").add(795, status.isEmpty() ? "OK" : status)
                    .add(778, cost == null ? "" : cost.toPlainString()).add(774, amount).add(804, settings.getProperty("topup.currency", "").trim()));
        } else if (type == 269) {
            String number = first(params, 773);
            String amount = first(params, 774);
            String operator = Integer.toString(number(first(params, 802)));
            BigDecimal cost = topUpCost(operator, amount);
            TopUp topUp;
            synchronized (account) {
                boolean done = cost != null && number.matches("\\d+") && new BigDecimal(account[1]).compareTo(cost) >= 0;
                if (done) {
                    account[1] = new BigDecimal(account[1]).subtract(cost).toPlainString();
                }
                topUp = new TopUp(session.user, done ? 2 : 0, done ? "Top-up of " + amount + " to " + number + " submitted" : "Top-up of " + amount + " to " + number + " refused");
            }
            int id = topUpCount.incrementAndGet();
            topUps.put(id, topUp);
            event("topup " + id + " " + (topUp.status == 2 ? "pending" : "failed") + " from " + session.user + " to " + number + ": " + amount);
            if (topUp.status == 2) {
                timer.schedule(() -> topUp.status = 1, Long.parseLong(settings.getProperty("topupAfter", "0").trim()), TimeUnit.MILLISECONDS);
            }
            sendTopUp(session, topUpStatus(new TopUpPacket(525), id, topUp));
        } else if (type == 270) {
            TopUpPacket statuses = new TopUpPacket(526);
            for (String id : params.getOrDefault(784, List.of())) {
                TopUp topUp = id.matches("\\d+") ? topUps.get(Integer.parseInt(id)) : null;
                if (topUp != null && topUp.user.equals(session.user)) {
                    topUpStatus(statuses, Integer.parseInt(id), topUp);
                }
            }
            sendTopUp(session, statuses);
        }
    }

    private static TopUpPacket topUpStatus(TopUpPacket packet, int id, TopUp topUp) {
        int status = topUp.status;
        return packet.add(784, Integer.toString(id)).add(791, Integer.toString(status))
                .add(798, status == 2 ? "pending" : status == 1 ? "done" : "failed").add(795, status == 1 ? "Top-up done" : topUp.message);
    }

    // what the amount costs from the balance at the rate of the operator's country; null when the
    // amount or the operator is not known
    private BigDecimal topUpCost(String operator, String amount) {
        String[] country = topUpSetting("topup.country.", topUpSetting("topup.operator.", operator)[0]);
        if (!amount.matches("\\d+(\\.\\d+)?") || new BigDecimal(amount).signum() <= 0 || country[2].isEmpty()) {
            return null;
        }
        return new BigDecimal(amount).multiply(new BigDecimal(country[2]));
    }

    // the ids of the settings under this prefix, by number
    private List<String> topUpIds(String prefix) {
        return settings.stringPropertyNames().stream().filter(k -> k.startsWith(prefix)).map(k -> k.substring(prefix.length()))
                .sorted(java.util.Comparator.comparingInt(Integer::parseInt)).toList();
    }

    // the comma-separated values of one setting, trimmed; empty ones when there is no such setting
    private String[] topUpSetting(String prefix, String id) {
        String[] values = Arrays.copyOf(settings.getProperty(prefix + id, "").split(",", 3), 3);
        for (int i = 0; i < 3; i++) {
            values[i] = values[i] == null ? "" : values[i].trim();
        }
        return values;
    }

    private static String first(Map<Integer, List<String>> params, int id) {
        return params.getOrDefault(id, List.of("")).get(0);
    }

    // a 2-byte integer parameter
    private static int number(String value) {
        return value.length() == 2 ? value.charAt(0) << 8 | value.charAt(1) : -1;
    }

    // each packet goes out in one write: the app reads one packet a read
    private static void sendTopUp(TopUpSession session, TopUpPacket packet) throws IOException {
        session.socket.getOutputStream().write(packet.bytes());
    }

    private static class TopUpPacket {
        private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        TopUpPacket(int type) {
            out.write(type >> 8);
            out.write(type);
            out.write(0);
            out.write(0);
        }

        TopUpPacket add(int id, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            out.write(id >> 8);
            out.write(id);
            out.write(bytes.length >> 8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
            return this;
        }

        // an option: its 2-byte id, then its name
        TopUpPacket add(int id, int option, String name) {
            return add(id, "" + (char) (option >> 8 & 0xff) + (char) (option & 0xff) + name);
        }

        byte[] bytes() {
            byte[] bytes = out.toByteArray();
            bytes[2] = (byte) (bytes.length >> 8);
            bytes[3] = (byte) bytes.length;
            return bytes;
        }
    }

    // the quoted value of key inside a header value, as in nonce="x"
    private static String quoted(String value, String key) {
        int start = value.indexOf(key + "=\"");
        if (start < 0) {
            return "";
        }
        start += key.length() + 2;
        return value.substring(start, value.indexOf('"', start));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "stubs/switch/switch.properties"))) {
            settings.load(in);
        }
        SwitchServer server = new SwitchServer(settings);
        server.start();
        System.out.println("switch stand-in on 127.0.0.1 port " + server.getPort());
        System.out.println("commands: call <from> <account>, hangup <call id>");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("call") && words.length == 3) {
                String id = server.call(words[1], words[2]);
                System.out.println(id == null ? words[2] + " is not registered" : "call " + id);
            } else if (words[0].equals("hangup") && words.length == 2) {
                server.hangUp(words[1]);
            }
        }
        server.thread.join();
    }
}
