/*
 * Holds SIP instant and group-control messages in a list that is saved to a private file, and runs
 * a thread that resends each entry until it is marked successful. handleIncoming parses a raw SIP
 * buffer and matches it to a queued entry by Call-ID. It then either hands the message to
 * SIPProvider callbacks or marks the entry done. sendMultiPart and queueControlMessage build
 * outgoing messages. All of these add through enqueue, which replaces any entry with the same
 * Call-ID, trims successful entries at the limit, saves the list and interrupts the thread.
 * Nothing is sent until startProcessor has started the thread; each adding path calls it
 * afterwards.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The instance is itself the sending thread: run holds the send loop, and startProcessor and
 * stopProcessor start and end it.
 */
public class MessageQueue extends Thread{

    /**
     * Count of entries, kept equal to queue.size() by enqueue and set from the restored list in
     * the constructor.
     */
    private int queueSize;

    /**
     * Static, so it is shared by every instance; it only rises to meet the count, except after a
     * trim in enqueue, where it drops to what is left.
     */
    private static int queueLimit = 100;

    private Context context;

    private MultiPartBuffer multiPartBuffer;

    /**
     * Volatile because run reads it in its loop while startProcessor and stopProcessor write it
     * from other threads.
     */
    private volatile boolean running = false;

    private List<Message> queue;

    private SIPProvider sipProvider;

    /**
     * Pre-incremented by both senders, so the first message gets 1 and numbers are shared between
     * text and control messages.
     */
    private int sequenceCounter;

    /**
     * Scratch buffers reused by handleIncoming while it holds the lock on this; other callers must
     * not touch them without that lock.
     */
    private ByteArray headerBuffer = new ByteArray();
    ByteArray fieldBuffer = new ByteArray(1400);
    ByteArray contentBuffer = new ByteArray(2000);

    public MessageQueue(Context context, SIPProvider sipProvider) {

        this.context = context;
        this.multiPartBuffer = new MultiPartBuffer();
        this.sipProvider = sipProvider;

        try {
            // Restores the list written by saveQueue, which is the serializable synchronized
            // wrapper. If the file is missing or unreadable, the exception is swallowed and queue
            // stays null.
            ObjectInputStream inputStream = new ObjectInputStream(this.context.openFileInput("MSG_QUEUE.txt"));
            queue = (List<Message>) inputStream.readObject();
            inputStream.close();
        } catch (Exception e) {
        }

        // First run or failed restore: start with an empty synchronized list, since run, enqueue
        // and handleIncoming use it from different threads.
        if (queue == null) {
            queue = Collections.synchronizedList(new ArrayList<Message>());
        }

        queueSize = queue.size();

        // Example: 130 restored entries with the default 100 raise the limit to 130, so the limit
        // is never below what was loaded.
        if (queueSize > queueLimit)  queueLimit = queueSize;
    }

    /**
     * Returns the queued entry with this Call-ID, setting only its group id when a non-empty one
     * came in. Otherwise it builds a new Message from the parsed fields and does not queue it; the
     * caller decides that. groupId and groupName must be non-null because their length is read. A
     * null status keeps the Message default.
     */
    private Message findOrCreateMessage(String fromUser, String toUser, String fromTag, String toTag, String branch,
                                        String uniqueId, String content, long timeStamp, int sequenceNumber, Message
                                                .MessageType messageType, Message.MessageStatus status, String groupId,
                                        String groupName, String groupMembers) {
        // Walks a copy so that changes made by enqueue or run during the loop cannot upset the
        // iteration.
        for (Message message : new ArrayList<>(queue)) {

            if (message.callID.equals(uniqueId)) {

                if (groupId.length() != 0) {
                    message.setGroupId(groupId);
                }

                return message;
            }
        }

        Message newMessage = new Message();

        newMessage.setCallID(uniqueId);
        newMessage.setFromUser(fromUser);
        newMessage.setFromTag(fromTag);
        newMessage.setMsgContent(content);
        newMessage.setSequenceNumber(sequenceNumber);
        newMessage.setTimeStamp(timeStamp);
        newMessage.setToTag(toTag);
        newMessage.setMsgType(messageType);
        newMessage.setBranch(branch);
        newMessage.setUser(toUser);

        if (groupId.length() != 0) {
            newMessage.setGroupId(groupId);
        }

        if(groupName.length() != 0) {
            newMessage.setGroupName(groupName);
        }

        newMessage.setGroupMembers(groupMembers);

        if (status != null) {
            newMessage.setMsgStatus(status);
        }

        return newMessage;
    }

