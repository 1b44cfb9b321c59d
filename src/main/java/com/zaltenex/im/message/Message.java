/*
 * Mutable model of one chat message: ids, send time, delivery status, recall flag, conversation
 * type and target, a sender User, a Content payload and optional ext text. MessageFactory fills it
 * field by field from JSON. The sender getters and setSenderIcon forward to the held User. The
 * content accessors read whichever Content subclass was set.
 */
package com.zaltenex.im.message;

import com.zaltenex.im.content.Content;
import com.zaltenex.im.content.ContentType;
import com.zaltenex.im.content.TextContent;
import com.zaltenex.im.user.RoleType;
import com.zaltenex.im.user.User;

public class Message {
    private long id = 0;
    private long reqSeq = 0;
    private long sendTime = 0;
    /**
     * Until set, a message reads as SEND_FAIL, P2P, not recalled, with id, sequence, time and
     * target all 0.
     */
    private MessageStatus status = MessageStatus.SEND_FAIL;
    private boolean recall = false;

    private MessageType type = MessageType.P2P;
    private long target = 0;

    /**
     * Starts as an empty User so the forwarding sender getters work immediately; MessageFactory
     * fills this instance in place rather than replacing it.
     */
    private User sender = new User();
    private Content content = null;
    private CharSequence ext = null;
    private String recallNickname;

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getReqSeq() {
        return reqSeq;
    }

    public void setReqSeq(long reqSeq) {
        this.reqSeq = reqSeq;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public boolean isRecall() {
        return recall;
    }

    public void setRecall(boolean recall) {
        this.recall = recall;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public long getTarget() {
        return target;
    }

    public void setTarget(long target) {
        this.target = target;
    }

    public long getSenderUid() {
        return sender.getUid();
    }

    public RoleType getSenderRole() {
        return sender.getRole();
    }

    public CharSequence getSenderName() {
        return sender.getName();
    }

    public void setSenderIcon(int icon){
        sender.setIcon(icon);
    }

    public int getSenderIcon(){
        return sender.getIcon();
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    /**
     * Null content or any non-text payload, such as an ImageContent, yields an empty string rather
     * than null.
     */
    public CharSequence getTextContent() {
        if (content instanceof TextContent) {
            TextContent textContent = (TextContent) content;
            return textContent.getText();
        }
        return "";
    }

    /**
     * Unlike getTextContent this dereferences content directly, so setContent must first have been
     * called with a non-null value.
     */
    public ContentType getContentType() {
        return content.getType();
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public CharSequence getExt() {
        return ext;
    }

    public void setExt(CharSequence ext) {
        this.ext = ext;
    }

    public void setRecallNickname(String nickName) {
        this.recallNickname =nickName;
    }

    public String getRecallNickname() {
        return recallNickname;
    }
}
