/*
 * Holds one shared socket connection to a top-up server, reads its length-prefixed packets on a
 * background thread and turns each reply into public data fields that other code can read after a
 * broadcast. A caller sets server and credentials with configure, gets the shared object with
 * getInstance, calls connect, and sends requests such as the country-list request over getSocket.
 * ResponseListenerThread loops readResponse then processResponse, which picks a branch by packet
 * type, walks the fields after the 4-byte header, stores a new result object and broadcasts an
 * action naming what changed. A 271 challenge is answered at once with an MD5 reply, and an
 * unknown type or any read or parse error stops the thread and closes the socket.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.misc.util.MiscUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class TopUpEngine {
    /**
     * Shared by every caller; several methods go through instance rather than this, which is the
     * same object once getInstance has run.
     */
    private static TopUpEngine instance = null;
    /**
     * Set only by configure; both feed the MD5 login reply, and loginUser also goes into the
     * country-list request.
     */
    public static String loginUser = "", loginSecret = "";
    private static String host = "";
    private static int port= 0;
    private String logTag = "Connector";
    private Socket socket = null;
    private Context context = null;
    /**
     * Each reply replaces one of these fields with a freshly built object before its broadcast, so
     * a reader holding an earlier reference keeps the older data.
     */
    public CountryData countryData = null;
    public OperatorData operatorData = null;
    public AmountData amountData = null;
    public TopUpStatus topUpStatus = null;
    /**
     * Filled from the 770 field of a 271 packet and used at once by sendLoginChallengeResponse.
     */
    public String challengePassword = null;
    public ArrayList<TopUpStatus>statusList = null;
    /**
     * Cleared by the default branch and by the listener on errors to end its loop; connect sets it
     * again for the next thread.
     */
    private boolean listening = true;
    /**
     * Built once, with the context of the first getInstance call; later calls keep the same
     * dialog.
     */
    public static ProgressDialog progressDialog;
    ResponseListenerThread listenerThread = null;

    private TopUpEngine() { }

    /**
     * Creates the object on the first call only, but every call replaces the stored context, so
     * later broadcasts go through the application context of the most recent caller.
     */
    public static TopUpEngine getInstance(Context c) {
        if (instance == null) {
            instance = new TopUpEngine();
            progressDialog = new ProgressDialog(c);
        }
        instance.context = c;
        return instance;
    }

    /**
     * Must run before connect and before login: connect reads host and port, and the login reply
     * hashes user and secret.
     */
    public static void configure(String userName, String secret, String serverHost, int serverPort) {
        loginUser = userName;
        loginSecret = secret;
        host = serverHost;
        port = serverPort;
    }

    /**
     * With no socket the close throws on null; the catch logs the failure and nothing else
     * changes.
     */
    public void closeConnection() {
        Log.v("Connect Status", MiscUtils.newBuilder("Clossing Connection ").append(host).append(" on ").append(port).append("...").toString());
        try {
            instance.socket.close();
            instance.socket = null;
            Log.v("Connect Status", "Connection Closed");
        } catch (Exception e) {
            Log.v("Connect Status", "Connection not Closed");
            e.printStackTrace();
        }
    }

    /**
     * The Socket constructor blocks until connected or refused, and Android rejects network calls
     * on the main thread, so this has to run off it. On failure the old socket value stays and no
     * listener starts.
     */
    public void connect() {
        Log.v("Connect Status", MiscUtils.newBuilder("Connecting to ").append(host).append(" on ").append(port).append("...").toString());
        try {
            socket = new Socket(host, port);
            // Reset before the thread starts, since an earlier unknown packet or error may have
            // left it false and the new loop would exit at once.
            listening = true;
            listenerThread = new ResponseListenerThread();
            listenerThread.start();
            Log.v("Connect Status", "Connected");
        } catch (IOException e) {
            Log.v("Connect Status", "Not Connected");
            e.printStackTrace();
        }
    }

    public Socket getSocket() {
        return instance.socket;
    }

    /**
     * True only when the shared socket exists and is open, connected and not shut down in either
     * direction; false before getInstance has run.
     */
    public boolean isConnected() {
        if (instance != null){
            if (instance.socket != null && !instance.socket.isClosed() && instance.socket.isConnected() &&
                    !instance.socket.isInputShutdown() && !instance.socket.isOutputShutdown()){
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks until a packet arrives or the stream ends, then returns the whole 8192-byte buffer;
     * processResponse stops at the length in the header, so the zero tail is ignored.
     */
    public byte[] readResponse() throws IOException {
        byte[] inBuffer = new byte[8192];
        InputStream in = instance.socket.getInputStream();
        // Reads one whole packet: its 4-byte header, then the rest of the length that header
        // gives. If the stream ends first, the rest of the buffer stays zero.
        int count = 0, length = 4;
        while (count < length) {
            int read = in.read(inBuffer, count, length - count);
            if (read < 0)
                break;
            count += read;
            // Each read asks for at most length minus count bytes, so count lands exactly on 4
            // before the header length is applied.
            if (count == 4)
                length = PacketBuilder.readLength(inBuffer);
        }
        Log.d("Read Completed", "Returnig : " + new String(inBuffer));
        return  inBuffer;
    }
    /**
     * Runs on the listener thread for each packet. A field is a 2-byte type, a 2-byte length l2
     * and l2 value bytes; at index 4 a field with l2 of 6 has its value at 8 to 13 and the next
     * field starts at 14. Types a branch does not test are skipped, and a zero-length field still
     * advances 4 bytes, so the walk always ends.
     */
    public void processResponse(byte[] data) {int index, length;

        int typeInt = PacketBuilder.readUnsignedShort(data, 0);
        // One Intent serves whichever branch runs; only its action is set before broadcasting.
        Intent i = new Intent();

        Log.i(logTag, MiscUtils.newBuilder("Message Type: ").append(Integer.toHexString(typeInt)).toString());

        switch (typeInt){
            case 271:

                Log.v("In method", "processLoginChallengeRequest");
                //TLV_HEADER
                String password = "";
                length = PacketBuilder.readLength(data);
                // type and l2 are declared here, but the whole switch body is one scope, so the
                // later cases reuse them; each case assigns them before use.
                int type, l2;

                for (index = 4; index < length; index += l2) {
                    type = PacketBuilder.readUnsignedShort(data, index);
                    index += 2;
                    l2 = PacketBuilder.readUnsignedShort(data, index);
                    index += 2;

                    // If the field repeats, the last 770 value wins; if it is absent, the
                    // challenge stays empty.
                    if(type == 770) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        password = new String(byteValue);

                        Log.v("Password", "Password : "+password);
                    }
                }
                challengePassword = password;
                Log.d("Login Challenge Password", password);
                // The reply goes out on this listener thread straight away, and this packet has no
                // broadcast.
                sendLoginChallengeResponse();
                break;

            // Every 775 field adds one country option in packet order, and a 770 field sets the
            // list's password.
            case 522:
                Log.v("TopUpEngine", "processTopupCountryListResponse");

                CountryData cData = new CountryData();

                //TLV_HEADER
                length = PacketBuilder.readLength(data);
                int subType = 0;

                for (index = 4; index < length; index += l2) {
                    type = PacketBuilder.readUnsignedShort(data, index);
                    index += 2;
                    l2 = PacketBuilder.readUnsignedShort(data, index);
                    index += 2;

                    if(type == 770) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        cData.password = new String(byteValue);
                        Log.i("TopUpEngine", MiscUtils.newBuilder("Password : ").append(cData.password).toString());
                    }
                    else if (type == 775){
                        // value: 2-byte country id followed by the country name
                        subType = PacketBuilder.readUnsignedShort(data, index);
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index + 2, l2 - 2);
                        int id = subType;
                        String name = new String(byteValue);
                        Log.i("TopUpEngine", "Country id : "+id+" <-> Country Name : "+name);
                        cData.countries.add(new TopUpOption(id, name));
                    }
                }
                // Stored before the broadcast so that receivers find the new list when they react.
                countryData = cData;
                i.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
                instance.context.getApplicationContext().sendBroadcast(i);
                break;

            // Operators and services come as one flat run of fields: each 772 operator field is
            // followed by the 787 service fields that belong to it.
            case 523:
                Log.v("In method", "processTopupOperatorListResponse");

                OperatorData oData = new OperatorData();
                // This first list is never stored, so 787 fields that come before any 772 are
                // dropped.
                ArrayList<TopUpOption> serviceList = new ArrayList<>();
                //TLV_HEADER
                length = PacketBuilder.readLength(data);

                for (index = 4; index < length; index += l2) {
                    type = PacketBuilder.readUnsignedShort(data, index);
                    index += 2;
                    l2 = PacketBuilder.readUnsignedShort(data, index);
                    index += 2;

                    if(type == 776) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        oData.currency = new String(byteValue);
                        MiscUtils.logAppend(MiscUtils.newBuilder("Currency : "), oData.currency, "MTU");
                    }else if(type == 772){
                        // A new list per operator, added at the same index as the operator, keeps
                        // operatorServices.get(k) paired with operators.get(k); later 787 fields
                        // fill it until the next 772.
                        serviceList = new ArrayList<>();
                        int id = PacketBuilder.readUnsignedShort(data, index);
                        String name = new String(ByteArrayCopier.copyRange(data, index + 2, l2-2));
                        Log.v("MTU", "Operator Name : " + name);
                        oData.operators.add(new TopUpOption(id, name));
                        oData.operatorServices.add(serviceList);
                    }else if(type == 787){
                        int id = PacketBuilder.readUnsignedShort(data, index);
                        String name = new String(ByteArrayCopier.copyRange(data, index + 2, l2-2));
                        Log.v("MTU", "TopUp Name : "+name);
                        serviceList.add(new TopUpOption(id, name));
                    }
                }
                operatorData = oData;
                i.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
                instance.context.getApplicationContext().sendBroadcast(i);
                break;
            case 524:
                Log.v("In method", "processTopupAmountResponse");

                // Each tested type sets one string field, and a repeated type overwrites the
                // earlier value.
                AmountData aData = new AmountData();

                //TLV_HEADER
                length = PacketBuilder.readLength(data);

                for (index = 4; index < length; index += l2) {
                    type = PacketBuilder.readUnsignedShort(data, index);
                    index += 2;
                    l2 = PacketBuilder.readUnsignedShort(data, index);
                    index += 2;

                    if(type == 800) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        aData.balanceStatus = new String(byteValue);
                        MiscUtils.logAppend(MiscUtils.newBuilder("Balance Status : "), aData.balanceStatus, "Balance Status");
                    }
                    else if(type == 795) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        aData.statusMessage = new String(byteValue);
                        MiscUtils.logAppend(MiscUtils.newBuilder("Status Message : "), aData.statusMessage, "Status Message");
                    }
                    else if(type == 778) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        aData.orgCost = new String(byteValue);
                        MiscUtils.logAppend(MiscUtils.newBuilder("Org cost : "), aData.orgCost, "Org cost");
                    }
                    else if(type == 774) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        aData.topUpAmount = new String(byteValue);
                        MiscUtils.logAppend(MiscUtils.newBuilder("Top up Amount : "), aData.topUpAmount, "Top up Amount");
                    }
                    else if(type == 804) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        aData.systemCurrency = new String(byteValue);
                        MiscUtils.logAppend(MiscUtils.newBuilder("System Currency : "), aData.systemCurrency, "System Currency");
                    }
                }
                amountData = aData;
                i.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
                instance.context.getApplicationContext().sendBroadcast(i);
                break;

            case 525:
                Log.v("In method", "processDialerTopupResponse");

                // One top-up result: the fields fill a single TopUpStatus, with a repeated type
                // overwriting the earlier value.
                TopUpStatus tStatus = new TopUpStatus();
                //TLV_HEADER
                length = PacketBuilder.readLength(data);

                for (index = 4; index < length; index += l2) {
                    type = PacketBuilder.readUnsignedShort(data, index);
                    index += 2;
                    l2 = PacketBuilder.readUnsignedShort(data, index);
                    index += 2;

                    if(type == 784) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        tStatus.topUpId = new String(byteValue);
                        MiscUtils.logAppend(MiscUtils.newBuilder("Top up ID : "), tStatus.topUpId, "Top up Id");
                    }
                    else if(type == 791) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        tStatus.statusId = new String(byteValue);
                        MiscUtils.logAppend(MiscUtils.newBuilder("Status id : "), tStatus.statusId, "Status id");
                    }
                    else if(type == 798) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        tStatus.statusType = new String(byteValue);
                        MiscUtils.logAppend(MiscUtils.newBuilder("Status Type : "), tStatus.statusType, "Status Type");
                    }
                    else if(type == 795) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        tStatus.statusMessage = new String(byteValue);
                        MiscUtils.logAppend(MiscUtils.newBuilder("Status Message : "), tStatus.statusMessage, "Status Message");
                    }
                }
                this.topUpStatus = tStatus;
                // closed before the screens hear of it: the log they return to connects anew
                closeConnection();
                i.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP");
                instance.context.getApplicationContext().sendBroadcast(i);
                break;

            // A 784 field starts a new entry, 791 and 798 fill it, and its 795 field adds it to
            // the list; an entry with no 795 never appears, and a second 795 adds the same entry
            // again.
            case 526:
                Log.v("In method", "processCheckTopupStatusResponse");

                // These locals shadow the topUpStatus and statusList fields, which is why the
                // store below writes this.statusList; the topUpStatus field is left unchanged in
                // this case.
                TopUpStatus topUpStatus = new TopUpStatus();
                ArrayList<TopUpStatus> statusList = new ArrayList<>();
                //TLV_HEADER
                length = PacketBuilder.readLength(data);

                for (index = 4; index < length; index += l2) {
                    type = PacketBuilder.readUnsignedShort(data, index);
                    index += 2;
                    l2 = PacketBuilder.readUnsignedShort(data, index);
                    index += 2;

                    // Fields before the first 784 go into the entry made above.
                    if(type == 784) {
                        topUpStatus = new TopUpStatus();
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        topUpStatus.topUpId = new String(byteValue);
                        MiscUtils.logAppend(MiscUtils.newBuilder("Top up ID : "), topUpStatus.topUpId, "Top up Id");
                    }
                    else if(type == 791) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        topUpStatus.statusId = new String(byteValue);
                        MiscUtils.logAppend(MiscUtils.newBuilder("Status id : "), topUpStatus.statusId, "Status id");
                    }
                    else if(type == 798) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        topUpStatus.statusType = new String(byteValue);
                        MiscUtils.logAppend(MiscUtils.newBuilder("Status Type : "), topUpStatus.statusType, "Status Type");
                    }
                    else if(type == 795) {
                        byte[] byteValue = ByteArrayCopier.copyRange(data, index, l2);
                        topUpStatus.statusMessage = new String(byteValue);
                        Log.v("Status Message", MiscUtils.newBuilder("Status Message : ").append(topUpStatus.statusMessage).toString());
                        statusList.add(topUpStatus);
                    }
                }
                this.statusList = statusList;
                i.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
                instance.context.getApplicationContext().sendBroadcast(i);
                break;

            // A failed login ends the progress dialog and tells listeners; the socket stays open
            // and the loop keeps reading.
            case 514:
                progressDialog.dismiss();
                Log.i(logTag, "Login Failed");
                i.setAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
                instance.context.getApplicationContext().sendBroadcast(i);
                Log.i(logTag, "Login Failed broadcast Message Sent");
                break;

            // Any other type, including the zero type left in the buffer when the stream ends
            // before a byte arrives, stops the loop and closes the socket.
            default:
                Log.d("Unknown Response", Integer.toHexString(typeInt));
                instance.listening = false;
                closeConnection();
                progressDialog.dismiss();
                break;
        }
    }

    /**
     * Hashes challenge, user and secret joined in that order with MD5, writes the digest as
     * lowercase hex, and sends it as field 770 of a 527 packet over the current socket.
     */
    private void sendLoginChallengeResponse() {
        Socket s = socket;
        String passMD5Hash;
        try {
            String toEncode = challengePassword + loginUser + loginSecret;
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            // getBytes uses the platform default charset, so non-ASCII text is hashed as that
            // charset encodes it.
            md.update(toEncode.getBytes());
            byte[] digest = md.digest();
            // Two hex digits per byte, high nibble first: byte 0x3A becomes 3a, so a 16-byte
            // digest gives 32 characters.
            StringBuilder hex = new StringBuilder(digest.length << 1);
            for (byte value : digest) {
                hex.append(Character.forDigit((value & 0xf0) >> 4, 16));
                hex.append(Character.forDigit(value & 0xf, 16));
            }
            passMD5Hash = hex.toString();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            passMD5Hash = null;
        }

        Log.v("In method", "sendLoginChallengeResponse ");
        PacketBuilder hdr = new PacketBuilder(527);
        hdr.writeHeader();
        hdr.addStringParam(770, passMD5Hash);
        try {

            OutputStream out = s.getOutputStream();
            out.write(PacketBuilder.copyPacket(hdr.getBuffer()));
        } catch (Exception e) {
            // A failed write is only logged; the server gets no reply and nothing is broadcast.
            e.printStackTrace();
            Log.e("Socket closed", "while writing socket closed!!");
        }
    }

    /**
     * Asks for the country list (266, login user as 769); the answer is 522.
     */
    public void sendTopupCountryListRequest(Socket s) {
        Log.v("In method", "sendTopupCountryListRequest ");
        PacketBuilder hdr = new PacketBuilder(266);
        hdr.writeHeader();
        hdr.addStringParam(769, loginUser);
        try {
            OutputStream out = s.getOutputStream();
            out.write(PacketBuilder.copyPacket(hdr.getBuffer()));
        } catch (Exception e) {
            // As with the login reply, a failed write is only logged and the caller is not told.
            e.printStackTrace();
            Log.e("Socket closed", "while writing socket closed!!");
        }
    }

    /**
     * Reads and dispatches packets one at a time on its own thread, so processResponse and its
     * broadcasts run off the main thread.
     */
    private class ResponseListenerThread extends Thread
    {

        public ResponseListenerThread(){

        }

        @Override
        public void run() {
            // Checked before each read, so clearing listening or closing the socket ends the loop
            // after the current packet.
            while (listening && isConnected()) {
                try {
                    Log.d("waiting for data", "waiting");
                    processResponse(instance.readResponse());
                } catch (Exception e) {
                    // Any exception, from the read or from parsing inside processResponse, ends
                    // the loop and closes the connection.
                    e.printStackTrace();
                    listening = false;
                    closeConnection();
                    break;
                }

            }
        }
    }
}
