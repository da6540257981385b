/*
 * Stands in for the operator's switch: plain UDP (protocol "0") on 127.0.0.1, every datagram the
 * Base64 text of one packet, as SIPProvider speaks it. Every answer is computed from the settings
 * (switch.properties) and from what the app sends.
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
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
    // request method -> its handler; MESSAGE, INVITE ... are added here beside the others
    private final Map<String, Handler> handlers = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private DatagramSocket socket;
    private Thread thread;
    private int cseq;

    private record Binding(InetSocketAddress address, long until) {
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

        Request(String text, InetSocketAddress source) {
            this.source = source;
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
    }

    public void start() throws IOException {
        int port = Integer.parseInt(settings.getProperty("port", "0").trim());
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        thread = new Thread(this::serve, "SwitchServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    // returns once the serving thread has left receive(): only then is the port free again
    public void stop() {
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
                byte[] data = Base64.getDecoder().decode(new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).trim());
                String text = new String(data, StandardCharsets.UTF_8);
                InetSocketAddress source = (InetSocketAddress) packet.getSocketAddress();
                if (text.startsWith("STUN=")) {
                    provision(text, source);
                } else if (REQUEST.matcher(text).matches()) {
                    Request request = new Request(text, source);
                    Handler handler = handlers.get(request.method);
                    if (handler != null) {
                        handler.handle(request);
                    }
                }
                // the rest (the keep-alive "\r\n\r\n", responses of the app, SMS) needs no answer yet
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void send(String packet, InetSocketAddress address) throws IOException {
        byte[] data = Base64.getEncoder().encode(packet.getBytes(StandardCharsets.UTF_8));
        socket.send(new DatagramPacket(data, data.length, address));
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
        answer.append("protocolAddresses=0\r\n");
        for (String key : new TreeSet<>(settings.stringPropertyNames())) {
            if (key.startsWith("flag.")) {
                answer.append(key.substring(5)).append("=").append(settings.getProperty(key).trim()).append("\r\n");
            }
        }
        send(answer.toString(), source);
    }

    // ---- requests

    // "SIP/2.0 <code> <reason>" with the request's Via, From, To (tagged), Call-ID and CSeq
    private void respondTo(Request request, String to, int code, String reason, String... headers) throws IOException {
        StringBuilder response = new StringBuilder("SIP/2.0 ").append(code).append(" ").append(reason).append("\r\n");
        response.append("Via: ").append(request.header("Via")).append("\r\nFrom: ").append(request.header("From")).append("\r\n");
        response.append("To: ").append(to).append(to.contains(";tag=") ? "" : ";tag=555" + random.nextInt(Integer.MAX_VALUE)).append("\r\n");
        response.append("Call-ID: ").append(request.header("Call-ID")).append("\r\nCSeq: ").append(request.header("CSeq")).append("\r\n");
        for (String header : headers) {
            response.append(header).append("\r\n");
        }
        send(response.append("Content-Length: 0\r\n\r\n").toString(), request.source);
    }

    private void respond(Request request, int code, String reason, String... headers) throws IOException {
        respondTo(request, request.header("To"), code, reason, headers);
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
        respondTo(request, account[2].isEmpty() ? to : "\"" + account[2] + "\" " + to, 200, "OK", "Expires: " + expires, "X-Balance: " + account[1]);
        if (!Arrays.equals(before, presenceOf(request.from))) {
            notifySubscribers(request.from);
        }
    }

    // registered, and from the address it registered from
    private boolean registered(String user, InetSocketAddress source) {
        Binding binding = bindings.get(user);
        return binding != null && binding.until() > System.currentTimeMillis() && (source == null || binding.address().equals(source));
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
        respond(request, 200, "OK");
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
        send("NOTIFY sip:" + subscriber + "@" + realm + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + host + ":" + getPort() + ";branch=z9hG4bK" + random.nextInt(Integer.MAX_VALUE) + "\r\n"
                + "From: <sip:" + user + "@" + realm + ">;tag=" + random.nextInt(Integer.MAX_VALUE) + "\r\n"
                + "To: <sip:" + subscriber + "@" + realm + ">\r\n"
                + "Call-ID: " + random.nextInt(Integer.MAX_VALUE) + "@" + host + "\r\n"
                + "CSeq: " + ++cseq + " NOTIFY\r\n"
                + "Event: presence\r\nX-Status: " + state[0] + "\r\n"
                + "Content-Length: " + state[1].getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + state[1],
                bindings.get(subscriber).address());
    }

    private void rate(Request request) throws IOException {
        String number = request.to.replaceAll("\\D", "");
        String best = null;
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("rate.") && number.startsWith(key.substring(5)) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        if (best == null) {
            respond(request, 404, "Not Found");
        } else {
            respond(request, 200, "OK", "X-Rate: " + settings.getProperty(best).trim());
        }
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
            // a repeated sign-up gets the same PIN; an account already in use is refused
            if (pins.containsKey(number)) {
                respond(request, 200, "OK", echo, "X-Pin: " + pins.get(number));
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
                // the console stands in for the voice call that reads the PIN
                System.out.println("voice call to " + number + ": PIN " + pins.get(number));
                respond(request, 200, "OK", echo);
            } else {
                respond(request, 404, "Not Found", echo);
            }
        } else {
            respond(request, 400, "Bad Request", echo);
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
        server.thread.join();
    }
}
