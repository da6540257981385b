package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.media.MediaDataPlayer;
import com.elvalio.itelmobiledialer.media.RtpHandler;
import com.elvalio.itelmobiledialer.media.receiver.ReceiverThread;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageQueue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.provider.TcpSocketProvider;
import com.elvalio.itelmobiledialer.signalling.receiver.ExtensionSocketRecvThread;
import com.elvalio.itelmobiledialer.signalling.receiver.SocketChangeListener;
import com.elvalio.itelmobiledialer.signalling.receiver.SocketRecvThread;
import com.elvalio.itelmobiledialer.signalling.receiver.TcpKeepAliveThread;
import com.elvalio.itelmobiledialer.signalling.receiver.TransportState;
import com.elvalio.itelmobiledialer.signalling.receiver.UdpReceiveThread;
import com.elvalio.itelmobiledialer.util.ActivationFlag;
import com.elvalio.itelmobiledialer.util.Base64Codec;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DeviceUtils;
import com.elvalio.itelmobiledialer.util.Md5Hasher;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.mobiledialer.inaani_pro.R;

import app.database.DialerDatabase;
import app.database.CallLogRow;
import app.misc.util.MiscUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * The account's signalling with the operator's switch: provisioning, registration, presence,
 * messages, SMS, rates, account requests and calls, over the transport that provisioning names.
 *
 * Wire format of protocol "0" (plain UDP). Every datagram, both ways, is the Base64 text of one
 * packet (at most 2000 Base64 bytes); after provisioning, when StunInfo has a HEADER, the packet
 * is HEADER + PacketCipher.
 * - Provisioning, to switch_ip:switch_port of the "MobileDialer" prefs (or the saved signalling
 *   domain when switch_ip is unset), resent every 3 s up to 5 times:
 *   "STUN=<op code>\r\nU=<username>\r\nANDROID\r\nV=<version>\r\n". Answer: see StunProvisioner.
 *   Everything else goes to SWITCH_IP:SWITCH_PORT of the answer.
 * - Requests: "<METHOD> sip:<to>@<realm> SIP/2.0", then Via (branch=z9hG4bK21584...), From:
 *   <sip:<user>@<realm>>;tag=111..., To: <sip:<to>@<realm>>[;tag=], Call-ID, CSeq: <n> <METHOD>,
 *   the method's own headers, and Content-Length: <n> as the last header, CRLFCRLF, body (UTF-8).
 *   realm is the op code until a 401 names another. Responses: "SIP/2.0 <code> <reason>" with the
 *   request's Via, From, To, Call-ID and CSeq; the CSeq method says what they answer.
 * - REGISTER (Expires, User-Agent: ANDROID V=<version>, X-PushToken when there is one). 401 with
 *   WWW-Authenticate: Digest realm="..", nonce=".." is answered with Authorization: Digest
 *   username, realm, nonce, uri="sip:<realm>", response = MD5(MD5(user:realm:password):nonce:
 *   MD5(REGISTER:uri)). 200 carries X-Balance: <amount> and To: "<display name>" <sip:..>; any
 *   other final code refuses the account. smsAuth is MD5(user:realm:password).
 * - PUBLISH (Event: presence, X-Status: available|busy|away|closed, body = note); 200 may carry
 *   X-PicHash of the own picture. SUBSCRIBE (Event: presence, Expires 3600 add / 0 remove, CSeq =
 *   the chunk's number, body = SubscriptionSyncThread's chunk); 200 acknowledges that chunk.
 *   NOTIFY from the switch: From the account, X-Status, X-PicHash, body = note; not answered.
 * - RATE sip:<number>@..: 200 with X-Rate: <rate>; any other code means no rate.
 * - ACCOUNT sip:<number>@.. with X-Request: 100 sign-up / 101 PIN check / 102 voice call and
 *   X-Pin: <pin> for 101; the answer repeats X-Request. 200 to 100 may carry X-Pin (the PIN then
 *   needs no SMS); 200 to 101 accepts the PIN as the password.
 * - MESSAGE for instant messages and group commands (MessageQueue): Timestamp, X-GroupID,
 *   X-GroupAction: <MessageStatus name> on group commands, Subject: <group name>, X-Members:
 *   <a;b;c>, X-iTelMultiPartIM: <n>/<N>; answered by 100/200/404 and ACK with the same Call-ID. The
 *   switch relays group commands to the other members (a leave to the leaver too, who applies it
 *   when told); 200 to IM_GROUP_QUERY carries Subject, X-Members and X-GroupCreator.
 * - Calls: INVITE / ACCEPT (answering an incoming INVITE) / DISCONNECT, each with the call's
 *   Call-ID, resent by InCallRetransmissionThread until answered; INVITE and ACCEPT carry
 *   "v=0\r\nc=IN IP4 <ip>\r\nm=audio <port> RTP/AVP 18\r\n" and the answers the far end's c= and m=
 *   lines (its codec sets codecType). 180/183 start the ringback. INFO carries a DTMF digit
 *   (Signal=<digit>). Keep-alive: the bare "\r\n\r\n".
 * - SMS: SmsSender's binary PDU, to smsServerIP:smsServerPort (an int IP, DeviceUtils
 *   .intToIpAddress); replies, to the signalling socket, start with 04 01 (sent) or 04 02 (failed).
 * Other protocols: names starting with "1" run persistent TCP with SocketRecvThread, "5.." TCP
 * with ExtensionSocketRecvThread (a new connection per message); both frame [HEADER][2-byte
 * length][Base64 body] as TcpKeepAliveThread does, go to tcpBase64Port (DialerService.state 103)
 * or SWITCH_PORT, and have TcpKeepAliveThread reopen the connection when it closes.
 */
