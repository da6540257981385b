/*
 * Holds the dialer's configuration as one serializable object: feature flags, server addresses and
 * ports, packet framing bytes, random-length ranges and an ordered list of signaling protocols.
 * Other code fills the public fields directly, and the constructor and reset() bring the object
 * back to defaults. Small helpers report header lengths, flag empty or zero switch addresses, and
 * walk the protocol list, whose first entry is taken as the current one. toString dumps many of
 * the fields for logging, one per line.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class StunInfo implements Serializable {

    /**
     * The fixed UID lets older streams still be read after fields change. Deserialization runs
     * neither this class's constructor nor its field initializers, so fields absent from the
     * stream come back null, 0 or false.
     */
    private static final long serialVersionUID = 1L;

    /**
     * reset() sets VOIP back to true and the other flags to false, except RATE and SUPPORT, which
     * it leaves as they are.
     */
    public boolean VOIP = true;
    public boolean SMS = false;
    public boolean TOPUP = false;
    public boolean IM = false;
    public boolean CALLTHROUGH = false;
    public boolean AUTO_PROVISION = false;
    public boolean CALLBACK = false;
    public boolean LOCATION = false;
    public boolean ADVERTISEMENT = false;
    public boolean VAS = false;
    public boolean FAX = false;
    public boolean VIDEO = false;
    public boolean FILE_TRANSFER = false;
    public boolean IVR = false;
    public boolean RATE = false;
    public boolean SUPPORT = false;

    /**
     * reset() clears each of these lists in place except sdnsMotherDomain and sdnsSignalingDomain,
     * which keep their entries.
     */
    public ArrayList<String> operatorWebsite = new ArrayList<String>();
    public ArrayList<String> accessNumbers = new ArrayList<String>();
    public ArrayList<String> country = new ArrayList<>();
    public ArrayList<String> languageId = new ArrayList<>();
    public ArrayList<String> language = new ArrayList<>();
    public ArrayList<String> advertisementTexts = new ArrayList<>();
    public ArrayList<String> signupNumbers = new ArrayList<>();
    public ArrayList<InetSocketAddress> distributedAddress = new ArrayList<>();
    public ArrayList<InetSocketAddress> signallingReplySendingAddress = new ArrayList<>();
    public ArrayList<String> duSignallingDomain = new ArrayList<>();
    public ArrayList<String> duMediaDomain = new ArrayList<>();
    public ArrayList<String> sdnsMotherDomain = new ArrayList<>();
    public ArrayList<String> sdnsSignalingDomain = new ArrayList<>();


    /**
     * ByteArray fields without an initializer get a fresh buffer on each reset(), so a reference
     * taken before a reset keeps pointing at the old buffer.
     */
    public ByteArray operatorName;
    public ByteArray defaultLanguage;
    public ByteArray defaultAccessNumber;

    public ByteArray moneyTransferIP;
    public int moneyTransferPort;

    public ByteArray dialerVersion;

    public ByteArray autoUpdateUrl;
    public ByteArray profilePictureBaseUrl;
    /**
     * Buffers created here at declaration keep the same object across reset(), which only calls
     * reset() on them.
     */
    public ByteArray billingUrl = new ByteArray(500);

    public ByteArray AUTOSIGNUP_IP;

    /**
     * Not touched by reset(), so it keeps the last value assigned.
     */
    public int AUTOSIGNUP_PORT;
    public ByteArray SWITCH_IP;

    /**
     * Zero means unset: reset() sets it to 0 and isSwitchPortInvalid treats 0 as invalid.
     */
    public int SWITCH_PORT;
    public boolean useXorEncoding;
    public int advancedEncodingLevel;

    public ByteArray IVR_EXTENSION;

    public ByteArray VOICE_MAIL_EXTENSION;




    public ByteArray SUPPORT_EXTENSION;
    public ByteArray FOOTER;
    public ByteArray RTP_HEADER;
    public ByteArray HEADER;
    public int INCOMING_FRAME_PER_PACKET;
    public int OUTGOING_FRAME_PER_PACKET;
    /**
     * The only volatile field, so a write from one thread is seen by readers on others without
     * locking.
     */
    public volatile boolean randomOutgoingPacket;
    public int duplicateOutgoingPacket;


    public boolean allowIncomingCall;

    public ByteArray imeiNumber;
    public int jitterBufferLength;

    public boolean allowIMEISend;
    /**
     * signupInt, switchIPInt, the server IP ints, ADVERTISEMENT_DELAY and the DID_ fields are not
     * touched by reset(), so they keep the last assigned value.
     */
    public int signupInt;
    public int switchIPInt;

    public ByteArray keys;

    public int byteSaver;
    public int rateServerIP;
    public int rateServerPort;
    public int mobileTopUpServerIP;
    public int mobileTopUpServerPort;
    public int outboundServerIP;
    public int outboundServerPort;
    public int smsServerIP;

    public int smsServerPort;
    public int balanceServerIP;
    public int balanceServerPort;
    public int ADVERTISEMENT_DELAY;
    public int useXorRTP;
    public int sendDummyBigFrame;

    public int terVoiceGain;
    public int orgVoiceGain;
    public int networkType;

    public boolean isVoucherEnabled;
    public boolean isVoucherPassRequired;

    public int enableSocialBypass;
    public int socialPacketSendingLimit;
    public int socialMediaSocketCount;
    public int useOneByteSequence;
    public boolean useTCPforRTP;
    public boolean useTCPforSignaling;

    public int audioSetting;
    public boolean mandatoryAutoUpdate;
    public ByteArray mandatoryUpdateReason = new ByteArray(500);
    public ByteArray autoSignupSMSContent = new ByteArray(160);

    public int e2eSupport;
    public int useFixedPortMedia;

    public int dialerMinRandomLength;
    public int dialerMaxRandomLength;
    public int serverMinRandomLength;
    public int serverMaxRandomLength;
    /**
     * Package-private, unlike the other fields, so only code in this package reads or writes them.
     */
    ByteArray dialerProtocolSequenceMediaResp = new ByteArray(500);
    ByteArray dialerProtocolSequenceSignalingResp = new ByteArray(500);
    public int maxNumberOfTLSConnection;
    public int maxNumberOfTCPConnection;
    public int tcpBase64Port;
    public int rtmpPort;
    public ByteArray mediaEncodeExtension = new ByteArray(500);
    public int signallingPacketSendingLimit;
    public ByteArray duStunErrorMessage = new ByteArray(500);
    /**
     * Ordered list of protocols: index 0 is the current signaling protocol, and
     * shiftToNextSignalingProtocol drops it to move on to the next.
     */
    public ArrayList<ProtocolInfo> protocolAddresses = new ArrayList<>();
    public ByteArray PROTOCOL_LIST = new ByteArray(500);
    public String imageDownloadURL;
    public long imageChecksum;

    public long splashDuration;
    public boolean enableCustomization;
    public boolean enableAdMobAd = false;
    public int DID_DTMF_DELAY;
    public int DID_AUTHENTICATION_TYPE;
    public boolean DID_HAS_HASH_AFTER_DIALED;
    public boolean DID_HAS_HASH_AFTER_LANGUAGE;
    public boolean DID_HAS_HASH_AFTER_PASS;
    public boolean DID_HAS_HASH_AFTER_PIN;

    /**
     * Field initializers run before this body, so the lists and preallocated buffers already exist
     * when reset() clears them.
     */
    public StunInfo(){
        reset();

    }

    /**
     * The retransmission thread checks whether this name starts with "5" to choose its wait
     * between sends.
     */
    public String getCurrentSignalingExtension() {
        return getCurrentSignalingProtocol().getProtocolName();
    }

    /**
     * Returns the list's first entry itself, so changes to the result change the list; with an
     * empty list it returns a new ProtocolInfo that is not added to the list.
     */
    public ProtocolInfo getCurrentSignalingProtocol() {
        ProtocolInfo protocolInfo = new ProtocolInfo();

        // A deserialized object can carry a null list because field initializers don't run then;
        // recreating the list keeps the size check from failing.
        if (protocolAddresses == null) {
            protocolAddresses = new ArrayList<ProtocolInfo>();
        }
        // Only the head is read here; later entries become current only through
        // shiftToNextSignalingProtocol.
        if (protocolAddresses.size() > 0) {
            return protocolAddresses.get(0);
        }
        return protocolInfo;

    }

    /**
     * HEADER, FOOTER and RTP_HEADER are null after reset(), so each of the three length getters
     * treats null as length 0.
     */
    public int getFooterLength() {
        if(this.FOOTER==null){
            return 0;
        }
        return this.FOOTER.length;
    }

    public int getHeaderLength(){
        if(this.HEADER==null){
            return 0;
        }
        return this.HEADER.length;
    }

    public int getRtpHeaderLength(){
        if(RTP_HEADER == null){
            return 0;
        }
        return RTP_HEADER.length;
    }


    /**
     * True when the textual switch IP is empty or the port is 0; right after reset() SWITCH_PORT
     * is 0, so this returns true.
     */
    public boolean invalidSwitchIpAndPort() {
        return isSwitchIpInvalid() || isSwitchPortInvalid();
    }

    /**
     * Reads AUTOSIGNUP_IP.length directly, so it relies on reset() having created the buffer; an
     * empty buffer counts as invalid.
     */
    public boolean isAutoSignupIpInvalid(){
        return AUTOSIGNUP_IP.length == 0;
    }

    public boolean isSwitchIpIntAndPortInvalid(){
        return isSwitchIpIntInvalid() || isSwitchPortInvalid();
    }

    /**
     * Integer form of the switch address; reset() does not clear switchIPInt, so a new object
     * reads 0 here until other code assigns it.
     */
    public boolean isSwitchIpIntInvalid() {
        return this.switchIPInt == 0;
    }

    public boolean isSwitchIpInvalid() {
        return this.SWITCH_IP.length == 0;
    }

    public boolean isSwitchPortInvalid() {
        return this.SWITCH_PORT == 0;
    }

    /**
     * A thrown exception is printed and swallowed, leaving every field after the failing step at
     * its earlier value.
     */
    public void reset(){
        try{
            // Each reset() allocates these buffers anew with the given capacities, for example 50
            // bytes for the two IP fields and 16 for the two short extensions.
            AUTOSIGNUP_IP = new ByteArray(50);
            SWITCH_IP = new ByteArray(50);
            moneyTransferIP = new ByteArray(50);
            IVR_EXTENSION = new ByteArray(50);
            VOICE_MAIL_EXTENSION = new ByteArray(16);
            SUPPORT_EXTENSION = new ByteArray(16);
            operatorName = new ByteArray(50);

            // Nulling these three, rather than emptying them, is why the length getters and
            // toString must cope with null.
            HEADER = null;
            FOOTER = null;
            RTP_HEADER = null;
            imeiNumber = new ByteArray(20);
            autoUpdateUrl = new ByteArray(200);
            dialerVersion = new ByteArray(20);
            profilePictureBaseUrl = new ByteArray(100);
            defaultAccessNumber = new ByteArray(50);
            defaultLanguage = new ByteArray(20);
            // default key bytes
            keys = new ByteArray(7);
            keys.arr[0] = 0;
            keys.arr[1] = 0;
            keys.arr[2] = 0;
            keys.arr[3] = 0;
            keys.arr[4] = 0;
            keys.arr[5] = 0;
            keys.arr[6] = 0;
            // The length is set by hand so that all seven stored bytes count as content.
            keys.length = 7;

            this.useTCPforRTP = false;
            this.useTCPforSignaling = false;
            this.jitterBufferLength = 0;

            this.randomOutgoingPacket = false;
            this.duplicateOutgoingPacket = 0;
            this.OUTGOING_FRAME_PER_PACKET = 4;
            this.INCOMING_FRAME_PER_PACKET = 0;

            this.SWITCH_PORT = 0;
            this.moneyTransferPort = 0;
            SWITCH_IP.reset();
            moneyTransferIP.reset();
            this.audioSetting = 0;
            this.allowIncomingCall = true;
            this.allowIMEISend = false;
            IVR_EXTENSION.reset();
            VOICE_MAIL_EXTENSION.reset();
            this.rateServerPort = 0;
            this.mobileTopUpServerPort = 0;
            this.outboundServerPort = 0;
            this.balanceServerPort = 0;
            this.smsServerPort = 0;
            this.useXorEncoding = false;
            this.byteSaver = 0;
            this.useOneByteSequence = 0;
            this.useXorRTP = 0;
            this.sendDummyBigFrame = 0;
            this.moneyTransferPort = 0;

            VOIP = true;
            SMS = false;
            TOPUP = false;
            IM = false;
            CALLTHROUGH = false;
            AUTO_PROVISION = false;
            CALLBACK = false;
            LOCATION = false;
            ADVERTISEMENT = false;
            VAS = false;
            FAX = false;
            VIDEO = false;
            FILE_TRANSFER = false;
            IVR = false;

            isVoucherEnabled = false;
            isVoucherPassRequired = false;

            // Nonzero defaults: both voice gains are 1, socialPacketSendingLimit is 1 and
            // socialMediaSocketCount is 4, while enableSocialBypass is 0.
            terVoiceGain = 1;
            orgVoiceGain = 1;

            enableSocialBypass = 0;
            socialPacketSendingLimit = 1;
            socialMediaSocketCount = 4;

            // Cleared in place rather than replaced, so other holders of these lists see them
            // emptied too.
            operatorWebsite.clear();
            accessNumbers.clear();
            country.clear();
            languageId.clear();
            language.clear();
            advertisementTexts.clear();
            signupNumbers.clear();

            mandatoryAutoUpdate = false;
            mandatoryUpdateReason.reset();
            autoSignupSMSContent.reset();
            billingUrl.reset();
            e2eSupport = 0;
            useFixedPortMedia = 0;

            dialerMinRandomLength = 0;
            dialerMaxRandomLength = 0;

            serverMinRandomLength = 0;
            serverMaxRandomLength = 0;

            // Both connection ceilings are 1 after a reset, and rtmpPort below is 1935, the
            // standard RTMP port.
            maxNumberOfTLSConnection = 1;
            maxNumberOfTCPConnection = 1;

            dialerProtocolSequenceMediaResp.reset();
            dialerProtocolSequenceSignalingResp.reset();

            tcpBase64Port = 0;
            rtmpPort = 1935;
            mediaEncodeExtension.reset();
            signallingReplySendingAddress.clear();
            signallingPacketSendingLimit = 0;
            networkType = 0;
            distributedAddress.clear();

            this.duSignallingDomain.clear();
            this.duMediaDomain.clear();
            duStunErrorMessage.reset();

            // With this list empty, getCurrentSignalingProtocol falls back to a new ProtocolInfo
            // and shiftToNextSignalingProtocol returns "0" until the list is refilled.
            protocolAddresses.clear();
            PROTOCOL_LIST.reset();

            advancedEncodingLevel = 0;

            enableCustomization = false;
            // imageDownloadURL is the only String field, and reset() sets it to null rather than
            // to an empty string.
            imageDownloadURL = null;
            imageChecksum = 0;
            splashDuration = 0;
            enableAdMobAd = false;

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Drops the current protocol only when another follows, so the last one stays current. For
     * example, [A, B, C] returns B and leaves [B, C]; [C] returns C unchanged; an empty list
     * returns "0".
     */
    public String shiftToNextSignalingProtocol() {
        if (protocolAddresses == null) {
            protocolAddresses = new ArrayList<ProtocolInfo>();
        }
        // Testing size > 1 rather than > 0 is what keeps the final entry in place.
        if (protocolAddresses.size() > 1) {
            protocolAddresses.remove(0);
        }

        if (protocolAddresses.size() > 0) {
            return protocolAddresses.get(0).getProtocolName();
        }

        return "0";
    }

    /**
     * Starts with a CRLF and writes each entry as "name: value" followed by a CRLF. Values go
     * through StringBuilder.append(Object), so a null HEADER, FOOTER or RTP_HEADER prints as
     * "null". The feature flags and several of the int fields are not included.
     */
    public String toString(){
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("\r\n");
        stringBuilder.append("byteSaver: ");
        stringBuilder.append(byteSaver);
        stringBuilder.append("\r\n");

        stringBuilder.append("operatorName: ");
        stringBuilder.append(operatorName);
        stringBuilder.append("\r\n");

        stringBuilder.append("operatorWebsite: ");
        stringBuilder.append(operatorWebsite);
        stringBuilder.append("\r\n");

        stringBuilder.append("SWITCH_IP: ");
        stringBuilder.append(SWITCH_IP);
        stringBuilder.append("\r\n");

        stringBuilder.append("SWITCH_PORT: ");
        stringBuilder.append(SWITCH_PORT);
        stringBuilder.append("\r\n");

        stringBuilder.append("useXorEncoding: ");
        stringBuilder.append(useXorEncoding);
        stringBuilder.append("\r\n");

        stringBuilder.append("advancedEncodingLevel: ");
        stringBuilder.append(advancedEncodingLevel);
        stringBuilder.append("\r\n");

        stringBuilder.append("AUTOSIGNUP_IP: ");
        stringBuilder.append(AUTOSIGNUP_IP);
        stringBuilder.append("\r\n");

        stringBuilder.append("AUTOSIGNUP_PORT: ");
        stringBuilder.append(AUTOSIGNUP_PORT);
        stringBuilder.append("\r\n");

        stringBuilder.append("moneyTransferIP: ");
        stringBuilder.append(moneyTransferIP);
        stringBuilder.append("\r\n");

        stringBuilder.append("IVR_EXTENSION: ");
        stringBuilder.append(IVR_EXTENSION);
        stringBuilder.append("\r\n");

        stringBuilder.append("VOICE_MAIL_EXTENSION: ");
        stringBuilder.append(VOICE_MAIL_EXTENSION);
        stringBuilder.append("\r\n");

        stringBuilder.append("SUPPORT_EXTENSION: ");
        stringBuilder.append(SUPPORT_EXTENSION);
        stringBuilder.append("\r\n");

        stringBuilder.append("HEADER: ");
        stringBuilder.append(HEADER);
        stringBuilder.append("\r\n");

        stringBuilder.append("HEADER_LEN: ");
        stringBuilder.append(getHeaderLength());
        stringBuilder.append("\r\n");

        stringBuilder.append("FOOTER: ");
        stringBuilder.append(FOOTER);
        stringBuilder.append("\r\n");

        stringBuilder.append("RTP_HEADER: ");
        stringBuilder.append(RTP_HEADER);
        stringBuilder.append("\r\n");

        stringBuilder.append("RTP_HEADER_LEN: ");
        stringBuilder.append(getRtpHeaderLength());
        stringBuilder.append("\r\n");

        stringBuilder.append("keys: ");
        stringBuilder.append(keys);
        stringBuilder.append("\r\n");

        stringBuilder.append("imeiNumber: ");
        stringBuilder.append(imeiNumber);
        stringBuilder.append("\r\n");

        stringBuilder.append("autoUpdateUrl: ");
        stringBuilder.append(autoUpdateUrl);
        stringBuilder.append("\r\n");

        stringBuilder.append("dialerVersion: ");
        stringBuilder.append(dialerVersion);
        stringBuilder.append("\r\n");

        stringBuilder.append("profilePictureBaseUrl: ");
        stringBuilder.append(profilePictureBaseUrl);
        stringBuilder.append("\r\n");

        stringBuilder.append("defaultAccessNumber: ");
        stringBuilder.append(defaultAccessNumber);
        stringBuilder.append("\r\n");

        stringBuilder.append("defaultLanguage: ");
        stringBuilder.append(defaultLanguage);
        stringBuilder.append("\r\n");

        stringBuilder.append("jitterBufferLength: ");
        stringBuilder.append(jitterBufferLength);
        stringBuilder.append("\r\n");

        stringBuilder.append("randomOutgoingPacket: ");
        stringBuilder.append(randomOutgoingPacket);
        stringBuilder.append("\r\n");

        stringBuilder.append("duplicateOutgoingPacket: ");
        stringBuilder.append(duplicateOutgoingPacket);
        stringBuilder.append("\r\n");

        stringBuilder.append("OUTGOING_FRAME_PER_PACKET: ");
        stringBuilder.append(OUTGOING_FRAME_PER_PACKET);
        stringBuilder.append("\r\n");

        stringBuilder.append("INCOMING_FRAME_PER_PACKET: ");
        stringBuilder.append(INCOMING_FRAME_PER_PACKET);
        stringBuilder.append("\r\n");

        stringBuilder.append("moneyTransferPort: ");
        stringBuilder.append(moneyTransferPort);
        stringBuilder.append("\r\n");

        stringBuilder.append("enableSocialBypass: ");
        stringBuilder.append(enableSocialBypass);
        stringBuilder.append("\r\n");

        stringBuilder.append("socialPacketSendingLimit: ");
        stringBuilder.append(socialPacketSendingLimit);
        stringBuilder.append("\r\n");

        stringBuilder.append("socialMediaSocketCount: ");
        stringBuilder.append(socialMediaSocketCount);
        stringBuilder.append("\r\n");


        stringBuilder.append("mandatoryAutoUpdate: ");
        stringBuilder.append(mandatoryAutoUpdate);
        stringBuilder.append("\r\n");

        stringBuilder.append("mandatoryUpdateReason: ");
        stringBuilder.append(mandatoryUpdateReason);
        stringBuilder.append("\r\n");

        stringBuilder.append("autoSignupSMSContent: ");
        stringBuilder.append(autoSignupSMSContent);
        stringBuilder.append("\r\n");

        stringBuilder.append("billingUrl: ");
        stringBuilder.append(billingUrl);
        stringBuilder.append("\r\n");

        stringBuilder.append("e2eSupport: ");
        stringBuilder.append(e2eSupport);
        stringBuilder.append("\r\n");

        stringBuilder.append("useFixedPortMedia: ");
        stringBuilder.append(useFixedPortMedia);
        stringBuilder.append("\r\n");

        stringBuilder.append("dialerMinRandomLength: ");
        stringBuilder.append(dialerMinRandomLength);
        stringBuilder.append("\r\n");

        stringBuilder.append("dialerMaxRandomLength: ");
        stringBuilder.append(dialerMaxRandomLength);
        stringBuilder.append("\r\n");


        stringBuilder.append("serverMinRandomLength: ");
        stringBuilder.append(serverMinRandomLength);
        stringBuilder.append("\r\n");

        stringBuilder.append("serverMaxRandomLength: ");
        stringBuilder.append(serverMaxRandomLength);
        stringBuilder.append("\r\n");


        stringBuilder.append("maxNumberOfTLSConnection: ");
        stringBuilder.append(maxNumberOfTLSConnection);
        stringBuilder.append("\r\n");


        stringBuilder.append("maxNumberOfTCPConnection: ");
        stringBuilder.append(maxNumberOfTCPConnection);
        stringBuilder.append("\r\n");

        stringBuilder.append("dialerProtocolSequenceMediaResp: ");
        stringBuilder.append(dialerProtocolSequenceMediaResp);
        stringBuilder.append("\r\n");

        stringBuilder.append("dialerProtocolSequenceSignalingResp: ");
        stringBuilder.append(dialerProtocolSequenceSignalingResp);
        stringBuilder.append("\r\n");


        stringBuilder.append("tcpBase64Port: ");
        stringBuilder.append(tcpBase64Port);
        stringBuilder.append("\r\n");


        stringBuilder.append("rtmpPort: ");
        stringBuilder.append(rtmpPort);
        stringBuilder.append("\r\n");

        stringBuilder.append("mediaEncodeExtension: ");
        stringBuilder.append(mediaEncodeExtension);
        stringBuilder.append("\r\n");

        stringBuilder.append("signallingPacketSendingLimit: ");
        stringBuilder.append(signallingPacketSendingLimit);
        stringBuilder.append("\r\n");

        stringBuilder.append("networkType: ");
        stringBuilder.append(networkType);
        stringBuilder.append("\r\n");

        stringBuilder.append("enableAdMobAd: ");
        stringBuilder.append(enableAdMobAd);
        stringBuilder.append("\r\n");

        stringBuilder.append("distributedAddress: ");
        stringBuilder.append(distributedAddress);
        stringBuilder.append("\r\n");

        stringBuilder.append("duSignallingDomain: ");
        stringBuilder.append(this.duSignallingDomain);
        stringBuilder.append("\r\n");

        stringBuilder.append("duMediaDomain: ");
        stringBuilder.append(this.duMediaDomain);
        stringBuilder.append("\r\n");

        stringBuilder.append("protocolAddresses: ");
        stringBuilder.append(this.protocolAddresses);
        stringBuilder.append("\r\n");

        stringBuilder.append("PROTOCOL_LIST: ");
        stringBuilder.append(this.PROTOCOL_LIST);
        stringBuilder.append("\r\n");

        stringBuilder.append("SDNS Mother Domain: ");
        stringBuilder.append(this.sdnsMotherDomain);
        stringBuilder.append("\r\n");

        stringBuilder.append("SDNS Signaling Domain: ");
        stringBuilder.append(this.sdnsSignalingDomain);
        stringBuilder.append("\r\n");

        stringBuilder.append("signallingReplySendingAddress: ");
        stringBuilder.append(signallingReplySendingAddress);
        stringBuilder.append("\r\n");
        // The ByteArray and list values appear through their own toString output.
        return  stringBuilder.toString();
    }

    /**
     * Appends with no duplicate check, so a domain added twice appears twice; reset() clears this
     * list.
     */
    public void updateMediaDomainListDUFree(String mediaDomain) {
        this.duMediaDomain.add(mediaDomain);
    }
}