    // unique within a millisecond too: the parts of a long message are made together
    private static int uniqueCounter;

    /**
     * Example: at millisecond 1234, user "bob" and counter 6, this returns "1234bob7". The counter
     * keeps ids distinct when several parts are made in the same millisecond.
     */
    public static synchronized String makeUniqueId(String username) {
        return Long.toString(System.currentTimeMillis()) + username + ++uniqueCounter;
    }

    /**
     * Synchronized on this, the same lock handleIncoming holds, so the two never interleave their
     * list edits.
     */
    private synchronized void enqueue(Message message) {

        int i;
        int queuePos = -1;

        String callId = message.callID;

        // Finds an older copy of this Call-ID. It is removed so each Call-ID appears at most once
        // and the new state moves to the end.
        for (i = 0;i < queue.size();i++) {
            Message queued = queue.get(i);

            if (queued.callID.equals(callId)) {
                queuePos = i;
                break;
            }
        }

        if (queuePos != -1) {
            queue.remove(queuePos);
            queueSize--;
        }

        // At the limit, scans from the oldest entry, drops successful ones and stops once fewer
        // than 100 remain. Unsuccessful entries are never dropped here, so the count can stay at
        // or above the limit.
        if (queueSize >= queueLimit) {

            for (i = 0;i < queue.size();i++) {

                if (queue.get(i). isSuccessful) {
                    queue.remove(i);

                    queueSize--;

                    if (queueSize < 100) {
                        break;
                    }
                }
            }

            // Example: limit 100 and 100 entries whose first is successful gives 99 after one
            // removal, so the limit becomes 99. Adding then makes 100, and the check below raises
            // the limit back to 100.
            queueLimit = queueSize;
        }

        queueSize++;

        queue.add(message);

        if (queueSize > queueLimit)  queueLimit = queueSize;

        // Every add rewrites the whole list to disk before waking the sender.
        saveQueue();

        // Wakes run from its long idle sleep or its 160 ms pause, so the new entry goes out on the
        // next pass.
        interrupt();

        Log.i("zarek", "bal sal queue size " + queueLimit + " crnt size " + queueSize + " exists " + queuePos);
    }