public class SIPProvider implements SocketChangeListener {
    public static volatile boolean registered;
    public static volatile boolean isImRegistered;
    public static volatile boolean serviceRunning;
    public static volatile CallState callState = CallState.READY;
    public static volatile int codecType = 18;
    public static volatile long receivedPayloadBytes;
    public static boolean noSendDelay;
    public static boolean rateDurationEnabled;
    public static boolean sigDomainDnsTypeMx;
    public static boolean usePacketDecryptor;
    public static boolean subscriberIconEnabled;
    public static boolean callRoutingAvailable;
    public static boolean allowIMEISend;
    public static String creditBalance = "";
    public static InetSocketAddress signalingServerAddress;
    public static InetSocketAddress smsServerAddress;
    public static ArrayList<InetSocketAddress> socialBypassAddresses = new ArrayList<>();
    public static ArrayList<InetSocketAddress> mediaServerAddresses = new ArrayList<>();
    public static ArrayList<InetSocketAddress> alternateAddresses = new ArrayList<>();
    public static ArrayList<InetSocketAddress> alternateServerAddresses = new ArrayList<>();

    // presence words as PUBLISH carries them, at the index of the presence state the screens show
    private static final List<String> PRESENCE = Arrays.asList("", "available", "busy", "away", "closed");

    public DialerService dialerService;
    public Context context;
    public StunProvisioner stunProvisioner;
    public DialerDatabase databaseHelper;
    public DatagramSocket signalingSocket;
    public int callType;
    public boolean gsmCallActive;
    public volatile int registerRetryCount;
    public ByteArray username = new ByteArray(200);
    public ByteArray password = new ByteArray(200);
    public ByteArray operatorCode = new ByteArray(200);
    public ByteArray realm = new ByteArray(200);
    public ByteArray smsAuth = new ByteArray(200);
    public ByteArray displayName = new ByteArray(200);
    public ByteArray imei = new ByteArray(100);
    public volatile boolean ringbackPlaying;
    public volatile boolean playbackPaused;
    public int multiplexMode;
    public int tunnelId = -1;
    public int payloadInfoType = -1;
    public RtpHandler rtpHandler;
    public AudioController audioController = new AudioController();
    public CallController callController = new CallController();

    private SmsSender smsSender;
    private MessageQueue messageQueue;
    private UdpReceiveThread udpReceiveThread;
    private SipRegistrationThread registrationThread;
    private SubscriptionSyncThread subscriptionSyncThread;
    private InCallRetransmissionThread retransmissionThread;
    private TcpSocketProvider tcpSocketProvider;
    private TcpKeepAliveThread keepAliveThread;
    private SocketRecvThread socketRecvThread;
    private ExtensionSocketRecvThread extensionRecvThread;
    private Socket tcpSocket;
    private String transport = "";
    private int sessionId;
    private volatile boolean started;
    private volatile boolean provisioned;
    private boolean subscriptionsSent;
    private int cseq;
    private String registerCallId;
    private String nonce = "";
    private String callId = "";
    private String remoteNumber = "";
    private CallLogRow callRecord;
    private long connectedAt;
    private DatagramSocket mediaSocket;
    private ReceiverThread mediaReceiver;

    public SIPProvider(DialerService dialerService) {
        this.dialerService = dialerService;
        this.context = dialerService;
        this.databaseHelper = DialerDatabase.getInstance(dialerService);
        this.stunProvisioner = new StunProvisioner(this);
        this.smsSender = new SmsSender(this);
        this.registerCallId = newCallId();
    }

    public static StunInfo getStunInfo() {
        return StunProvisioner.getOrCreateStunInfo();
    }

    public static String getVersion() {
        return DialerService.appVersion;
    }

    /**
     * The signalling frame header (StunInfo.HEADER); empty when there is none.
     */
    public static byte[] getFrameHeaderBytes() {
        return getStunInfo().HEADER == null ? new byte[0] : getStunInfo().HEADER.getBytes();
    }

    /**
     * The media frame header (StunInfo.RTP_HEADER); empty when there is none.
     */
    public static byte[] getRtpHeaderPrefix() {
        return getStunInfo().RTP_HEADER == null ? new byte[0] : getStunInfo().RTP_HEADER.getBytes();
    }

    /**
     * Whether the signalling runs over plain UDP, so there is no TCP connection to keep.
     */
    public static boolean isUdpSignalling() {
        return getStunInfo().getCurrentSignalingExtension().equals("0");
    }

