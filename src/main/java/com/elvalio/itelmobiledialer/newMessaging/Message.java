package com.elvalio.itelmobiledialer.newMessaging;

import java.io.Serializable;

/**
 * One instant message or group command in MessageQueue, kept in MSG_QUEUE.txt between runs.
 */
public class Message implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * MessageQueue switches on these ordinals, so the order is fixed. On the sending side a type is
     * what the queue sends next for the message; on the receiving side it is what arrived.
     */
    public enum MessageType {
        // recognised by neither switch
        IM_NONE,
        // 1: a message sent, resent until 100 Trying or a final response arrives
        IM_SEND,
        // 2: a message received; 200 OK is resent until its ACK arrives
        IM_RECV,
        // 3: 100 Trying received for a sent message
        IM_100_TRYING,
        // 4: 100 Trying to send; updateDeliveryStatus sends it at once, so it never waits in the queue
        IM_100_TRYING_SEND,
        // 5: 200 OK received for a sent message or group command
        IM_200_OK_RECV,
        // 6: a final response other than 200 received
        IM_ERROR_RECV,
        // 7: ACK to send for a final response, sent once
        IM_ACK_SEND,
        // 8: ACK received for a 200 OK sent
        IM_ACK_RECV,
        // 9: a group create, query or leave sent, resent until answered
        IM_GROUP_SEND,
        // 10: a group create or leave received; 200 OK is sent once
        IM_GROUP_RECV,
        // 11: a group update (subject, add, remove) sent, resent until answered
        IM_GROUP_UPDATE_SEND,
        // 12: a group update received; answered once and applied
        IM_GROUP_UPDATE_RECV
    }

    public enum MessageStatus {
        IM_SEND_TRYING, IM_GROUP_CREATE, IM_GROUP_UPDATE_SUBJECT_CHANGE, IM_GROUP_UPDATE_ADD,
        IM_GROUP_UPDATE_REMOVE, IM_GROUP_QUERY, IM_GROUP_LEAVE
    }

    public String callID;
    public String msgContent;
    public String multiPartNumber;
    public boolean isSuccessful;
    public boolean multiPart;
    public MessageType msgType;
    private MessageStatus msgStatus;
    private String fromUser;
    private String fromTag;
    private String toTag;
    private String branch;
    private String user;
    // The group fields start empty: callers test their length to tell a group message.
    private String groupId = "";
    private String groupName = "";
    private String groupMembers = "";
    private int sequenceNumber;
    private long timeStamp;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public void setMsgType(MessageType msgType) {
        this.msgType = msgType;
    }

    public MessageStatus getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(MessageStatus msgStatus) {
        this.msgStatus = msgStatus;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getFromTag() {
        return fromTag;
    }

    public void setFromTag(String fromTag) {
        this.fromTag = fromTag;
    }

    public String getToTag() {
        return toTag;
    }

    public void setToTag(String toTag) {
        this.toTag = toTag;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(String groupMembers) {
        this.groupMembers = groupMembers;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