    /**
     * Parses one SIP request or response, resolves it to a Message and acts on it by type. Returns
     * that message. Returns null when a response or acknowledgement matches no usable queued
     * entry; the queue is left as it was, and the sender is not started on that path.
     */
    public Message handleIncoming(ByteArray buffer, int sequenceNumber, Message.MessageType incomingMessageType, Message
            .MessageStatus messageStatus) {

        // The whole parse holds this lock because fieldBuffer, contentBuffer and headerBuffer are
        // shared fields.
        synchronized (this) {

            String callId;
            final String from;
            final String fromTag;
            final String toTag;
            final String user;
            String body = "";
            String groupId;
            String groupName;
            String groupMembers;
            String branch;
            long timeStamp;
            String contentLength = "Content-Length: ";
            String groupcreator = "X-GroupCreator: ";
            int crAtIndex;

            // Both buffers are reset before each field read so no earlier field's text carries
            // over.
            fieldBuffer.reset();
            contentBuffer.reset();

            buffer.getStrValueUptoSlashR("Call-ID: ", fieldBuffer, 150);
            callId = fieldBuffer.toString();

            fieldBuffer.reset();
            contentBuffer.reset();

            buffer.getStrValueUptoSlashR("From:", fieldBuffer, 500);

            // The tag is searched only inside the From value, not the whole message, so the To tag
            // cannot be picked up here.
            fieldBuffer.getStrValueUptoSlashR("tag=", contentBuffer, 74);
            fromTag = contentBuffer.toString();

            fieldBuffer.reset();
            contentBuffer.reset();

            buffer.getStrValueUptoSlashR("To:", fieldBuffer, 500);

            fieldBuffer.getStrValueUptoSlashR("tag=", contentBuffer, 74);
            // When To carries no tag, a local one is made from "555" and two random-number
            // appends.
            if (contentBuffer.isEmpty()) {

                contentBuffer.append("555");
                sipProvider.appendRandomNumber(contentBuffer);
                sipProvider.appendRandomNumber(contentBuffer);
            }

            toTag = contentBuffer.toString();

            fieldBuffer.reset();
            buffer.getStrValueUptoSlashR("branch=", fieldBuffer, 99);
            branch = fieldBuffer.toString();

            fieldBuffer.reset();
            buffer.getStrValueUptoSlashR("Timestamp: ", fieldBuffer, 150);

            // The Timestamp header becomes the message time, and for multi-part messages it is the
            // key that groups the parts. When the header is missing or not a number, the current
            // time is used.
            if (!fieldBuffer.isEmpty())
            {
                try {
                    timeStamp = Long.parseLong(fieldBuffer.toString().trim());
                } catch (NumberFormatException numberFormatException) {
                    timeStamp = System.currentTimeMillis();
                }
            } else {
                timeStamp = System.currentTimeMillis();
            }

            fieldBuffer.reset();

            int contentLengthInt;
            buffer.getStrValueUptoSlashR(contentLength, fieldBuffer, 150);
            String contentLengthText = fieldBuffer.toString();

            Log.i("MobileDialer", "Content Length: " + contentLengthText);
            contentBuffer.reset();

            // Locates the body from the Content-Length header. The buffer is copied first so the
            // cursor moves on the copy, not on the caller's buffer.
            contentBuffer.copy(buffer);

            try
            {
                contentLengthInt = Integer.parseInt(contentLengthText.trim());
                if (contentLengthInt > 0) {
                    // Skips the key, the value text and four more bytes, the CRLF CRLF that ends
                    // the headers when Content-Length is the last header. Example:
                    // "Content-Length: 5\r\n\r\nhello" moves 16+1+4 past the key's index, then 5
                    // bytes, "hello", are taken. A length of zero leaves body empty.
                    contentBuffer.forward(contentBuffer.iTelStrstr(contentLength) + contentLength.length() + contentLengthText.length() + 4);
                    fieldBuffer.reset();
                    fieldBuffer.append(contentBuffer, contentLengthInt);

                    Log.i("MobileDialer", "Message Content: temp: " + contentBuffer.toString());

                    try {
                        // Decodes as UTF-8, falling back to the platform default charset if that
                        // throws.
                        body = new String(fieldBuffer.getBytes(), "UTF-8");
                    } catch (Exception e1) {
                        body = new String(fieldBuffer.getBytes());
                    }

                    Log.i("MobileDialer", "Message Content: " + body.toString());
                }
            } catch (Exception e) {
                // When the length is not a number or the copy fails, the text after the first
                // blank line is taken instead.
                contentBuffer.reset();
                buffer.getStrValueUptoSlashR("\r\n\r\n", contentBuffer, 1000);

                try {
                    body = new String(contentBuffer.getBytes(), "UTF-8");
                } catch (Exception e1) {
                    body = new String(contentBuffer.getBytes());
                }

                Log.i("MobileDialer", "Message Content2: " + body.toString());
            }

            fieldBuffer.reset();
            contentBuffer.reset();
            // The user is the To URI before "@", for example "bob" from "To: <sip:bob@host>". The
            // From user below is read the same way.
            buffer.getStrValueUptoSlashR("To: <sip:", fieldBuffer, 150);
            crAtIndex = fieldBuffer.iTelStrstr("@");

            contentBuffer.append(fieldBuffer, crAtIndex).toString();
            user = contentBuffer.toString();

            fieldBuffer.reset();
            contentBuffer.reset();
            buffer.getStrValueUptoSlashR("From: <sip:", fieldBuffer, 150);
            crAtIndex = fieldBuffer.iTelStrstr("@");
            contentBuffer.append(fieldBuffer, crAtIndex).toString();
            from = contentBuffer.toString();

            fieldBuffer.reset();
            buffer.getStrValueUptoSlashR("X-GroupID: ", fieldBuffer, 150);
            groupId = fieldBuffer.toString();

            fieldBuffer.reset();
            buffer.getStrValueUptoSlashR("Subject: ", fieldBuffer, 150);
            groupName = fieldBuffer.toString();

            fieldBuffer.reset();
            buffer.getStrValueUptoSlashR("X-Members: ", fieldBuffer, 1000);
            groupMembers = fieldBuffer.toString();

            // Checked before findOrCreateMessage. A 1 means the object returned next is the queued
            // entry, not a new one.
            int existsInQueue = 0;
            Message recoveredMessage;

            List<Message> tempqueue = new ArrayList<>(queue);
            Iterator<Message> iterator = tempqueue.iterator();

            while (iterator.hasNext()) {
                recoveredMessage = iterator.next();

                if (recoveredMessage.callID.equals(callId)) {
                    existsInQueue = 1;
                }
            }

            buffer.toString();
            recoveredMessage = findOrCreateMessage(from, user, fromTag, toTag, branch, callId, body, timeStamp,
                    sequenceNumber, incomingMessageType, messageStatus, groupId, groupName, groupMembers);

            // case values are Message.MessageType ordinals
            switch (incomingMessageType.ordinal()) {

                // A message not seen before is delivered once through onMessageReceived. A repeat
                // with the same Call-ID is only queued again, so retransmissions are not shown
                // twice.
                case 2:

                    if (existsInQueue == 0) {

                        // The multi-part header reads "part/total". For example "2/3" gives
                        // currentId 2 and totalParts 3; anything malformed gives 0 and 0.
                        if (buffer.iTelStrstr("X-iTelMultiPartIM: ") != -1) {

                            headerBuffer.reset();
                            new ByteArray(buffer).getStrValueUptoSlashR("X-iTelMultiPartIM: ", headerBuffer, 1000);

                            String[] parts = headerBuffer.toString().split("/");

                            int currentId = 0;
                            int totalParts = 0;

                            if (parts.length == 2) {
                                try {
                                    int parsedId = Integer.parseInt(parts[0].trim());
                                    int parsedTotal = Integer.parseInt(parts[1].trim());
                                    currentId = parsedId;
                                    totalParts = parsedTotal;
                                } catch (NumberFormatException numberFormatException) {
                                    currentId = 0;
                                    totalParts = 0;
                                }
                            }

                            // Parts are keyed by timestamp. The first stored part's Call-ID is
                            // reused, so every part is reported under one Call-ID with msgContent
                            // holding all parts so far in part order. The buffer is cleared once
                            // the count of parts equals the total.
                            callId = multiPartBuffer.getCallIdOrDefault(callId, timeStamp);
                            multiPartBuffer.addPart(timeStamp, currentId, body, callId);
                            recoveredMessage.msgContent = multiPartBuffer.assemble(timeStamp);
                            multiPartBuffer.clearIfComplete(timeStamp, totalParts);
                        }

                        Log.i("zaek", "from tovin vai " + timeStamp + " " + callId);
                        sipProvider.onMessageReceived(callId, recoveredMessage);
                    }

                    // Queued as unsuccessful so run keeps sending for it.
                    recoveredMessage.isSuccessful = false;
                    enqueue(recoveredMessage);

                    Log.i("zarek", "zarek noob got message" + recoveredMessage.msgContent + " caller id " + recoveredMessage.callID);

                    break;
                // Only a queued entry still of type IM_SEND is acted on; anything else returns
                // null.
                case 3:

                    if (existsInQueue == 0) {
                        return null;
                    } else if (existsInQueue == 1 && recoveredMessage.msgType != Message.MessageType.IM_SEND) {
                        return null;
                    }

                    // The type change below makes a repeated response skip this, so status 100 is
                    // reported once. The entry is changed in place in the list and is not saved
                    // again.
                    if (recoveredMessage.msgType != Message.MessageType.IM_100_TRYING) {
                        sipProvider.updateDeliveryStatus(recoveredMessage.callID.toString(), (short) 100, (recoveredMessage
                                .getGroupId().length() != 0));
                    }

                    recoveredMessage.msgType = Message.MessageType.IM_100_TRYING;
                    recoveredMessage.isSuccessful = true;

                    Log.i("zarek", "zarek noob got " + incomingMessageType + " for " + recoveredMessage.msgContent
                            + " caller id " + recoveredMessage.callID);
                    break;
                // For group control statuses, each handler runs once, guarded by isSuccessful,
                // which is then set.
                case 5:

                    if (recoveredMessage.getMsgStatus() == Message.MessageStatus.IM_GROUP_CREATE) {

                        if (!recoveredMessage.isSuccessful) {
                            sipProvider.handleGroupCreate(recoveredMessage.getFromUser(), recoveredMessage.getCallID(),
                                    recoveredMessage.getGroupId(), recoveredMessage.getGroupName(),
                                    recoveredMessage.getGroupMembers(), 1);

                            recoveredMessage.isSuccessful = true;
                        }

                    } else if (recoveredMessage.getMsgStatus() == Message.MessageStatus
                            .IM_GROUP_UPDATE_SUBJECT_CHANGE) {

                        if (!recoveredMessage.isSuccessful) {

                            sipProvider.handleGroupSubjectChange(recoveredMessage);

                            recoveredMessage.isSuccessful = true;
                        }

                    } else if (recoveredMessage.getMsgStatus() == Message
                            .MessageStatus.IM_GROUP_UPDATE_ADD) {

                        if (!recoveredMessage.isSuccessful) {
                            sipProvider.handleGroupMemberAdd(recoveredMessage);
                            recoveredMessage.isSuccessful = true;
                        }

                    } else if (recoveredMessage.getMsgStatus() == Message
                            .MessageStatus.IM_GROUP_UPDATE_REMOVE) {

                        if (!recoveredMessage.isSuccessful) {
                            sipProvider.handleGroupMemberRemove(recoveredMessage);
                            recoveredMessage.isSuccessful = true;
                        }

                    } else if (recoveredMessage.getMsgStatus() == Message.MessageStatus.IM_GROUP_QUERY) {

                        // The group query counts as valid only when an X-GroupCreator header
                        // exists and, after its key is skipped, equals this user's name. Otherwise
                        // valid stays 0.
                        fieldBuffer.reset();

                        int isvalid = (buffer.getStrUptoSlashR(groupcreator, fieldBuffer, 150)) ? 1 : 0;
                        int valid = 0;

                        if (isvalid != 0) {
                            fieldBuffer.forward(groupcreator.length());
                            String creator = fieldBuffer.toString();

                            if (creator.equals(sipProvider.username.toString())) {
                                valid = 1;
                            }
                        }

                        sipProvider.handleGroupQuery(recoveredMessage.getCallID(), recoveredMessage.getGroupId(), groupName, groupMembers, valid);

                        recoveredMessage.isSuccessful = true;
                    } else {

                        boolean grpMsg = true;

                        // Reports 200 when the incoming type is IM_200_OK_RECV and 404 otherwise.
                        // An entry already turned into IM_ACK_SEND is not reported again.
                        if (recoveredMessage.msgType != Message.MessageType.IM_ACK_SEND) {
                            sipProvider.updateDeliveryStatus(recoveredMessage.callID
                                            .toString(),
                                    (incomingMessageType != Message.MessageType.IM_200_OK_RECV) ? (short) 404
                                            : (short) 200,
                                    (recoveredMessage.getGroupId().length() == 0) ? false : grpMsg
                            );

                        }

                        // Turned into an unsuccessful IM_ACK_SEND and queued again so run sends
                        // it.
                        recoveredMessage.msgType = Message.MessageType.IM_ACK_SEND;
                        recoveredMessage.isSuccessful = false;

                        enqueue(recoveredMessage);
                        Log.i("zarek", "zarek noob got " + incomingMessageType + " for " +
                                recoveredMessage.msgContent + " caller id " + recoveredMessage.callID);
                    }
                    break;
                case 6:

                    // The same handling as the case above, except that group control messages are
                    // only marked successful and no handler is called.
                    if (recoveredMessage.getMsgStatus() == Message.MessageStatus.IM_GROUP_CREATE
                            || recoveredMessage.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE
                            || recoveredMessage.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD
                            || recoveredMessage.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE
                            || recoveredMessage.getMsgStatus() == Message.MessageStatus.IM_GROUP_QUERY) {

                        if (!recoveredMessage.isSuccessful) {
                            recoveredMessage.isSuccessful = true;
                        }
                    } else {

                        if (recoveredMessage.msgType != Message.MessageType.IM_ACK_SEND) {
                            sipProvider.updateDeliveryStatus(recoveredMessage.callID
                                            .toString(), (
                                            incomingMessageType != Message.MessageType.IM_200_OK_RECV) ? (short) 404
                                            : (short) 200,
                                    recoveredMessage.getGroupId().length() != 0
                            );
                        }

                        recoveredMessage.msgType = Message.MessageType.IM_ACK_SEND;
                        recoveredMessage.isSuccessful = false;

                        enqueue(recoveredMessage);
                        Log.i("zarek", "zarek noob got " + incomingMessageType + " for " +
                                recoveredMessage.msgContent + " caller id " + recoveredMessage.callID);

                    }
                    break;
                // Marks the entry done. With no queued entry, the new object is discarded and null
                // is returned.
                case 8:
                    recoveredMessage.isSuccessful = true;

                    if (existsInQueue == 0) {
                        return null;
                    } else {
                        Log.i("zarek", "zarek noob got ack for " + recoveredMessage.msgContent + " caller id " +
                                recoveredMessage.callID);
                    }

                    break;
                // Queued before the handlers run. A group leave is handled on every arrival; other
                // messages create the group only on first sight, with the name "Group" when
                // Subject was empty.
                case 10:
                    recoveredMessage.isSuccessful = false;
                    enqueue(recoveredMessage);

                    if (recoveredMessage.getMsgStatus() == Message.MessageStatus.IM_GROUP_LEAVE) {
                        sipProvider.handleGroupLeave(recoveredMessage);
                    } else if (existsInQueue == 0) {
                        String temp = "Group";

                        if (recoveredMessage.getGroupName().length() != 0) {
                            temp = recoveredMessage.getGroupName();
                        }

                        sipProvider.handleGroupCreate(recoveredMessage.getFromUser(), recoveredMessage.getCallID(),
                                recoveredMessage.getGroupId(), temp, recoveredMessage.getGroupMembers(), 0);
                    }

                    break;
                // Only queued as unsuccessful, so run picks it up on its next pass.
                case 12:

                    recoveredMessage.isSuccessful = false;
                    enqueue(recoveredMessage);
                    buffer.toString();
                    break;
                default:
                    break;
            }

            // Reached by every case that did not return null, so whatever was queued gets sent.
            startProcessor();

            return recoveredMessage;
        }
    }