    /**
     * Starts the threads once, reads the account and asks the switch for provisioning; a later call
     * (restart_sip_provider) reads the account again and provisions again.
     */
    public void start() {
        synchronized (this) {
            serviceRunning = true;
            DialerService.running = true;
            loadAccount();
            if (!started) {
                started = true;
                try {
                    signalingSocket = new DatagramSocket();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                udpReceiveThread = new UdpReceiveThread(this, "UdpReceiveThread", signalingSocket);
                udpReceiveThread.start();
                registrationThread = new SipRegistrationThread(this, "start");
                registrationThread.start();
                retransmissionThread = new InCallRetransmissionThread(this);
                messageQueue = new MessageQueue(context, this);
                messageQueue.start();
            }
        }
        dialerService.sendResetText();
        provisioned = false;
        stunProvisioner.lastAnswer.reset();
        for (int i = 0; i < 5 && !provisioned && started; i++) {
            try {
                ByteArray request = new ByteArray(1000);
                request.append("STUN=").append(operatorCode).append("\r\nU=").append(username).append("\r\nANDROID\r\nV=").append(getVersion()).append("\r\n");
                request.length = Base64Codec.encodeInPlace(request.arr, request.offset, request.length);
                String ip = dialerService.getSwitchIp();
                if (ip.equals("0.0.0.0") && dialerService.getSignallingDomain().length() != 0) {
                    ip = dialerService.getSignallingDomain();
                }
                signalingSocket.send(new DatagramPacket(request.arr, request.offset, request.length, new InetSocketAddress(ip, dialerService.getSwitchPort())));
                Thread.sleep(3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // without an answer the stored provisioning is used, when there is one
        if (!provisioned && started && !getStunInfo().invalidSwitchIpAndPort()) {
            onProvisioned();
        }
    }

    /**
     * StunInfo has been filled: the statics that follow from it are set, the transport opened and
     * the service told; then the account registers. A provider stopped meanwhile starts no thread.
     */
    synchronized void onProvisioned() {
        provisioned = true;
        StunInfo info = getStunInfo();
        signalingServerAddress = new InetSocketAddress(info.SWITCH_IP.toString(), info.SWITCH_PORT);
        smsServerAddress = new InetSocketAddress(DeviceUtils.intToIpAddress(info.smsServerIP), info.smsServerPort);
        rateDurationEnabled = info.RATE;
        callRoutingAvailable = info.VOIP && info.CALLTHROUGH;
        subscriberIconEnabled = info.IM;
        allowIMEISend = info.allowIMEISend;
        imei.reset();
        if (info.allowIMEISend) {
            imei.append(DeviceUtils.getUniqueId(context));
        }
        if (!info.defaultAccessNumber.isEmpty()) {
            dialerService.saveAccess(info.defaultAccessNumber.toString());
        }
        if (info.duSignallingDomain.size() > 0) {
            dialerService.saveSignallingDomain(info.duSignallingDomain.get(0));
        }
        if (!info.duStunErrorMessage.isEmpty()) {
            dialerService.sendInfoUpdate(info.duStunErrorMessage.toString());
        }
        openTransport();
        if (started && info.IM && (subscriptionSyncThread == null || !subscriptionSyncThread.isAlive())) {
            // presence is unknown until the switch notifies it
            databaseHelper.initializeSubscribers();
            subscriptionSyncThread = new SubscriptionSyncThread(this);
            subscriptionSyncThread.start();
        }
        ActivationFlag.activate();
        dialerService.setOperatorName(info.operatorName.toString());
        dialerService.onStunProcessed();
        dialerService.sendOperatorWebsiteUpdate();
        register();
    }

    /**
     * Opens the transport of the current signalling protocol when it has changed.
     */
    private void openTransport() {
        StunInfo info = getStunInfo();
        String extension = info.getCurrentSignalingExtension();
        if (extension.equals(transport)) {
            return;
        }
        closeTcpTransport();
        transport = extension;
        DialerService.state = 0;
        if (extension.equals("0")) {
            return;
        }
        if (info.tcpBase64Port != 0) {
            DialerService.state = 103;
            signalingServerAddress = new InetSocketAddress(info.SWITCH_IP.toString(), info.tcpBase64Port);
        }
        tcpSocketProvider = new TcpSocketProvider();
        if (extension.startsWith("5")) {
            extensionRecvThread = new ExtensionSocketRecvThread(this, "ExtensionSocketRecvThread", null, this, true);
            extensionRecvThread.start();
        } else {
            socketRecvThread = new SocketRecvThread(this, "SocketRecvThread", null, this, true);
            socketRecvThread.start();
        }
        TransportState.setState(TransportState.TERMINAL);
        keepAliveThread = new TcpKeepAliveThread(this, "TcpKeepAliveThread", tcpSocketProvider);
        keepAliveThread.start();
    }

    private void closeTcpTransport() {
        if (keepAliveThread != null) {
            keepAliveThread.terminate();
            keepAliveThread = null;
        }
        if (socketRecvThread != null) {
            socketRecvThread.shutdown();
            socketRecvThread = null;
        }
        if (extensionRecvThread != null) {
            extensionRecvThread.shutdown();
            extensionRecvThread = null;
        }
        tcpSocket = null;
        tcpSocketProvider = null;
        TransportState.setState(TransportState.IDLE);
    }

    /**
     * The shared TCP connection; a newly opened one is handed to the receiver thread.
     */
    private synchronized Socket signallingTcpSocket() throws IOException {
        Socket socket = tcpSocketProvider.createSocket(false);
        if (socket != tcpSocket) {
            tcpSocket = socket;
            if (socketRecvThread != null) {
                socketRecvThread.setSocket(socket, ++sessionId);
            } else if (extensionRecvThread != null) {
                extensionRecvThread.setSocket(socket, ++sessionId);
            }
        }
        return socket;
    }

    /**
     * A receiver closed its connection (ExtensionSocketRecvThread does after each message): the
     * next one is opened, or the keep-alive thread is left to do it.
     */
    public void onSocketChanged(Socket socket, String reason) {
        if (tcpSocketProvider == null) {
            return;
        }
        try {
            signallingTcpSocket();
        } catch (IOException e) {
            connectionLost();
        }
    }

    private void connectionLost() {
        try {
            if (tcpSocket != null) {
                tcpSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        TransportState.setState(TransportState.TERMINAL);
        if (keepAliveThread != null) {
            synchronized (keepAliveThread) {
                keepAliveThread.notify();
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRegistrationPaused() {
        return registrationThread != null && registrationThread.isStarted() && registrationThread.isWaiting();
    }

    public void resumeRegistration() {
        registrationThread.wakeUp();
    }

    /**
     * Reads the account again and registers at once, then as SipRegistrationThread refreshes.
     */
    public void register() {
        loadAccount();
        registerRetryCount = 1;
        if (registrationThread != null) {
            registrationThread.wakeUp();
        }
    }

    private void loadAccount() {
        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username.reset();
        username.append(prefs.getString("username", ""));
        password.reset();
        password.append(prefs.getString("password", ""));
        operatorCode.reset();
        operatorCode.append(prefs.getString("op_code", ""));
        if (nonce.length() == 0) {
            realm.copy(operatorCode);
        }
        smsAuth.reset();
        smsAuth.append(md5(username + ":" + realm + ":" + password));
    }

    /**
     * The switch has no credentials to check yet: the dial pad shows the account unregistered
     * until Options or sign-up provide them.
     */
    public void handleMissingCredentials() {
        registered = false;
        dialerService.sendRegistrationImage(false);
        dialerService.sendDisplayStatusUpdate(dialerService.getStatusText(2));
    }

    /**
     * A new network: the UDP socket is opened again and the account registers again.
     */
    public void onConnectivityChanged() {
        if (!started) {
            return;
        }
        if (!DeviceUtils.isNetworkAvailable(context)) {
            registered = false;
            isImRegistered = false;
            dialerService.sendRegistrationImage(false);
            return;
        }
        try {
            DatagramSocket socket = new DatagramSocket();
            signalingSocket = socket;
            udpReceiveThread.replaceSocket(socket, ++sessionId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (tcpSocketProvider != null && tcpSocket != null) {
            try {
                tcpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (provisioned) {
            register();
        }
    }

    /**
     * 0: dial now (or answer the ringing call); 1: wait for registration first; 2: a call is in
     * progress.
     */
    public int getRegistrationStatus() {
        if (callState == CallState.INCOMING) {
            return 0;
        }
        if (callState != CallState.READY && callState != CallState.INITIATING) {
            return 2;
        }
        return registered || getStunInfo().CALLTHROUGH ? 0 : 1;
    }

    /**
     * Unregisters and stops the threads (CleanupThread).
     */
    public void stop() {
        // after an onProvisioned under way, so that the thread it starts is halted below
        synchronized (this) {
            if (!started) {
                return;
            }
            started = false;
        }
        if (registered) {
            sendRegister(0);
        }
        registered = false;
        isImRegistered = false;
        disconnect();
        serviceRunning = false;
        registrationThread.shutdown();
        udpReceiveThread.shutdown();
        retransmissionThread.shutdown();
        messageQueue.stopProcessor();
        closeTcpTransport();
        transport = "";
        if (subscriptionSyncThread != null) {
            subscriptionSyncThread.halt();
            subscriptionSyncThread = null;
        }
    }

    // ---- sending

    /**
     * Sends one signalling packet over the transport in use; data is encoded in place.
     */
    public void sendMessage(DatagramSocket socket, ByteArray data, InetSocketAddress address) {
        StunInfo info = getStunInfo();
        try {
            if (info.getHeaderLength() > 0) {
                encodePayload(data);
                data.prepend(info.HEADER);
            }
            data.length = Base64Codec.encodeInPlace(data.arr, data.offset, data.length);
            // SMS goes to its own server, always by UDP
            if (isUdpSignalling() || tcpSocketProvider == null || !address.equals(signalingServerAddress)) {
                socket.send(new DatagramPacket(data.arr, data.offset, data.length, address));
                return;
            }
            ByteArray prefix = new ByteArray(info.getHeaderLength() + 2);
            if (info.getHeaderLength() > 0) {
                prefix.append(info.HEADER);
            }
            prefix.appendByte(data.length >> 8).appendByte(data.length);
            data.prepend(prefix);
            signallingTcpSocket().getOutputStream().write(data.arr, data.offset, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            if (!isUdpSignalling()) {
                connectionLost();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void send(ByteArray data) {
        sendMessage(signalingSocket, data, signalingServerAddress);
    }

    /**
     * A request from this account: see the comment at the top of the class.
     */
    private ByteArray request(String method, String to, String id, int seq, String headers, String body) {
        ByteArray message = new ByteArray(4000);
        message.append(method).append(" sip:").append(to).append("@").append(realm).append(" SIP/2.0\r\n");
        message.append("Via: SIP/2.0/UDP ").append(DeviceUtils.localIp).append(";branch=z9hG4bK21584");
        appendRandomNumber(message);
        message.append("\r\nFrom: <sip:").append(username).append("@").append(realm).append(">;tag=111");
        appendRandomNumber(message);
        message.append("\r\nTo: <sip:").append(to).append("@").append(realm).append(">\r\n");
        message.append("Call-ID: ").append(id).append("\r\nCSeq: ").append(Integer.toString(seq)).append(" ").append(method).append("\r\n");
        message.append(headers);
        appendBody(message, body);
        return message;
    }

    private static void appendBody(ByteArray message, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ByteArray content = new ByteArray(bytes.length);
        content.copy(bytes);
        message.append("Content-Length: ").append(Integer.toString(content.length)).append("\r\n\r\n").append(content);
    }

    /**
     * Answers a request of the switch with its own Via, From, To, Call-ID and CSeq.
     */
    private void respond(ByteArray requestMessage, int code, String reason) {
        ByteArray message = new ByteArray(4000);
        message.append("SIP/2.0 ").append(Integer.toString(code)).append(" ").append(reason).append("\r\n");
        for (String name : new String[] {"Via: ", "From: ", "To: ", "Call-ID: ", "CSeq: "}) {
            if (requestMessage.getStrUptoSlashR(name, message, 500)) {
                message.append("\r\n");
            }
        }
        appendBody(message, "");
        send(message);
    }

    private String newCallId() {
        ByteArray id = new ByteArray(100);
        appendRandomNumber(id);
        id.append("@").append(DeviceUtils.localIp);
        return id.toString();
    }

    public void appendRandomNumber(ByteArray buffer) {
        buffer.append(Integer.toString(DeviceUtils.randomPositiveInt()));
    }

    public String getToTag() {
        ByteArray tag = new ByteArray(50);
        tag.append("555");
        appendRandomNumber(tag);
        return tag.toString();
    }

    public static String md5(String text) {
        ByteArray hash = new ByteArray(32);
        Md5Hasher.hashInto(hash, new ByteArray(text));
        return hash.toString();
    }

    /**
     * A REGISTER; more than five left unanswered drop the registration and move to the next
     * signalling protocol, when provisioning gave one.
     */
    public void sendRegister(int expiry) {
        if (registerRetryCount > 5) {
            registerRetryCount = 0;
            setRegistered(false);
            if (getStunInfo().protocolAddresses.size() > 1) {
                getStunInfo().shiftToNextSignalingProtocol();
                openTransport();
            }
        }
        registerRetryCount++;
        StringBuilder headers = new StringBuilder("Expires: ").append(expiry).append("\r\nUser-Agent: ANDROID V=").append(getVersion()).append("\r\n");
        if (nonce.length() != 0) {
            String uri = "sip:" + realm;
            String response = md5(md5(username + ":" + realm + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
            headers.append("Authorization: Digest username=\"").append(username).append("\", realm=\"").append(realm)
                    .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", response=\"").append(response).append("\"\r\n");
        }
        if (dialerService.getGcmRegistrationId().length() != 0) {
            headers.append("X-PushToken: ").append(dialerService.getGcmRegistrationId()).append("\r\n");
        }
        send(request("REGISTER", username.toString(), registerCallId, ++cseq, headers.toString(), ""));
    }

    private void setRegistered(boolean nowRegistered) {
        if (registered != nowRegistered) {
            registered = nowRegistered;
            dialerService.sendRegistrationImage(nowRegistered);
            dialerService.sendDisplayStatusUpdate(dialerService.getStatusText(nowRegistered ? 3 : 2));
        }
    }

    public void sendKeepAlive() {
        ByteArray message = new ByteArray(100);
        message.append("\r\n\r\n");
        send(message);
    }

    public void publishPresence(String status, String note) {
        send(request("PUBLISH", username.toString(), newCallId(), ++cseq, "Event: presence\r\nX-Status: " + status + "\r\n", note));
    }

    public void sendSubscribe(String payload, int kind, int sequence) {
        send(request("SUBSCRIBE", username.toString(), registerCallId, sequence, "Event: presence\r\nExpires: " + (kind == 0 ? 3600 : 0) + "\r\n", payload));
    }

    /**
     * kind 0 subscribes to the number, 1 unsubscribes it.
     */
    public void updateContactSubscription(String number, int kind) {
        if (subscriptionSyncThread != null) {
            subscriptionsSent = false;
            subscriptionSyncThread.enqueue(kind, number);
        }
    }

    /**
     * Every chunk is acknowledged: the stored subscribers take the contacts' current names.
     */
    public void onSubscriptionsSent() {
        if (!subscriptionsSent) {
            subscriptionsSent = true;
            databaseHelper.refreshSubscriberContacts();
        }
    }

    public void queryRateDuration(String number) {
        send(request("RATE", number, newCallId(), ++cseq, "", ""));
    }

    /**
     * 100 sign-up, 101 PIN verification (value = the PIN), 102 the password by voice call.
     */
    public void sendAccountRequest(int type, String value) {
        loadAccount();
        String headers = "X-Request: " + type + "\r\n" + (value != null ? "X-Pin: " + value + "\r\n" : "");
        send(request("ACCOUNT", username.toString(), newCallId(), ++cseq, headers, ""));
    }

    public void sendSms(String to, String text) {
        smsSender.sendSms(to, text);
    }

    // ---- messages and groups (MessageQueue)

    public void sendMessage(String to, String text, boolean group) {
        messageQueue.sendMultiPart(to, text, System.currentTimeMillis(), group);
    }

    /**
     * Sends what the queue holds for a message: the MESSAGE itself, 200 OK to one received, or the
     * ACK to a final response.
     */
    public void sendMessage(Message message) {
        String method;
        switch (message.msgType) {
        case IM_SEND:
        case IM_GROUP_SEND:
        case IM_GROUP_UPDATE_SEND:
            method = "MESSAGE";
            break;
        case IM_ACK_SEND:
            method = "ACK";
            break;
        case IM_RECV:
        case IM_GROUP_RECV:
        case IM_GROUP_UPDATE_RECV:
            method = null;
            break;
        default:
            return;
        }
        ByteArray packet = new ByteArray(4000);
        if (method != null) {
            packet.append(method).append(" sip:").append(message.getUser()).append("@").append(realm).append(" SIP/2.0\r\n");
        } else {
            packet.append("SIP/2.0 200 OK\r\n");
        }
        packet.append("Via: SIP/2.0/UDP ").append(DeviceUtils.localIp).append(";branch=").append(message.getBranch()).append("\r\n");
        packet.append("From: <sip:").append(message.getFromUser()).append("@").append(realm).append(">;tag=").append(message.getFromTag()).append("\r\n");
        packet.append("To: <sip:").append(message.getUser()).append("@").append(realm).append(">");
        if (method == null || method.equals("ACK")) {
            packet.append(";tag=").append(message.getToTag());
        }
        packet.append("\r\nCall-ID: ").append(message.getCallID()).append("\r\n");
        packet.append("CSeq: ").append(Integer.toString(message.getSequenceNumber())).append(method == null ? " MESSAGE" : " " + method).append("\r\n");
        String body = "";
        if (method != null && method.equals("MESSAGE")) {
            packet.append("Timestamp: ").append(Long.toString(message.getTimeStamp())).append("\r\n");
            if (message.getGroupId().length() != 0) {
                packet.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
            }
            if (message.msgType != Message.MessageType.IM_SEND) {
                packet.append("X-GroupAction: ").append(message.getMsgStatus().name()).append("\r\n");
                packet.append("Subject: ").append(message.getGroupName()).append("\r\n");
                packet.append("X-Members: ").append(message.getGroupMembers()).append("\r\n");
            }
            if (message.multiPart) {
                packet.append("X-iTelMultiPartIM: ").append(message.multiPartNumber).append("\r\n");
            }
            if (message.msgContent != null) {
                body = message.msgContent;
            }
        }
        appendBody(packet, body);
        send(packet);
    }

    /**
     * Records the state a sent message has reached (100 at the switch, 200 delivered, 404 not) as
     * its delivery status.
     */
    public void updateDeliveryStatus(String id, short code, boolean group) {
        if (group) {
            databaseHelper.updateGroupDeliveryStatus(id, code);
        } else {
            databaseHelper.updateMessageDeliveryStatus(id, code);
        }
    }

    public void onMessageReceived(String id, Message message) {
        dialerService.saveIncomingMessage(id, message);
    }

    public void onMessageQueued(Message message, String text) {
        dialerService.saveOutgoingMessage(message, text);
    }

    public void createGroup(String members, String groupName) {
        String groupId = MessageQueue.makeUniqueId(username.toString());
        messageQueue.queueControlMessage(groupId, groupName, groupId, members, Message.MessageStatus.IM_GROUP_CREATE, Message.MessageType.IM_GROUP_SEND);
    }

    public void changeGroupName(String groupId, String groupName) {
        messageQueue.queueControlMessage(groupId, groupName, groupId, groupMembers(groupId), Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE, Message.MessageType.IM_GROUP_UPDATE_SEND);
    }

    public void addGroupMember(String groupId, String members) {
        messageQueue.queueControlMessage(groupId, databaseHelper.getGroupName(groupId), groupId, members, Message.MessageStatus.IM_GROUP_UPDATE_ADD, Message.MessageType.IM_GROUP_UPDATE_SEND);
    }

    /**
     * members is a ';' list; the own number alone leaves the group.
     */
    public void removeGroupMember(String groupId, String members) {
        if (members.equals(username.toString())) {
            messageQueue.queueControlMessage(groupId, databaseHelper.getGroupName(groupId), groupId, members, Message.MessageStatus.IM_GROUP_LEAVE, Message.MessageType.IM_GROUP_SEND);
        } else {
            messageQueue.queueControlMessage(groupId, databaseHelper.getGroupName(groupId), groupId, members, Message.MessageStatus.IM_GROUP_UPDATE_REMOVE, Message.MessageType.IM_GROUP_UPDATE_SEND);
        }
    }

    /**
     * Asks the switch for the group's name, members and creator (handleGroupQuery).
     */
    public void queryGroup(String groupId) {
        messageQueue.queueControlMessage(groupId, "", groupId, "", Message.MessageStatus.IM_GROUP_QUERY, Message.MessageType.IM_GROUP_SEND);
    }

    private String groupMembers(String groupId) {
        String[] numbers = databaseHelper.getGroupNumbers(groupId);
        return numbers == null ? "" : DeviceUtils.join(";", numbers);
    }

    public void handleGroupCreate(String from, String id, String groupId, String groupName, String members, int type) {
        dialerService.onGroupCreated(from, id, groupId, groupName, members, type);
    }

    public void handleGroupSubjectChange(Message message) {
        databaseHelper.updateGroupName(message.getGroupId(), message.getGroupName());
        databaseHelper.insertSystemMessage(message.getCallID(), message.getGroupId(), dialerService.getStatusText(isOwn(message) ? 13 : 14));
        dialerService.notifyGroupNameUpdated(message.getGroupId());
    }

    public void handleGroupMemberAdd(Message message) {
        List<String> numbers = new ArrayList<>(Arrays.asList(groupMembers(message.getGroupId()).split(";")));
        List<String> added = new ArrayList<>(Arrays.asList(message.getGroupMembers().split(";")));
        added.removeAll(numbers);
        numbers.addAll(added);
        numbers.remove("");
        databaseHelper.updateGroupNumber(message.getGroupId(), DeviceUtils.join(";", numbers.toArray(new String[0])));
        databaseHelper.insertSystemMessage(message.getCallID(), message.getGroupId(), dialerService.getStatusText(isOwn(message) ? 15 : 12));
        if (added.contains(username.toString())) {
            databaseHelper.updateGroupMember(message.getGroupId(), 1);
            dialerService.notifyGroupJoined(message.getGroupId());
        }
        dialerService.notifyGroupMembersUpdated(message.getGroupId());
    }

    public void handleGroupMemberRemove(Message message) {
        List<String> numbers = new ArrayList<>(Arrays.asList(groupMembers(message.getGroupId()).split(";")));
        List<String> removed = Arrays.asList(message.getGroupMembers().split(";"));
        numbers.removeAll(removed);
        databaseHelper.updateGroupNumber(message.getGroupId(), DeviceUtils.join(";", numbers.toArray(new String[0])));
        if (removed.contains(username.toString())) {
            databaseHelper.updateGroupMember(message.getGroupId(), 0);
            databaseHelper.insertSystemMessage(message.getCallID(), message.getGroupId(), dialerService.getStatusText(16));
            dialerService.notifyGroupLeft(message.getGroupId());
        } else {
            databaseHelper.insertSystemMessage(message.getCallID(), message.getGroupId(), dialerService.getStatusText(isOwn(message) ? 19 : 20));
            dialerService.notifyGroupMembersUpdated(message.getGroupId());
        }
    }

    public void handleGroupLeave(Message message) {
        if (isOwn(message)) {
            databaseHelper.updateGroupMember(message.getGroupId(), 0);
            databaseHelper.insertSystemMessage(message.getCallID(), message.getGroupId(), dialerService.getStatusText(17));
            dialerService.notifyGroupLeft(message.getGroupId());
        } else {
            List<String> numbers = new ArrayList<>(Arrays.asList(groupMembers(message.getGroupId()).split(";")));
            numbers.remove(message.getFromUser());
            databaseHelper.updateGroupNumber(message.getGroupId(), DeviceUtils.join(";", numbers.toArray(new String[0])));
            databaseHelper.insertSystemMessage(message.getCallID(), message.getGroupId(), dialerService.getStatusText(18));
            dialerService.notifyGroupMembersUpdated(message.getGroupId());
        }
    }

    /**
     * valid is 1 when this account created the group.
     */
    public void handleGroupQuery(String id, String groupId, String groupName, String members, int valid) {
        dialerService.onGroupInfoUpdated(username.toString(), groupId, groupName, members, valid, 1);
    }

    private boolean isOwn(Message message) {
        return username.toString().equals(message.getFromUser());
    }

    // ---- receiving

    /**
     * Drops the HEADER in front of a received packet and decodes the rest.
     */
    public void stripHeader(ByteArray data) {
        data.forward(getStunInfo().getHeaderLength());
        decodePayload(data);
    }

    /**
     * PacketCipher with StunInfo.keys; the content is moved to offset 0 first.
     */
    public void encodePayload(ByteArray data) {
        data.copy(data);
        int end = PacketCipher.encode(data.arr, 0, data.length, getStunInfo().keys.getBytes());
        if (end > 0) {
            data.length = end;
        }
    }

    public void decodePayload(ByteArray data) {
        data.copy(data);
        int end = PacketCipher.decode(data.arr, 0, data.length, getStunInfo().keys.getBytes());
        if (end > 0) {
            data.length = end;
        }
    }

    private static String header(ByteArray message, String name) {
        ByteArray value = new ByteArray(message.length);
        message.getStrValueUptoSlashR(name, value, message.length);
        return value.toString().trim();
    }

    // the quoted value of key inside a header value, as in realm="x"
    private static String quoted(String value, String key) {
        int start = value.indexOf(key + "=\"");
        if (start < 0) {
            return "";
        }
        start += key.length() + 2;
        return value.substring(start, value.indexOf('"', start));
    }

    // the user part of a From: <sip:user@...> header
    private static String sipUser(ByteArray message, String name) {
        String value = header(message, name);
        int at = value.indexOf('@');
        return at < 0 ? value : value.substring(0, at);
    }

    private static String body(ByteArray message) {
        int start = message.iTelStrstr("\r\n\r\n");
        return start < 0 ? "" : new String(message.arr, message.offset + start + 4, message.length - start - 4, StandardCharsets.UTF_8);
    }

    /**
     * One packet of the switch: an SMS reply, a response or a request.
     */
    public void processIncomingMessage(ByteArray message) {
        if (message.length >= 2 && message.charAt(0) == 4 && (message.charAt(1) == 1 || message.charAt(1) == 2)) {
            smsSender.handleResponse(message);
            return;
        }
        if (message.iTelStrstr("\r\n\r\n") <= 0) {
            // keep-alive
            return;
        }
        String[] cseqValue = header(message, "CSeq: ").split(" ");
        int seq = 0;
        try {
            seq = Integer.parseInt(cseqValue[0]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String text = message.toString();
        if (text.startsWith("SIP/2.0 ")) {
            onResponse(message, Integer.parseInt(text.substring(8, 11)), cseqValue.length > 1 ? cseqValue[1] : "", seq);
        } else {
            onRequest(message, text.substring(0, text.indexOf(' ')), seq);
        }
    }

    private void onResponse(ByteArray message, int code, String method, int seq) {
        if (method.equals("REGISTER")) {
            String challenge = header(message, "WWW-Authenticate: ");
            if (code == 401 && !quoted(challenge, "nonce").equals(nonce)) {
                // SipRegistrationThread sends the answer with its next REGISTER
                nonce = quoted(challenge, "nonce");
                realm.reset();
                realm.append(quoted(challenge, "realm"));
                loadAccount();
                registerRetryCount = 1;
            } else if (code == 200) {
                registerRetryCount = 0;
                if (header(message, "Expires: ").equals("0")) {
                    return;
                }
                ByteArray to = new ByteArray(message.length);
                message.getStrValueUptoSlashR("To: ", to, message.length);
                int uri = to.iTelStrstr(" <");
                if (uri > 0) {
                    displayName.reset();
                    displayName.append(to, uri);
                }
                if (!registered) {
                    try {
                        dialerService.saveSignallingSolution(Integer.parseInt(getStunInfo().getCurrentSignalingExtension()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                setRegistered(true);
                creditBalance = header(message, "X-Balance: ");
                dialerService.sendBalanceUpdate(dialerService.getStatusText(21) + creditBalance);
            } else if (code >= 300) {
                registerRetryCount = 0;
                setRegistered(false);
                dialerService.sendDisplayStatusUpdate(dialerService.getStatusText(7));
            }
        } else if (method.equals("PUBLISH")) {
            if (code == 200) {
                isImRegistered = true;
                String hash = header(message, "X-PicHash: ");
                if (hash.length() != 0) {
                    dialerService.downloadMyProfilePic(hash);
                }
            }
        } else if (method.equals("SUBSCRIBE")) {
            if (code == 200 && subscriptionSyncThread != null) {
                subscriptionSyncThread.removeEntry(seq);
            }
        } else if (method.equals("RATE")) {
            dialerService.sendRateDuration(code == 200 ? header(message, "X-Rate: ") : context.getString(R.string.undefined));
        } else if (method.equals("ACCOUNT")) {
            String request = header(message, "X-Request: ");
            if (code != 200) {
                return;
            }
            if (request.equals("100")) {
                String pin = header(message, "X-Pin: ");
                if (pin.length() != 0) {
                    context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("TEMP_PIN", pin).commit();
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(MiscUtils.buildIntent("com.elvalio.itelmobiledialer.signupintent", "requesttype", pin.length() != 0 ? "pin_received" : "sms_ack"));
            } else if (request.equals("101")) {
                dialerService.saveSignupSuccess();
            }
        } else if (method.equals("MESSAGE")) {
            if (code == 100) {
                messageQueue.handleIncoming(message, seq, Message.MessageType.IM_100_TRYING, null);
            } else if (code >= 200) {
                messageQueue.handleIncoming(message, seq, code == 200 ? Message.MessageType.IM_200_OK_RECV : Message.MessageType.IM_ERROR_RECV, null);
            }
        } else if (method.equals("INVITE") || method.equals("ACCEPT")) {
            if (!header(message, "Call-ID: ").equals(callId) || callState == CallState.READY) {
                return;
            }
            retransmissionThread.resetIfState(method.equals("INVITE") ? InCallRetransmissionThread.State.INVITE : InCallRetransmissionThread.State.ACCEPT);
            if (code == 180 || code == 183) {
                callState = callState.getCallState(code);
                dialerService.broadcastDisplayStatus(dialerService.getStatusText(8));
                if (!ringbackPlaying) {
                    ringbackPlaying = true;
                    MediaDataPlayer.getInstance(this).startRingback();
                    startMedia();
                }
            } else if (code == 200) {
                if (method.equals("INVITE")) {
                    readSdp(message);
                }
                callState = CallState._200_OK;
                connectedAt = System.currentTimeMillis();
                ringbackPlaying = false;
                dialerService.broadcastDisplayStatus(dialerService.getStatusText(4));
                startMedia();
            } else if (code >= 300) {
                endCall();
            }
        } else if (method.equals("DISCONNECT")) {
            retransmissionThread.resetIfState(InCallRetransmissionThread.State.DISCONNECT);
        }
    }

    private void onRequest(ByteArray message, String method, int seq) {
        if (method.equals("MESSAGE")) {
            String action = header(message, "X-GroupAction: ");
            Message.MessageStatus status = action.length() == 0 ? null : Message.MessageStatus.valueOf(action);
            Message.MessageType type = Message.MessageType.IM_RECV;
            if (status == Message.MessageStatus.IM_GROUP_CREATE || status == Message.MessageStatus.IM_GROUP_LEAVE) {
                type = Message.MessageType.IM_GROUP_RECV;
            } else if (status != null) {
                type = Message.MessageType.IM_GROUP_UPDATE_RECV;
            }
            messageQueue.handleIncoming(message, seq, type, status);
        } else if (method.equals("ACK")) {
            messageQueue.handleIncoming(message, seq, Message.MessageType.IM_ACK_RECV, null);
        } else if (method.equals("NOTIFY")) {
            String user = sipUser(message, "From: <sip:");
            int presence = PRESENCE.indexOf(header(message, "X-Status: "));
            dialerService.subscribeToUser(user);
            dialerService.updateMessageStatus(user, presence > 0 ? presence : 4, body(message));
            String hash = header(message, "X-PicHash: ");
            if (hash.length() != 0) {
                dialerService.downloadContactPic(user, hash);
            }
        } else if (method.equals("INVITE")) {
            String id = header(message, "Call-ID: ");
            if (callState == CallState.INCOMING && id.equals(callId)) {
                respond(message, 180, "Ringing");
            } else if (callState != CallState.READY && callState != CallState.INITIATING) {
                respond(message, 486, "Busy Here");
            } else {
                callId = id;
                remoteNumber = sipUser(message, "From: <sip:");
                openMediaSocket();
                readSdp(message);
                callState = CallState.INCOMING;
                startCallRecord(2);
                respond(message, 180, "Ringing");
                dialerService.startRinging();
                context.startActivity(new Intent(context, IncomingCallDialogue.class).putExtra("phonenumber", remoteNumber).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (method.equals("DISCONNECT")) {
            if (header(message, "Call-ID: ").equals(callId) && callState != CallState.READY) {
                retransmissionThread.resetIfState(InCallRetransmissionThread.State.INVITE);
                retransmissionThread.resetIfState(InCallRetransmissionThread.State.ACCEPT);
                dialerService.parseCallReason(message.toString());
                dialerService.stopDialogue();
                if (callState == CallState.INCOMING) {
                    NotificationHelper.getInstance(context).showMissedCall(remoteNumber);
                }
                endCall();
            }
            respond(message, 200, "OK");
        }
    }

    // ---- calls

    /**
     * Calls the number, or answers the ringing call when one rings (the accepting path passes an
     * empty number).
     */
    public void dial(ByteArray number) {
        if (callState == CallState.INCOMING) {
            callRecord.kind = 1;
            dialerService.stopRinging(true);
            retransmissionThread.scheduleSend(request("ACCEPT", remoteNumber, callId, ++cseq, "", sdp()), InCallRetransmissionThread.State.ACCEPT);
            return;
        }
        if (number.isEmpty()) {
            return;
        }
        callId = newCallId();
        remoteNumber = number.toString();
        receivedPayloadBytes = 0;
        openMediaSocket();
        callState = CallState.INVITE;
        startCallRecord(0);
        retransmissionThread.scheduleSend(request("INVITE", remoteNumber, callId, ++cseq, "", sdp()), InCallRetransmissionThread.State.INVITE);
    }

    /**
     * Ends the call or rejects the ringing one (RejectCallThread).
     */
    public void disconnect() {
        if (callState == CallState.READY || callState == CallState.INITIATING) {
            return;
        }
        ByteArray message = request("DISCONNECT", remoteNumber, callId, ++cseq, "", "");
        endCall();
        retransmissionThread.scheduleSend(message, InCallRetransmissionThread.State.DISCONNECT);
    }

    /**
     * INVITE or ACCEPT went unanswered: the call ends.
     */
    public void onRetransmissionFailed() {
        endCall();
    }

    /**
     * The call log row of the call now starting, of the kinds the call log shows: 0 outgoing, 1
     * incoming (answered), 2 missed.
     */
    private void startCallRecord(int kind) {
        callRecord = new CallLogRow();
        callRecord.kind = (short) kind;
        callRecord.number = remoteNumber;
        callRecord.timestamp = System.currentTimeMillis();
        connectedAt = 0;
    }

    private void endCall() {
        if (callState == CallState.INCOMING) {
            dialerService.stopRinging(false);
        }
        if (callRecord != null) {
            // the time it was connected, in milliseconds
            callRecord.duration = connectedAt == 0 ? 0 : System.currentTimeMillis() - connectedAt;
            databaseHelper.insertCallLog(callRecord);
            callRecord = null;
        }
        callState = CallState.READY;
        ringbackPlaying = false;
        if (mediaReceiver != null) {
            mediaReceiver.stopReceiving();
            mediaReceiver = null;
            MediaDataPlayer.getInstance(this).pausePlayback();
        }
        if (mediaSocket != null) {
            mediaSocket.close();
            mediaSocket = null;
        }
        dialerService.notifyCallFinished();
    }

    private void openMediaSocket() {
        try {
            if (mediaSocket != null) {
                mediaSocket.close();
            }
            mediaSocket = new DatagramSocket();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String sdp() {
        return "v=0\r\nc=IN IP4 " + DeviceUtils.getLocalIpAddress() + "\r\nm=audio " + (mediaSocket == null ? 0 : mediaSocket.getLocalPort()) + " RTP/AVP 18\r\n";
    }

    // the far end's media address and codec
    private void readSdp(ByteArray message) {
        String[] media = header(message, "m=audio ").split(" ");
        try {
            InetSocketAddress address = new InetSocketAddress(header(message, "c=IN IP4 "), Integer.parseInt(media[0]));
            mediaServerAddresses.clear();
            mediaServerAddresses.add(address);
            codecType = Integer.parseInt(media[media.length - 1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // RTP from the switch arrives on the call's socket and plays through MediaDataPlayer
    private void startMedia() {
        if (mediaSocket == null) {
            return;
        }
        if (mediaReceiver == null) {
            if (rtpHandler == null) {
                rtpHandler = new RtpHandler(this);
            }
            mediaReceiver = new ReceiverThread(this, MediaDataPlayer.getInstance(this), rtpHandler, null);
            // given before it runs, so that it never waits for a socket
            mediaReceiver.setSocket(mediaSocket);
            mediaReceiver.start();
        } else {
            mediaReceiver.setSocket(mediaSocket);
        }
    }

    public class AudioController {
        public void startBluetooth() {
            MediaDataPlayer.getInstance(SIPProvider.this).enableBluetoothSco();
        }

        public void stopBluetooth() {
            MediaDataPlayer.getInstance(SIPProvider.this).disableBluetoothSco();
        }

        public void startSpeaker() {
            MediaDataPlayer.getInstance(SIPProvider.this).enableSpeaker();
        }

        public void stopSpeaker() {
            MediaDataPlayer.getInstance(SIPProvider.this).disableSpeaker();
        }
    }

    public class CallController {
        public void mute() {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(true);
        }

        public void unmute() {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(false);
        }

        public void sendDtmf(char digit) {
            send(request("INFO", remoteNumber, callId, ++cseq, "Content-Type: application/dtmf-relay\r\n", "Signal=" + digit + "\r\n"));
        }
    }
}
