/*
 * Runs the dialer as a sticky foreground service. onCreate loads settings and contacts, registers
 * phone-state, screen, connectivity, outgoing-call and contact-change listeners, holds CPU and
 * Wi-Fi locks and starts the SIP provider on its own thread. Screens send requests through the
 * local dialerGuiReceiver broadcast, whose keys map to calls, SMS, IM, group and in-call actions.
 * The SIP provider calls back into the public methods, which mostly write rows to the shared
 * DialerDatabase and rebroadcast results as local intents to the dialpad, dialer, splash and
 * message screens. Blocking work goes to a background HandlerThread through ServiceHandler, and
 * onDestroy unregisters every listener that onCreate registered.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.ims.ProfilePicHelper;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.media.Ringer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DeviceUtils;
import com.elvalio.itelmobiledialer.util.DialNumberBuilder;
import com.elvalio.itelmobiledialer.util.MultiValueMap;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import app.database.DialerDatabase;
import app.database.CallLogRow;
import app.database.MessageRow;
import app.misc.util.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DialerService extends Service {
    public static  enum DialerType {EXPRESS_GOLD, EXPRESS_PLATINUM, LITE_GOLD, LITE_PLATINUM, PLUS_GOLD, PLUS_PLATINUM, SILVER_GOLD, TEST, AIRTEL};
    public static DialerType dialerType=DialerType.EXPRESS_PLATINUM;
    public static  enum Dialer {EXPRESS, LITE, PLUS, SILVER};
    public static Dialer dialer=Dialer.EXPRESS;
    
    
    /**
     * Set in onCreate once the background HandlerThread is running. Every handler.post and
     * sendMessage in this class depends on onCreate having reached that point.
     */
    private ServiceHandler handler=null;
    private final IBinder binder = new LocalBinder();
    private CallStateListener phoneStateListener=new CallStateListener();
    SIPProvider sipProvider;
    private SharedPreferences prefs;
    private StunInfo stunInfo;
    private Ringer ringer;
    /**
     * Set in onCreate and cleared first thing in onDestroy. The static ServiceHandler and several
     * posted runnables reach the service only through this field, so they see null once the
     * service is destroyed.
     */
    static DialerService instance;
    public static boolean autoProvisioned;
    public static boolean inCall;    
    /**
     * Cleared in onDestroy. While true, startSipProvider skips its network-availability check.
     */
    public static volatile boolean running;
    public static String appVersion;
    public volatile static int state;
    /**
     * Monitor that ContactLoader notifies after contactNames and lastContacts are filled, so a
     * thread waiting on it can read them.
     */
    public static Object contactsLock=new Object();
    /**
     * Keys are phone numbers reduced to digits and values are contact display names. The field
     * stays null until ContactLoader finishes, then contactsObserver edits the map in place.
     */
    public static volatile MultiValueMap<String,String> contactNames;
    /**
     * Replaced by ContactLoader with the list read from LAST_CONTACT.txt, or with an empty list if
     * that read fails. contactsObserver keeps it in step with contactNames.
     */
    public  static volatile List<String> lastContacts=new ArrayList<String>();
    public static boolean canPlaceCall=true;
    private static boolean skipNextOutgoingCall;
    public volatile boolean ready=false;
    private NotificationHelper notificationHelper;
    /**
     * Both locks are taken in onCreate and released in onDestroy only if held. If acquisition
     * failed, they stay null, which onDestroy allows for.
     */
    private PowerManager.WakeLock cpuWakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Restarts this service with the extra stop_registration_and_unpublish, which the system
     * delivers to onStartCommand. pauseRegistration schedules it and screenReceiver cancels it.
     */
    private PendingIntent pauseIntent=null;
    private AlarmManager alarmManager=null;
    /**
     * One Runnable is reused for every start. Each startSipProvider call runs it on a new thread.
     */
    private SipStarter sipStarter=new SipStarter();
    /**
     * Steps depend on earlier ones. instance is set before messageStore is fetched through it.
     * handler exists before any receiver that posts to it is registered. prefs is loaded before
     * startSipProvider reads the op code.
     */
    @Override
    public void onCreate() {        
        ready=false;                
        InitThread initThread=new InitThread(this, new InitThread.InitListener() {});
        initThread.start();
        ringer=new Ringer(this);
        autoProvisioned=false;             
        notificationHelper=NotificationHelper.getInstance(this);
        // Foreground status is dropped again in onDestroy through stopForeground(true).
        this.notificationHelper.startForegroundNotification(this);
        DialerService.instance=this;
        new GcmRegistrar(this).register();
        try {
            // appVersion is static. If the lookup fails, it keeps whatever value it held before,
            // which is null in a fresh process.
            PackageInfo packageInfo=getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion=packageInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        this.messageStore=DialerDatabase.getInstance(DialerService.instance);
        // Background-priority looper for ServiceHandler. Dial, contact-sync, picture and toast
        // work posted here runs off the main thread, one item at a time in posting order.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new ServiceHandler(thread.getLooper());
        // Private store for credentials, op code, switch settings, presence and call-routing
        // choices, all read by the getters below.
        prefs=getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);              
        new ContactLoader().execute(new Void[0]);
        this.alarmManager=(AlarmManager) getSystemService(Service.ALARM_SERVICE);
        Intent alarmIntent=new Intent(this,DialerService.class);
        alarmIntent.putExtra("stop_registration_and_unpublish", "");
        // FLAG_CANCEL_CURRENT makes this PendingIntent replace any earlier one with the same
        // request code. Because of that, alarmManager.cancel(pauseIntent) matches the alarm that
        // pauseRegistration set.
        this.pauseIntent=PendingIntent.getService(this,9478,alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        TelephonyManager telephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerGuiReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        // NEW_OUTGOING_CALL is an ordered system broadcast, so outgoingCallReceiver can cancel the
        // native call with setResultData(null).
        registerReceiver(outgoingCallReceiver, new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
        registerReceiver(suppressCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));
        registerReceiver(shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        IntentFilter screenStateFilter=new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver,screenStateFilter);
        // notifyForDescendants is true, so a change under any contact URI reaches
        // contactsObserver.
        getApplicationContext().getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        // May return without starting anything when there is no network or no op code. In that
        // case sipProvider stays null, and many later paths check for this.
        startSipProvider();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);        
        registerReceiver(connectivityReceiver, filter);
        PowerManager powerManager=(PowerManager) getSystemService(POWER_SERVICE);   
        try{
            // On failure the error is logged and the lock stays null, and the service keeps
            // running without it.
            cpuWakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"service:");
            cpuWakeLock.acquire();
        }catch (Exception e) {
            Log.e("MobileDialer", "CpuLock: ", e);
        }                
        try{
            WifiManager wifiManager=(WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);        
            // WIFI_MODE_FULL keeps the Wi-Fi radio associated while the screen is off, so SIP
            // traffic can continue.
            wifiLock=wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
            wifiLock.acquire();
        }catch (Exception e) {
            Log.e("MobileDialer", "WifiLock: ", e);
        }
    }
    /**
     * Returned by onBind so that clients in the same process can call the service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public DialerService getService() { return DialerService.this; }
    }
    public String getPassword() {
        return prefs.getString("password", "");
    }

    public String getPhone() {
        return prefs.getString("phone", "");
    }
    public String getUsername() {
        return prefs.getString("username", "");
    }
    public String getOpCode() {
        return prefs.getString("op_code", "");
    }    

    public String getPrimaryOpcode() {
        return getString(com.elvalio.mobiledialer.inaani_pro.R.string.primary_opcode);
    }

    /**
     * The port is stored as a string and parsed here. A missing key gives "0", which becomes 0,
     * and a non-numeric stored value throws NumberFormatException.
     */
    public int getSwitchPort() {
        return Integer.parseInt(prefs.getString("switch_port", "0"));
    }

    public String getGcmRegistrationId() {
        return prefs.getString("gcm_registration_id", "");
    }

    /**
     * Converts the stored string using the platform default charset. An unset key gives an empty
     * array.
     */
    public byte[] getIvr() {
        return prefs.getString("ivr", "").getBytes();
    }

    public String getSwitchIp() {
        return prefs.getString("switch_ip", "0.0.0.0");
    }

    public int getVersionCode() {
        return prefs.getInt("version_code", 0);
    }
    /**
     * Always stores the same constant, so getVersionCode returns 0 until this has run once and
     * that constant afterwards.
     */
    public void saveVersionCode() {
        prefs.edit().putInt("version_code", 4010030).commit();
    }

    public void saveSignallingSolution(int sigSol) {
        prefs.edit().putInt("sig_sol", sigSol).commit();
    }   
    public int getSignallingSolution() {
        return prefs.getInt("sig_sol", 0);
    }
    
    /**
     * First copies the stored MX flag into SIPProvider.sigDomainDnsTypeMx, then returns the stored
     * domain. If no domain is stored, it returns the first entry of the STUN info's
     * duSignallingDomain, or "" when that list is empty. The default is computed even when a
     * domain is stored. If anything in the try throws, the exception is printed and the same
     * default expression is evaluated again outside it.
     */
    public String getSignallingDomain() {
        try{
            SIPProvider.sigDomainDnsTypeMx=prefs.getBoolean("sig_domain_dns_type_mx", false);
        return prefs.getString("sig_domain",SIPProvider.getStunInfo().duSignallingDomain.size()>0?SIPProvider.getStunInfo().duSignallingDomain.get(0):"");
        }catch (Exception  e) {
            e.printStackTrace();
        }
        return SIPProvider.getStunInfo().duSignallingDomain.size()>0?SIPProvider.getStunInfo().duSignallingDomain.get(0):"";
    }
    /**
     * Saves the domain together with the current static MX flag, so getSignallingDomain restores
     * both as a pair.
     */
    public void saveSignallingDomain(String sigDomain) {
            prefs.edit().putString("sig_domain", sigDomain).putBoolean("sig_domain_dns_type_mx", SIPProvider.sigDomainDnsTypeMx).commit();
    }

    /**
     * Code 27 is tested first and gives the initializing text. Codes 1 to 22 each map to one
     * localized string, and any other code returns "". For example, 3 gives the registered text
     * and 23 gives "".
     */
    public String getStatusText(int status) {
        if (status!=27) {
            switch (status) {
            case 1:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.registering);
            case 2:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.unregistered);
            case 3:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.registered);
            case 4:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.connected);
            case 5:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.invalid_code);
            case 6:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.incoming_call);
            case 7:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.invalid_login);
            case 8:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.call_progressing);
            case 9:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.group_has_been_created);
            case 10:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.someone_has_added_you_to_this_group);
            case 11:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.you_have_left_the_group);
            case 12:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.someone_has_added_someone_to_group);
            case 13:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.you_have_changed_group_name);
            case 14:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.someone_has_changed_group_name);
            case 15:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.you_have_added_someone_to_this_group);
            case 16:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.someone_has_removed_you_from_the_group);
            case 17:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.you_left_the_group);
            case 18:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.someone_left_group);
            case 19:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.you_have_removed_someone_from_group);
            case 20:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.someone_has_removed_someone_from_the_group);
            case 21:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.balance_colon);
            case 22:
                return getString(com.elvalio.mobiledialer.inaani_pro.R.string.opcode);
            default:
                return "";
            }
        }
        return getString(com.elvalio.mobiledialer.inaani_pro.R.string.initializing);
    }
    
    public void setOperatorName(String operatorName) {

        this.operatorName=operatorName;
    }
    
    private String operatorName;
    /**
     * Sends the operator name set through setOperatorName, or null if it was never set. The
     * website extra is always null.
     */
    public void broadcastOperatorInfo() {
        Intent operatorInfoIntent=new Intent("splash_intent");
        operatorInfoIntent.putExtra("operator_name", this.operatorName);
        operatorInfoIntent.putExtra("operator_website", (String)null);
        LocalBroadcastManager.getInstance(this).sendBroadcast(operatorInfoIntent);        
    }

    /**
     * Sign-up is needed when the username or password is empty and autoProvisioned is still false.
     * SignupActivity opens only when the STUN info allows both auto-provisioning and VoIP.
     * autoProvisioned is then set, so later calls in this process skip this step, since onCreate
     * resets the flag. Both needSignUp tests use the value computed before the flag changes, so
     * handleMissingCredentials still runs on that same pass.
     */
    public void onStunProcessed() {
        String username=getUsername();
        String password=getPassword();
        stunInfo=SIPProvider.getStunInfo();
        boolean credentialsMissing=username==null || username.length()==0 || password==null || password.length()==0;
        boolean needSignUp=credentialsMissing & !autoProvisioned;
        if (needSignUp) {
            if (stunInfo.AUTO_PROVISION && stunInfo.VOIP) {
                Intent signupIntent=new Intent(DialerService.this,SignupActivity.class);
                signupIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                signupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(signupIntent);          
            }
            autoProvisioned=true;
        }
        if (needSignUp) {
            sipProvider.handleMissingCredentials();
        }
        broadcastOperatorInfo();
        broadcastDialerIntent("broadcast_message_stun_processed", "");
        
    }
    public void sendOperatorWebsiteUpdate() {
        broadcastDialpadIntent("com.elvalio.itelmobiledialer.message.update_operator_website","");        
    }
    public void sendInfoUpdate(String info) {
        broadcastDialpadIntent("com.elvalio.itelmobiledialer.message.update_info",info);
    }
    public void sendResetText() {
        broadcastDialpadIntent("com.elvalio.itelmobiledialer.message.reset_text","");
    }
    /**
     * Stores the presence for user. The conversation screen gets status_changed only when it shows
     * this user, while every listener gets a changestatus broadcast so that lists refresh.
     */
    public void updateMessageStatus(String user, int presence, String note) {
        messageStore.updateSubscriberPresence(user, presence, note);
        if (SendMessageActivity.currentNumber.equals(user)) {
            Intent statusIntent=new Intent("com.elvalio.itelmobiledialer.messageintent");
            statusIntent.putExtra("status_changed", presence);
            LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
            
        }
        Intent updateStatus=new Intent("com.elvalio.itelmobiledialer.messageintent");
        updateStatus.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateStatus);
       
    }
    public void sendBalanceUpdate(String balanceString) {
        broadcastDialpadIntent("com.elvalio.itelmobiledialer.message.update_balance",balanceString);
        Log.d("DialerService", "called update blance: "+balanceString);
    }
    public void startRinging() {
        this.ringer.startRinging();
    }
    /**
     * For a group message from an unknown group, the group is inserted with type 0 and the
     * provider is asked for its details before the message row is written. The notification work
     * runs later on the handler thread.
     */
    public void saveIncomingMessage(String callId,
            com.elvalio.itelmobiledialer.newMessaging.Message message) {
        if (message.getGroupId().length()!=0) {
            if (!this.messageStore.groupExists(message.getGroupId())) {
                this.messageStore.insertGroup(message.getGroupId(), message.getGroupName(), message.getGroupMembers(), 0);
                this.sipProvider.queryGroup(message.getGroupId());                
            }
        }
        SendMessageActivity.messageSent=true;
        MessageRow row=new MessageRow();
        row.content=message.getMsgContent().toString();        
        row.number=message.getFromUser().toString();
        row.deliveryStatus=200;
        row.timestamp=message.getTimeStamp();
        // messageType 1 and deliveryStatus 200 mark an incoming row. saveOutgoingMessage writes 0
        // and -1.
        row.messageType=1;
        row.groupId=message.getGroupId();
        // notification is 1 only when this message's conversation is open on screen. For a direct
        // message the sender must match and the group id be empty; for a group message the group
        // ids must match. handleReceivedMessage uses the same test to skip the notification.
        if (SendMessageActivity.resumed
                && (((row.groupId.length()==0 && row.number.equalsIgnoreCase(SendMessageActivity.currentNumber))
                        ||row.groupId.equalsIgnoreCase(SendMessageActivity.groupId)))) {
            row.notification=1;
        }else {
            row.notification=0;
        }
        row.callerId=callId;
        if (message.getGroupId().length()==0) {
            this.messageStore.insertMessage(row);
        }else {
            this.messageStore.insertGroupMessage(row);
        }
        broadcastSplashIntent("show_tab_notification","");
        // The single shared messageRunnable is filled here and then posted. The handler reads
        // whatever values the fields hold at the moment it runs.
        messageRunnable.sender=row.number;
        messageRunnable.content=row.content;
        messageRunnable.groupId=row.groupId;
        handler.post(messageRunnable);
    }
     MessageRunnable messageRunnable=new MessageRunnable();    
     class  MessageRunnable implements Runnable{
        String sender;
        String content;
        String groupId;
        public void run() {            
            handleReceivedMessage(sender, content,groupId);
        }
    };
    /**
     * Throttle for contactsObserver. A sync is posted only if more than syncIntervalMs (2000 ms)
     * has passed since the last one was posted. Because lastSyncTime starts at 0, the first change
     * always syncs. If a sync was posted at t=9000, a change at t=10500 is dropped (1500 ms is not
     * more than 2000), and nothing replays it later.
     */
    long lastChangeTime=0;
    long lastSyncTime=0;
    long syncIntervalMs=2000;
    /**
     * Built without a Handler, so onChange runs on the thread that delivers the notification. The
     * sync itself is posted to the service handler.
     */
    private final ContentObserver contactsObserver=new ContentObserver(null) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
        @Override
        public void onChange(boolean selfChange) {            
            super.onChange(selfChange);
            // Stops only when the STUN info is known and disables IM. If stunInfo is still null,
            // the sync goes ahead.
            if (DialerService.this.stunInfo!=null && !DialerService.this.stunInfo.IM) {
                return;
            }
            // Runs only while registered, so the subscribe and unsubscribe updates can be sent.
            if (DialerService.this.sipProvider!=null && SIPProvider.registered) {
            lastChangeTime=System.currentTimeMillis();
            boolean shouldSync=lastChangeTime-lastSyncTime>syncIntervalMs;
            if (shouldSync) {
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        Context context=DialerService.instance;
                        ArrayList<String> localContacts=new ArrayList<String>();
                        if (context==null || context.getContentResolver()==null) {
                        }else {
                        Cursor cursor;
                            cursor=context.getContentResolver().query(Phone.CONTENT_URI,
                                    null,null,null,null);                            
                            if (cursor!=null) {
                                final int phoneColumnIndex=cursor.getColumnIndex(Phone.NUMBER);
                                while(cursor.moveToNext()){
                                    // Digits-only numbers, the same form ContactLoader uses for
                                    // contactNames keys, so the set differences below compare like
                                    // with like.
                                    localContacts.add(cursor.getString(phoneColumnIndex).replaceAll("\\D", ""));                                
                                }
                                cursor.close();
                            }     
                        }
                        ArrayList<String> addedNumbers=new ArrayList<String>(localContacts);
                        Set<String> knownNumbers = DialerService.contactNames.getKeys();
                        ArrayList<String> removedNumbers = new ArrayList<String>(knownNumbers);
                        // removedNumbers ends up holding numbers known before but no longer on
                        // the phone. They are removed from the maps and sent
                        // updateContactSubscription(..., 1).
                        removedNumbers.removeAll(addedNumbers);
                        for (int i = 0; i < removedNumbers.size(); i++){
                        DialerService.contactNames.removeValues(removedNumbers.get(i));
                        DialerService.lastContacts.remove(removedNumbers.get(i));
                        sipProvider.updateContactSubscription(removedNumbers.get(i), 1);
                        if(messageStore.subscriberNumberExists(removedNumbers.get(i))){
                            messageStore.deleteSubscriber(removedNumbers.get(i));
                            Log.i("morven", "morven testing sending unsubsribe"+removedNumbers.get(i));
                        }
                        }
                        // addedNumbers ends up holding numbers on the phone that are not yet
                        // known. They are added with their display name and sent
                        // updateContactSubscription(..., 0). Removals run first, so a number is
                        // never both added and removed in one pass.
                        addedNumbers.removeAll(DialerService.contactNames.getKeys());
                        for(int i =0;i<addedNumbers.size();i++){
                        DialerService.contactNames.addValue(addedNumbers.get(i), ContactUtils.getContactName(DialerService.this, addedNumbers.get(i)));
                        DialerService.lastContacts.add(addedNumbers.get(i));
                        sipProvider.updateContactSubscription(addedNumbers.get(i), 0);
                        Log.i("morven", "morven testing sending subscribe"+addedNumbers.get(i));
                        }
                        messageStore.refreshSubscriberContacts();
                    }
                });
                // Stamped when the sync is posted, not when it finishes, so the 2000 ms window
                // counts from the post.
                lastSyncTime=System.currentTimeMillis();
            }
            }
        }
    };
    /**
     * Builds a fresh number-to-names map from every phone row. A number such as "+1 555-0100"
     * becomes the key "15550100", and a row with no number is stored under "". A contact with
     * several rows for the same digits gets several values under one key.
     */
    private class ContactLoader extends AsyncTask<Void,Void, Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... arg0) {            
            MultiValueMap<String, String> localMap = new MultiValueMap<String, String>();
            Context context=DialerService.this;
            Cursor cursor;
            if (context==null || context.getContentResolver()==null) {
            }else {
                    cursor=context.getContentResolver().query(Phone.CONTENT_URI,
                            null,null,null,null);                            
                    if (cursor!=null) {
                        final int phoneColumnIndex=cursor.getColumnIndex(Phone.NUMBER);
                        final int nameColumnIndex=cursor.getColumnIndex(Phone.DISPLAY_NAME);                        
                        while(cursor.moveToNext()){
                            String phone = "";
                            if(cursor.getString(phoneColumnIndex)!=null){
                                phone = cursor.getString(phoneColumnIndex).replaceAll("\\D", "");

                            }
                            localMap.addValue(phone, cursor.getString(nameColumnIndex));                            
                        }
                        cursor.close();
                    }     
            }
            // The map is published in one volatile write after it is fully built, so readers never
            // see a partly filled map.
            DialerService.contactNames=localMap;
            try {
                ObjectInputStream stream=new ObjectInputStream(DialerService.this.openFileInput("LAST_CONTACT.txt"));
                // Reads a serialized List. A missing file, a corrupt stream or an object that is
                // not a List all fall into the catches below and leave an empty list.
                DialerService.lastContacts=(List<String>) stream.readObject();
                stream.close();
            } catch (IOException e) {
                DialerService.lastContacts=new ArrayList<String>();
            } catch (Exception e) {
                DialerService.lastContacts=new ArrayList<String>();
            }
            
            try{
                synchronized (contactsLock) {
                    // notify, not notifyAll, so at most one waiting thread is woken.
                    contactsLock.notify();    
                }
            }catch (Exception e) {               
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);            
        }

        
    }
    /**
     * onConnectivityChanged runs on an AsyncTask worker, so the receiver returns at once. Nothing
     * happens before the SIP provider exists.
     */
    private BroadcastReceiver connectivityReceiver=new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            if (str.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (sipProvider!=null) {
                    new AsyncTask<Void, Void, Void>(){
                        @Override
                        protected Void doInBackground(Void... arg0) {
                            sipProvider.onConnectivityChanged();                            
                            return null;
                        }
                    }.execute(new Void[0]);
                }
                
            }
        }
    };
    
    //for requests from the dialer
    Runnable signupRunnable=new Runnable() {        
        @Override
        public void run() {
            // Sends account request 100 with no payload. pinRunnable sends 101 with the stored
            // TEMP_PIN and voiceCallRunnable sends 102. All three run on the handler thread after
            // dialerGuiReceiver posts them.
            sipProvider.sendAccountRequest(100, null);            
        }
    };
    Runnable pinRunnable=new Runnable() {
        @Override
        public void run() {            
            sipProvider.sendAccountRequest(101, prefs.getString("TEMP_PIN",""));         
        }
    };
    Runnable voiceCallRunnable=new Runnable() {        
        @Override
        public void run() {
            sipProvider.sendAccountRequest(102,null);            
        }
    };
    Runnable statusRunnable=new Runnable() {        
        @Override
        public void run() {
            // Publishes the saved presence, defaulting to "available" with an empty note.
            String status=prefs.getString("presence_status", "available");
            String note=prefs.getString("presence_note", "");
            sipProvider.publishPresence(status, note);
        }
    };
    /**
     * Queues message for ServiceHandler.handleMessage, which dispatches on msg.what. newMessage
     * returns a Message already bound to this handler.
     */
    public void postMessage(Message message,Runnable runnable) {
        handler.sendMessage(message);
    }
    /**
     * Registered globally for the broadcast that placeCallThrough sends just before it dials.
     */
    BroadcastReceiver suppressCallReceiver=new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            skipNextOutgoingCall=true;
            
        }
    };
    /**
     * When the screen turns on, any pending pause alarm is cancelled. Registration is then resumed
     * if it was paused on a started provider, or the provider is started if it exists but is not
     * running. When the screen turns off, a pause is scheduled. If sipProvider is null, the
     * screen-on path only cancels the alarm.
     */
    private BroadcastReceiver screenReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("DialerService", "Screen is ON: "+Intent.ACTION_SCREEN_ON );
                if (alarmManager!=null) {
                    alarmManager.cancel(pauseIntent);                    
                } 
                if (sipProvider!=null && sipProvider.isRegistrationPaused() && sipProvider.isStarted()) {
                    sipProvider.resumeRegistration();    
                }else if (sipProvider!=null && !sipProvider.isStarted()) {
                    startSipProvider();
                }
                
            }else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("DialerService", "Screen is OFF: "+Intent.ACTION_SCREEN_OFF );
                pauseRegistration();
            }
        }
    };
    /**
     * Replaces any earlier alarm with one due 180000 ms (3 minutes) ahead on the elapsed-time
     * clock, waking the device. For example, screen off at elapsed 1,000,000 ms fires at 1,180,000
     * ms unless the screen turns on first. From KitKat on, set() is inexact, so setExact is used
     * there.
     */
    public void pauseRegistration() {
        if (this.alarmManager!=null) {
            this.alarmManager.cancel(pauseIntent);
            Log.d("AlarmManager", "Registration cancelled");
        }
        if (this.alarmManager!=null) {
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
                this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +180000L, pauseIntent);    
            }else {
                this.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +180000L, pauseIntent);
            }
            
            Log.d("DialerService", "PauseRegistration scheduled");
        }
    }
    public class SipStarter implements Runnable{
        @Override
        public void run() {
            // The provider is created once and reused, and start() is called on every run.
            if (DialerService.this.sipProvider==null) {
                DialerService.this.sipProvider=new SIPProvider(DialerService.this);
            }
            DialerService.this.sipProvider.start();
        }        
    };
    /**
     * synchronized so that concurrent callers run these checks one at a time. With no network
     * while not running, the splash screen gets "newtork_unavialble". An op code shorter than two
     * characters, such as "" or "7", makes it ask for the operator instead. Otherwise it starts a
     * new thread.
     */
    final synchronized void startSipProvider() {
        if (!running && !DeviceUtils.isNetworkAvailable(this)) {
            broadcastSplashIntent("newtork_unavialble", "");
            return;
        }
        if (getOpCode().length()<2) {
            broadcastSplashIntent("get_operator", "");            
            return;
        }
        new Thread(this.sipStarter).start();
    }
    
    /**
     * Runs on the main thread. The keys are tested in a fixed order and the first match wins, so
     * an intent acts on only one request. Account and presence requests are posted to the handler
     * thread, while most other branches call the provider directly.
     */
    private BroadcastReceiver dialerGuiReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            Bundle b=arg1.getExtras();
            if (b!=null) {
                if (b.containsKey("requesttype")) {
                    String requestType=b.getString("requesttype");
                    if (requestType!=null && requestType.equalsIgnoreCase("signup")) {                    
                        handler.post(signupRunnable);
                    }else if (requestType!=null && requestType.equalsIgnoreCase("voicecall")) {
                        handler.post(voiceCallRunnable);
                    }else if (requestType!=null && requestType.equalsIgnoreCase("pinverification")) {
                       handler.post(pinRunnable);
                    }
                    
                } else if (b.containsKey("shownumber")) {
                    String shownumber=b.getString("shownumber");
                    sendUpdateNumber(shownumber);
                } else if (b.containsKey("startcall")) {
                    
                    String to=b.getString("startcall");
                    DialerService.startCall(DialerService.this, to, 0);    
                } else if (b.containsKey("startvideocall")) {                
                    String to=b.getString("startvideocall");
                    DialerService.startCall(DialerService.this, to, 1);    
                }else if (b.containsKey("callivr")) {
                    if (SIPProvider.getStunInfo().IVR_EXTENSION.length!=0) {
                        String to=SIPProvider.getStunInfo().IVR_EXTENSION.toString();
                        DialerService.startCall(DialerService.this, to, 0);    
                    }
                }else if (b.containsKey("callvoicemail")) {
                    if (DialerService.this.stunInfo.VOICE_MAIL_EXTENSION.length!=0) {
                        String to=DialerService.this.stunInfo.VOICE_MAIL_EXTENSION.toString();
                        DialerService.startCall(DialerService.this, to, 0);
                    }
                }else if (b.containsKey("callsupport")) {
                    if (DialerService.this.stunInfo.SUPPORT_EXTENSION.length!=0) {
                        String to=DialerService.this.stunInfo.SUPPORT_EXTENSION.toString();
                        DialerService.startCall(DialerService.this, to, 0);
                    }
                } else if (b.containsKey("acceptcall")) {                               
                    // Accepting an incoming call goes through startCall with an empty number and
                    // the provider's current call type.
                    DialerService.startCall(DialerService.this, "", DialerService.this.sipProvider.callType);                    
                }else if (b.containsKey("rejectcall")) {
                    rejectCall(DialerService.this);
                }else if (b.containsKey("sendsms")) {
                    
                    // Each recipient in "to1" gets the same text, and only while registered.
                    // Nothing is sent otherwise.
                    String[] to=b.getStringArray("to1");
                    String sms=b.getString("compose");
                    if (sipProvider!=null && SIPProvider.registered && to!=null) {
                        for (int i = 0; i < to.length; i++) {
                            sipProvider.sendSms(to[i], sms);
                        }                                                
                    }    
                } else if (b.containsKey("startsms")) {
                    
                    String to=b.getString("startsms");
                    DialerService.startSms(DialerService.this, to);    
                }else if (b.containsKey("creategroup")) {
                    String[] values=b.getStringArray("creategroup");
                    sipProvider.createGroup(values[0],values[1] );
                                        
                } else if (b.containsKey("startims")) {
                    
                    String to=b.getString("startims");
                    DialerService.startIm(DialerService.this, to);    
                }else if (b.containsKey("outgoingmessage")) {
                    String[] values=b.getStringArray("outgoingmessage");
                    // values[0] is the target and values[1] the text. The false flag marks a
                    // one-to-one message, and the group branch below passes true.
                    if (values!=null && values[0]!=null&& values[0].length()!=0) {
                        sipProvider.sendMessage(values[0],values[1],false);
                    }
                }
                else if (b.containsKey("outgoingfile")) {
                    String[] values=b.getStringArray("outgoingfile");
                    if (values!=null && values[0]!=null&& values[0].length()>1) {
                        File file=new File(values[1]);
                        if (file.exists() && file.canRead()) {
                            file.length();
                        }
                    }
                }
                else if (b.containsKey("outgoinggroupmessage")) {
                    String[] values=b.getStringArray("outgoinggroupmessage");                    
                    if (values!=null && values[0]!=null && values[0].length()!=0) {
                        sipProvider.sendMessage(values[0], values[1],true);
                    }
                }
                else if (b.containsKey("changegroupname")) {
                    String[] values=b.getStringArray("changegroupname");
                    if (values!=null && values[0]!=null && values[0].length()!=0) {
                        sipProvider.changeGroupName(values[0], values[1]);
                    }
                }
                else if (b.containsKey("addgroupmember")) {
                    String[] values=b.getStringArray("addgroupmember");
                    if (values!=null && values[0]!=null && values[0].length()!=0) {
                        sipProvider.addGroupMember(values[0], values[1]);
                    }
                }
                else if (b.containsKey("removegroupmember")) {
                    String[] values=b.getStringArray("removegroupmember");
                    if (values!=null && values[0]!=null && values[0].length()!=0) {
                        sipProvider.removeGroupMember(values[0], values[1]);
                    }
                }
                
                else if (b.containsKey("leavegroup")) {
                    String groupId=b.getString("leavegroup");
                    // Leaving a group is done by removing one's own username from it.
                    sipProvider.removeGroupMember(groupId,getUsername());
                }
                else if (b.containsKey("changestatus")) {
                    if (sipProvider!=null && SIPProvider.registered) {
                        handler.post(statusRunnable);
                    }
                }
                else if (b.containsKey("get_rate_duration")) {
                    String number=b.getString("get_rate_duration");
                    if (number!=null) {
                        requestRateDuration(number);
                    }
                }else if (b.containsKey("from_call")) {                    
                    String action=b.getString("from_call");
                    if (action=="accept") {
                        DialerService.startCall(DialerService.this, "", DialerService.this.sipProvider.callType);
                    }else if (action=="reject") {
                        rejectCall(DialerService.this);
                    }else if (action=="start_bluetooth") {
                        DialerService.this.sipProvider.audioController.startBluetooth();
                    }else if (action=="stop_bluetooth") {
                        DialerService.this.sipProvider.audioController.stopBluetooth();
                    } else if (action=="start_speaker") {
                        DialerService.this.sipProvider.audioController.startSpeaker();
                    }else if (action=="stop_speaker") {
                        DialerService.this.sipProvider.audioController.stopSpeaker();
                    }else if (action=="start_mute") {
                        DialerService.this.sipProvider.callController.mute();
                    }else if (action=="stop_mute") {
                        DialerService.this.sipProvider.callController.unmute();
                    }else if (action=="start_sound") {
                    }else if (action=="stop_sound") {
                    }
                }
                else if (b.containsKey("send_dtmf")) {
                    String keyCode=b.getString("send_dtmf");
                    // Only the first character is sent, so an empty string throws.
                    sipProvider.callController.sendDtmf(keyCode.charAt(0));
                }
                else if (b.containsKey("restart_sip_provider")) {
                    startSipProvider();
                }
                else if (b.containsKey("start_registration")) {
                    startRegistration(DialerService.this);
                }
            }
        }        
    };
    /**
     * Clears the balance display before asking for a new registration. The registration itself is
     * skipped when there is no provider.
     */
    static void startRegistration(DialerService dialerService) {
                dialerService.sendBalanceUpdate("");
        if (dialerService.sipProvider != null)
          dialerService.sipProvider.register();
    }
    /**
     * One row reused for every call-through. Its fields are overwritten before each insertCallLog.
     */
    private CallLogRow callInfo = new CallLogRow();

    public void parseCallReason(String reasonHeader) {
        ByteArray reason= new ByteArray(reasonHeader);
        ByteArray reasonText=new ByteArray(300);
        
        if (reason.iTelStrstr("Reason: ")>0) {
            reason.getStrValueUptoSlashR("text=", reasonText, 300);
        }else if (reason.iTelStrstr("RSN=")>0) {
            reason.getStrValueUptoSlashR("RSN=", reasonText, 300);
            
        }
        
    }
    /**
     * Writes only when nothing is stored, so the first value wins. If "a" is stored, a later "b"
     * is ignored.
     */
    public void saveAccess(String access) {
        String oldAccess=this.prefs.getString("access", "");
        if (oldAccess.length()==0) {
            this.prefs.edit().putString("access", access).commit();
        }
    }
   /**
    * callType is set before any branch so that placeVoipCall sees it. Status 0, which is also used
    * when there is no provider, places the call now. Status 1 starts a RegistrationWaitThread. Any
    * other status does nothing. Exceptions are printed and swallowed.
    */
   static void startCall(DialerService dialerService, String to, int type) {
        
        try {
                        
            int status=0;
            if (dialerService.sipProvider != null) {
              status = dialerService.sipProvider.getRegistrationStatus();
              dialerService.sipProvider.callType = type;
            }
            switch (status) {
            case 0:
                dialerService.placeCall(to);                  
                break;
            case 1:
                RegistrationWaitThread waitThread=new RegistrationWaitThread(dialerService);
                waitThread.start();   
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }  
    /**
     * VoIP is used when there is a network and the operator allows VoIP without call-through. For
     * call-through operators, an unregistered provider or no network forces call-through.
     * Otherwise the stored "wifion" or "gon" choice decides for Wi-Fi or mobile data, with VoIP as
     * the default. For example, registered, on Wi-Fi, with wifion set to wifi_on_call_through,
     * goes to placeCallThrough. If no branch matches, no call is placed.
     */
    private void placeCall(String number) {
        if (DeviceUtils.isNetworkAvailable(this) && !SIPProvider.getStunInfo().CALLTHROUGH && SIPProvider.getStunInfo().VOIP) {
            placeVoipCall(number);            
        }else if(SIPProvider.getStunInfo().CALLTHROUGH){
            if ((sipProvider!=null && !SIPProvider.registered) || !DeviceUtils.isNetworkAvailable(this)) {
                placeCallThrough(number);
            } else {
                if (DeviceUtils.isWifiConnected(this) && prefs.getInt("wifion", com.elvalio.mobiledialer.inaani_pro.R.id.wifi_on_voip)==com.elvalio.mobiledialer.inaani_pro.R.id.wifi_on_voip) {
                    
                    placeVoipCall(number);
                }else if (DeviceUtils.isWifiConnected(this) && prefs.getInt("wifion", com.elvalio.mobiledialer.inaani_pro.R.id.wifi_on_voip)==com.elvalio.mobiledialer.inaani_pro.R.id.wifi_on_call_through) {
                    
                    placeCallThrough(number);
                }else if (DeviceUtils.isMobileDataConnected(this) && prefs.getInt("gon", com.elvalio.mobiledialer.inaani_pro.R.id.g_on_voip)==com.elvalio.mobiledialer.inaani_pro.R.id.g_on_voip){
                    
                    placeVoipCall(number);
                }else if (DeviceUtils.isMobileDataConnected(this) && prefs.getInt("gon", com.elvalio.mobiledialer.inaani_pro.R.id.g_on_voip)==com.elvalio.mobiledialer.inaani_pro.R.id.g_on_call_through){
                    placeCallThrough(number);
                }
            }
        }
        
    }
 
    
    /**
     * dial runs on its own thread, so the call screen opens without waiting for it. Only voice
     * calls (type 0) open the screen here.
     */
    private void placeVoipCall(final String numberString) {
        Log.i("MobileDialer", numberString);
        new Thread(){
            public void run() {
                if (sipProvider!=null) {
                    sipProvider.dial(new ByteArray(numberString));
                }
            };
        }.start();
        // only voice calls (type 0) open the call screen here
        if(sipProvider!=null && sipProvider.callType == 0){
            startCallFrame("outgoing", numberString.toString());
        }
	} 
    /**
     * homekeyexit is committed as false before the activity starts.
     */
    public void startCallFrame(final String callkeyword, String numberString) {
        Intent intent = new Intent();
        intent.setClass(DialerService.this, CallFrameGUIActivity.class);
        intent.putExtra("from_dialer", callkeyword);
        intent.putExtra("number", numberString);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("homekeyexit", false).commit();
        startActivity(intent);
    }
    public void handleNoop(String string) {
        
    }
    /**
     * Uses the same open-conversation test as saveIncomingMessage. When the chat is on screen
     * nothing is shown, and otherwise the notification helper shows the sender and the text.
     */
    public void handleReceivedMessage(String sender, String msgText,
            String groupId) {
        if (SendMessageActivity.resumed 
                && ((groupId.length()==0 && sender.equalsIgnoreCase(SendMessageActivity.currentNumber))
                        ||groupId.equalsIgnoreCase(SendMessageActivity.groupId))) {
            
        }else {
            notificationHelper=NotificationHelper.getInstance(this);
            notificationHelper.showIncomingCall(sender, msgText);
        }        
    }
    /**
     * A service that a push started lives for one call. The flag is cleared and the service stops
     * itself once the call finishes.
     */
    public void notifyCallFinished() {
        broadcastDialerIntent("call_finish", "Call End");
        if (GCMMessageReceiver.startedFromPush) {
            GCMMessageReceiver.startedFromPush=false;
            DialerService.instance.stopSelf();
        }
    }
    public void stopDialogue() {
        broadcastDialerIntent("stop_dialogue", "");
    }
    public void sendUpdateNumber(String number) {
        broadcastDialpadIntent("com.elvalio.itelmobiledialer.message.update_number",number);    
    }
    public void sendEmptyNumberUpdate() {
        broadcastDialpadIntent("com.elvalio.itelmobiledialer.message.update_number","");
    }
    public void stopRinging(boolean mediaEnabled) {
        this.ringer.stopRinging(mediaEnabled);        
    }

  /**
   * Does nothing when rate queries are disabled. Otherwise the query runs on the handler thread.
   */
  public void requestRateDuration(final String number) {
    if (!SIPProvider.rateDurationEnabled) {
      return;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        sipProvider.queryRateDuration(number);        
      }
    });
  }
  
  public void sendRateDuration(String rateDuration) {
    broadcastDialpadIntent("rate_duration", rateDuration);
  }
  public void sendDisplayStatusUpdate(String status) {
      broadcastDialpadIntent("com.elvalio.itelmobiledialer.message.update_display_status", status);    
  }
  public void broadcastDisplayStatus(String status) {
      broadcastDialerIntent("display_status", status);
  }
  /**
   * The four broadcast helpers differ only in the action string. Each passes message and type to
   * MiscUtils.buildIntent and sends the result locally.
   */
  private void broadcastMessageIntent(String message, String type){
      Intent intent=MiscUtils.buildIntent("com.elvalio.itelmobiledialer.messageintent", message, type);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
  
  private void broadcastDialerIntent(String message, String type){
      Intent intent=MiscUtils.buildIntent("com.elvalio.dialer.broadcastfromdialer", message, type);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
  private void broadcastDialpadIntent(String message, String type){
      Intent intent=MiscUtils.buildIntent("com.elvalio.dialer.dialpad_intent_filter", message, type);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
  private void broadcastSplashIntent(String message, String type){
      Intent intent=MiscUtils.buildIntent("splash_intent", message, type);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
  /**
   * Empty names and the user's own username are ignored.
   */
  public void subscribeToUser(String user) {
      if (user.length()>0 && !user.equals(getUsername())) {
          messageStore.insertSubscriber(user);
      }
       
  }
    /**
     * Shows a toast and stops when the operator disallows IM. Shows another toast when not
     * registered. Otherwise it opens the chat for the given number in a new task.
     */
    static void startIm(DialerService dialerService,String to) {
        if (!dialerService.stunInfo.IM) {
            Toast.makeText(dialerService, com.elvalio.mobiledialer.inaani_pro.R.string.im_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        if (!SIPProvider.registered) {
            Toast.makeText(dialerService, com.elvalio.mobiledialer.inaani_pro.R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        }else {
            Intent intent=new Intent(dialerService,SendMessageActivity.class);
            intent.putExtra("number", to);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialerService.startActivity(intent);    
        }
    }
    /**
     * The rejection runs on its own thread, off the caller's thread.
     */
    static void rejectCall(DialerService dialerService) {
        new RejectCallThread(dialerService).start();
    }

    /**
     * When not registered, a toast is shown. When registered but there is no provider or no SMS
     * server address, nothing happens. A server port of 0 shows the missing-SMS prompt instead of
     * opening the composer.
     */
    static void startSms(DialerService dialerService,
            String number) {
        if (!SIPProvider.registered) {
            Toast.makeText(dialerService, com.elvalio.mobiledialer.inaani_pro.R.string.dialer_not_registered, Toast.LENGTH_LONG).show();            
        }else if (dialerService.sipProvider!=null &&  SIPProvider.smsServerAddress!=null) {
            if (SIPProvider.smsServerAddress.getPort()==0) {
                Toast.makeText(dialerService, dialerService.getText(com.elvalio.mobiledialer.inaani_pro.R.string.sms_missing_prompt), Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent=new Intent(dialerService,NewSMSActivity.class);
            intent.putExtra("to1", number);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialerService.startActivity(intent);
        }
    }
    /**
     * Static, so it holds no reference to a service instance and reaches the service only through
     * the static instance field. Only case 7 checks that field for null, and codes 12 and any
     * unlisted code do nothing here.
     */
    private static final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                startCall(instance, (String) msg.obj,0);
                break;
            case 2:
                startSms(instance, (String) msg.obj);        
                break;
            case 3:
                startIm(instance, (String) msg.obj);
                break;
            case 7:
                if (instance!=null) {
                    instance.stopSelf();
                    Log.i("MobileDialer", "service stopped");
                }
                    break;
            case 10:
                rejectCall(instance);
                break;
            case 11:
                 startRegistration(instance);
                break;
            case 12:
                break;
            case 13:
                instance.placeVoipCall((String) msg.obj);
                break;
            case 14:
                instance.placeCallThrough((String) msg.obj);
                break;
            default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
    /**
     * The PIN held during sign-up becomes the saved password, and the sign-up screen is told that
     * it succeeded.
     */
    public void saveSignupSuccess() {
        String password=this.prefs.getString("TEMP_PIN", "");
        this.prefs.edit().putString("password", password).commit();
        Intent intent=new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra("requesttype", "success");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);       
    }  
    /**
     * With native-dialer integration on, which is the default, a native outgoing call is cancelled
     * through setResultData(null), and the number is offered in OutgoingCallDialogue and shown on
     * the dialpad. With integration off, the native call proceeds untouched.
     */
    private BroadcastReceiver outgoingCallReceiver=new BroadcastReceiver() {     
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DialerService.this.prefs.getInt("integratewithdialer",com.elvalio.mobiledialer.inaani_pro.R.id.integrate_native_yes)==com.elvalio.mobiledialer.inaani_pro.R.id.integrate_native_yes) {
                // Either flag lets this one native call go through untouched, and both are
                // cleared, so the next native call is caught again. skipNextOutgoingCall is set by
                // suppressCallReceiver when placeCallThrough broadcasts, so the call-through dial
                // it starts is not caught and redirected again.
                if (skipNextOutgoingCall || !canPlaceCall) {
                    skipNextOutgoingCall=false;
                    canPlaceCall=true;
                }else {
                    String number=intent.getStringExtra(android.content.Intent.EXTRA_PHONE_NUMBER);
                    setResultData(null);
                    Intent i = new Intent(context, OutgoingCallDialogue.class);
                    i.putExtra("phonenumber", number);
                    sendUpdateNumber(number);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DialerService.this.startActivity(i);   
                }
            }
        }

       
    };
    /**
     * callInfo records this in the call log as kind 3 with the number and start time. The tel: URI
     * uses the number as rewritten by DialNumberBuilder, not the raw input.
     */
    private void placeCallThrough(String number) {
        // Operators without call-through get nothing: no log row and no dial.
        if (!stunInfo.CALLTHROUGH) {
            return;
        }
        callInfo.number=number;
        callInfo.timestamp=System.currentTimeMillis();
        callInfo.kind = 3;
        messageStore.insertCallLog(callInfo);
        // Cleared, outgoingCallReceiver lets the next native call (this one) through.
        DialerService.canPlaceCall = false;
        final Intent callIntent = new Intent("android.intent.action.CALL");
        Uri uri= Uri.parse(MiscUtils.newBuilder("tel:").append(DialNumberBuilder.buildDialNumber(number, prefs, true)).toString());
       
         // Global broadcast to suppressCallReceiver, which sets skipNextOutgoingCall.
         sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
         callIntent.setData(uri);
         callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         // sendBroadcast is asynchronous. The 300 ms delay gives the suppress broadcast time to be
         // handled before the native dial starts.
         handler.postDelayed(new Runnable() {            
            @Override
            public void run() { 
                startActivity(callIntent);                
            }
        }, 300);
       
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
        return this.binder;
    }
    /**
     * RINGING and any other non-idle state also count as inCall. gsmCallActive changes only while
     * the SIP call is in the 200 OK state. For example, a GSM call going off-hook during an
     * answered SIP call sets it true, and returning to idle sets it false.
     */
    private class CallStateListener extends PhoneStateListener{
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {         
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                inCall=false;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                inCall=true;
                break;
            default:
                inCall=true;
                break;
            }
            if (state==TelephonyManager.CALL_STATE_OFFHOOK && sipProvider!=null && SIPProvider.callState==CallState._200_OK ) {
                sipProvider.gsmCallActive=true;
            }else if (state==TelephonyManager.CALL_STATE_IDLE && sipProvider!=null &&SIPProvider.callState==CallState._200_OK) {
                sipProvider.gsmCallActive=false;
            }
            
        }
    };
    /**
     * Posted to the handler thread, so callers on any thread can use it.
     */
    public void showToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DialerService.this, message, Toast.LENGTH_LONG).show();
            }
        });
        
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
        
    }
    public void broadcastDisplayDuration(String duration) {
        broadcastDialerIntent("display_duration", duration);        
    }
    public Message newMessage() {
        return this.handler.obtainMessage();
    }
    public void sendRegistrationImage(boolean status) {
        Intent dialpadIntent=new Intent("com.elvalio.dialer.dialpad_intent_filter");
        dialpadIntent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(dialpadIntent);            
    }
    DialerDatabase messageStore;
    /**
     * The row's content is the targetPic argument, not message text. messageType 0 and
     * deliveryStatus -1 mark an outgoing row, in contrast to the 1 and 200 written by
     * saveIncomingMessage.
     */
    public void saveOutgoingMessage(com.elvalio.itelmobiledialer.newMessaging.Message message, String targetPic) {
        MessageRow messageRow=new MessageRow();
        messageRow.content=targetPic;
        messageRow.number=message.getUser();
        messageRow.timestamp=message.getTimeStamp();
        messageRow.messageType=0;
        messageRow.notification=1;
        messageRow.deliveryStatus=-1;
        messageRow.callerId=message.getCallID();
        messageRow.groupId = message.getGroupId();
        if (message.getGroupId().length()!=0) {
            messageStore.insertGroupMessage(messageRow);
        }else {
            messageStore.insertMessage(messageRow);    
        }        
    }
    
    /**
     * Runs only when the hash differs from the saved one. The new hash is saved at once, before
     * the posted upload runs, so a later call with the same hash does nothing even if that upload
     * did not complete.
     */
    public void downloadMyProfilePic(final String hash) {
        if (!hash.equals(this.prefs.getString("mypichash", ""))) {
            Log.i("MobileDialer", "in downloaing pro pic");
                handler.post(new Runnable() {                    
                    @Override
                    public void run() {
                        new ProfilePicHelper(DialerService.instance).sendImageUpdate(ProfilePicHelper.getProfilePicFile(DialerService.instance,null), null, SIPProvider.getStunInfo().profilePictureBaseUrl.toString(), getUsername(), getPassword(), getUsername());
                    }
                });
            this.prefs.edit().putString("mypichash", hash).commit();
            }
    }
    /**
     * The subscriber's hash is updated only after sendImageUpdate returns on the handler thread. A
     * repeat call with the same hash before then posts another transfer.
     */
    public void downloadContactPic(final String user,final String hash) {
        if (!hash.equals(messageStore.getSubscriberImageHash(user))) {
            Log.i("MobileDialer", "in downloaing pro pic");
            handler.post(new Runnable() {                    
                @Override
                public void run() {
                    new ProfilePicHelper(DialerService.instance).sendImageUpdate(ProfilePicHelper.getProfilePicFile(DialerService.instance,user), null , SIPProvider.getStunInfo().profilePictureBaseUrl.toString(), getUsername(), getPassword(), user);
                    DialerDatabase.getInstance(DialerService.instance).updateSubscriber(user, hash);
                }
            });
            }
    }
    /**
     * Notifies the message screens, stores the group and adds a system line. The line reads "Group
     * has been created" when the local user created it, and otherwise "<creator> has added you to
     * the group", using the contact name or the raw creator id.
     */
    public void onGroupCreated(String creator, String callId, String groupId, String groupName, String members, int groupType) {
        Intent intent=MiscUtils.buildIntent("com.elvalio.itelmobiledialer.messageintent",
                "com.elvalio.itelmobiledialer.message.group_created", groupId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        messageStore.insertGroup(groupId, groupName, members, groupType);
        if (creator.equals(getUsername())) {
            messageStore.insertSystemMessage(callId, groupId, "Group has been created");
        }else {
            String contactName=ContactUtils.getContactName(this, creator);
            String displayName=contactName!=null?contactName:creator;
            messageStore.insertSystemMessage(callId, groupId, displayName+" has added you to the group");
        }
    }
    /**
     * Listeners are told first and the stored group is updated afterwards.
     */
    public void onGroupInfoUpdated(String from, String groupId, String groupName, String members, int groupType, int groupStatus) {
        Intent intent=MiscUtils.buildIntent("com.elvalio.itelmobiledialer.messageintent", "update_group_info", groupId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        messageStore.updateGroup(groupId, groupName, members, groupType, groupStatus);
    }
    public void notifyGroupJoined(String from) {
        broadcastMessageIntent("group_joined", from);
    }
    public void notifyGroupNameUpdated(String from) {
        broadcastMessageIntent("update_group_name", from);
    }
    public void notifyGroupMembersUpdated(String from) {
        broadcastMessageIntent("update_group_members", from);
    }
    public void notifyGroupLeft(String from) {
        broadcastMessageIntent("group_left", from);
    }
    /**
     * instance is cleared before the receivers are unregistered, so handler work still queued sees
     * null. Each receiver registered in onCreate is unregistered here, and locks are released only
     * if held.
     */
    @Override
    public void onDestroy() {
        RootActivity.showSplash=true;
        running=false;
        stopForeground(true);
        DialerService.instance=null;
        TelephonyManager telephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerGuiReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(outgoingCallReceiver);
        unregisterReceiver(shutdownReceiver);
        unregisterReceiver(suppressCallReceiver);
        unregisterReceiver(screenReceiver);
        getApplicationContext().getContentResolver().unregisterContentObserver(contactsObserver);
        if (wifiLock!=null && wifiLock.isHeld()) {
            this.wifiLock.release();
        }
        if (cpuWakeLock!=null && cpuWakeLock.isHeld()) {
            this.cpuWakeLock.release();
        }
        new CleanupThread(this).start();
        super.onDestroy();
    }
    /**
     * On device shutdown the cleanup thread starts while the service itself keeps running.
     */
    private BroadcastReceiver shutdownReceiver=new BroadcastReceiver() {        
        @Override
        public void onReceive(Context context, Intent arg1) {
            startCleanupThread(DialerService.this);
                  
              }
          };
          
          static void startCleanupThread(DialerService dialerService) {
            new CleanupThread(dialerService).start();
          }
}