    /**
     * Splits msgContent into 425-character parts. Each part gets its own Call-ID, from tag, branch
     * and sequence number, but all share one timestamp, which the receiver uses to regroup them.
     * msgContent must be non-empty, since get(0) below fails on an empty part list.
     */
    public void sendMultiPart(String toUser, String msgContent, long oldTimeStamp, boolean isGroupMessage) {
        String recipient = new String(toUser);
        long currentTimeMillis;

        // Capacity is the rounded-up part count. Example: 1000 characters gives (1000+424)/425 = 3
        // parts of 425, 425 and 150.
        ArrayList<String> messageParts = new ArrayList<>((msgContent.length() + 425
                - 1) / 425);

        int startIndex = 0;
        while (startIndex < msgContent.length()) {

            messageParts.add(msgContent.substring(startIndex, Math.min(msgContent.length(),
                    startIndex + 425)));
            startIndex += 425;
        }

        ArrayList<Message> multiPartMessageList = new ArrayList<>();
        currentTimeMillis = System.currentTimeMillis();

        int partIndex = 0;

        for (String messageContent : messageParts) {
            Message messageToSend = new Message();
            messageToSend.setCallID(makeUniqueId(sipProvider
                    .username.toString()));

            messageToSend.setFromUser(sipProvider.username.toString());

            ByteArray tempBuffer = new ByteArray();
            tempBuffer.append("111");
            sipProvider.appendRandomNumber(tempBuffer);

            messageToSend.setFromTag(tempBuffer.toString());
            messageToSend.setMsgContent(messageContent);
            messageToSend.setMsgStatus(Message.MessageStatus.IM_SEND_TRYING);
            messageToSend.setMsgType(Message.MessageType.IM_SEND);
            messageToSend.setSequenceNumber(++sequenceCounter);
            // The shared timestamp is read once before the loop so every part carries the same
            // value.
            messageToSend.setTimeStamp(currentTimeMillis);
            messageToSend.setToTag(sipProvider.getToTag());
            messageToSend.setUser(recipient);

            if (isGroupMessage) {
                messageToSend.setGroupId(recipient);
            }

            ByteArray branchBuffer = new ByteArray();
            branchBuffer.append("z9hG4bK21584");
            sipProvider.appendRandomNumber(branchBuffer);

            messageToSend.setBranch(branchBuffer.toString());

            // Only split messages get a part label such as "1/3"; a single part is sent without
            // it.
            if (messageParts.size() > 1) {
                messageToSend.multiPart = true;
                StringBuilder partNumber = new StringBuilder("");
                partIndex++;
                partNumber.append(partIndex).append("/").append(messageParts.size());
                messageToSend.multiPartNumber = partNumber.toString();
            }

            multiPartMessageList.add(messageToSend);
        }

        StringBuilder combinedContentBuilder = new StringBuilder();

        for (Message message : multiPartMessageList) {
            enqueue(message);
            combinedContentBuilder.append(message.msgContent);
        }

        startProcessor();

        // The callback gets a clone of the first part holding the joined text, so the queued first
        // part keeps its own 425-character content.
        Message firstMessage = multiPartMessageList.get(0);
        Message cloneMessage = (Message) firstMessage.clone();
        cloneMessage.msgContent = combinedContentBuilder.toString();
        sipProvider.onMessageQueued(cloneMessage, msgContent);
    }

    /**
     * Builds and queues one group control message. Null status or type leave the Message defaults,
     * while the group fields are always set.
     */
    public void queueControlMessage(String user, String groupName, String groupId, String groupMembers,
                                   Message.MessageStatus messageStatus,
                                    Message.MessageType messageType) {
        int sequenceNumber = ++sequenceCounter;

        Message msg2send = new Message();
        msg2send.setCallID(makeUniqueId(sipProvider.username.toString()));
        msg2send.setFromUser(sipProvider.username.toString());

        ByteArray tempbuffer = new ByteArray();
        tempbuffer.append("111");
        sipProvider.appendRandomNumber(tempbuffer);

        msg2send.setFromTag(tempbuffer.toString());

        if (messageStatus != null) msg2send.setMsgStatus(messageStatus);
        if (messageType != null) msg2send.setMsgType(messageType);

        msg2send.setSequenceNumber(sequenceNumber);
        msg2send.setTimeStamp(System.currentTimeMillis());
        msg2send.setToTag(sipProvider.getToTag());
        msg2send.setUser(user);
        msg2send.setGroupId(groupId);
        msg2send.setGroupName(groupName);
        msg2send.setGroupMembers(groupMembers);

        ByteArray branchBuffer = new ByteArray();
        branchBuffer.append("z9hG4bK21584");
        sipProvider.appendRandomNumber(branchBuffer);

        msg2send.setBranch(branchBuffer.toString());

        enqueue(msg2send);

        startProcessor();
    }

    /**
     * Serializes the whole list to the private file. Any failure is swallowed, so the file can lag
     * behind the list in memory.
     */
    public void saveQueue() {
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(context.openFileOutput("MSG_QUEUE.txt", Context.MODE_PRIVATE));
            outputStream.writeObject(queue);
            outputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Starts the thread only when it is neither flagged running nor alive.
     */
    public synchronized void startProcessor() {
        if (!running && !isAlive()) {
            running = true;
            start();
            Log.i("zarek", "zarek here startMessageProcessor");
        }
    }

    /**
     * interrupt ends any sleep, join waits for the loop to see running false, and the list is
     * saved after the last pass.
     */
    public synchronized void stopProcessor() {
        if (running) {
            running = false;
            interrupt();

            try {
                join();
            } catch (InterruptedException e) {
            }
            saveQueue();

            Log.i("zarek", "zarek here stopMessageProcessor");
        }
    }

    /**
     * Each pass walks a copy of the list from newest to oldest and sends every unsuccessful entry.
     * Some types are marked successful after one send; the rest are sent again each pass until
     * handleIncoming marks them.
     */
    @Override
    public void run() {
        running = true;

        while (running) {
            List<Message> temp = new ArrayList<>(queue);
            Log.i("zarek", "zarek pro p");

            boolean empty = true;

            // Newest first, so the parts of a long message go out last part first; the receiver
            // orders them by part number.
            for (int i = temp.size() - 1; i >= 0; i--) {

                // The pause comes before the success check, so every entry, sent or not, costs a
                // second. Five entries make a pass of about five seconds.
                if (!SIPProvider.noSendDelay) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        // enqueue's wake-up, for a message this pass does not hold: kept, so
                        // that the pass ends in a new one instead of the long sleep
                        Thread.currentThread().interrupt();
                    }
                }

                final Message message2send = temp.get(i);

                // Entries done by a response or an earlier send are skipped but stay in the list
                // until enqueue trims them.
                if (message2send.isSuccessful) continue;

                empty = false;

                Log.i("zarek", new StringBuilder().append("zarek pro processesing ").append(message2send.msgType)
                        .append(" for ").append(message2send.msgContent).append(" caller id ").append(message2send.callID).toString());

                sipProvider.sendMessage(message2send);

                // case values are Message.MessageType ordinals
                switch (message2send.msgType.ordinal()) {

                    case 1:
                        Log.i("zarek", new StringBuilder().append("zarek noob sending ").append(message2send.getMsgContent()).append(" caller id ").append(message2send.callID).toString());
                        break;
                    case 2:
                        sipProvider.sendMessage(message2send);

                        Log.i("zarek", "zarek noob sending ok for " + message2send.msgContent + " caller id " + message2send.callID);
                        break;
                    case 7:

                        Log.i("zarek", new StringBuilder().append("zarek noob sending ack for ").append(message2send.msgContent).append(" caller id ").append(message2send.callID).toString());
                        message2send.isSuccessful = true;
                        break;
                    case 9:

                        Log.i("zarek", new StringBuilder().append("zarek noob sending ").append(message2send.getMsgContent()).append(" caller id ").append(message2send.callID).toString());
                        break;
                    case 10:

                        Log.i("zarek", new StringBuilder().append("zarek noob sending ok for ").append(message2send.msgContent).append(" caller id ").append(message2send.callID).toString());
                        message2send.isSuccessful = true;
                        break;
                    case 11:

                        Log.i("zarek", new StringBuilder().append("zarek noob sending ack for ").append(message2send.msgContent).append(" caller id ").append(message2send.callID).toString());
                        break;
                    // Local group changes for subject, add and remove are applied when the message
                    // is sent, then the entry is marked done.
                    case 12:

                        sipProvider.sendMessage(message2send);

                        if (!message2send.isSuccessful) {

                            if (message2send.getMsgStatus() == Message
                                    .MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
                                sipProvider.handleGroupSubjectChange(message2send);
                            }

                            if (!message2send.isSuccessful) {
                                if (message2send.getMsgStatus() == Message
                                        .MessageStatus.IM_GROUP_UPDATE_ADD) {
                                    sipProvider.handleGroupMemberAdd(message2send);
                                } else {
                                    if (!message2send.isSuccessful) {
                                        if (message2send.getMsgStatus() == Message
                                                .MessageStatus.IM_GROUP_UPDATE_REMOVE) {
                                            sipProvider.handleGroupMemberRemove(message2send);
                                            Log.i("zarek",
                                                    "zarek noob was here " + message2send.callID);
                                        }

                                    }
                                }
                            }
                        }

                        Log.i("zarek", "zarek noob sending ack for " + message2send.msgContent + " caller id " + message2send.callID);
                        message2send.isSuccessful = true;
                        break;
                    default:
                        break;
                }
            }

            // After a pass with nothing to send, sleeps about 24.8 days (Integer.MAX_VALUE ms)
            // until enqueue or stopProcessor interrupts; otherwise it waits 160 ms before the next
            // pass.
            try {
                if (empty) {
                    Thread.sleep(Integer.MAX_VALUE);
                } else {
                    Thread.sleep(160);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
