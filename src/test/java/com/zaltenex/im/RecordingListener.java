/*
 * Implements IMListener for tests by turning each callback into one text line in events, in
 * arrival order, so assertions can compare them with literal lists. Each line starts with the
 * callback name, followed by the values the tests check. New messages and assistant lists are also
 * kept whole for field checks. describe gives one readable line per message and is shared with
 * ChatExample.
 */
package com.zaltenex.im;

import com.zaltenex.im.content.ContentStatus;
import com.zaltenex.im.content.ImageContent;
import com.zaltenex.im.message.Message;
import com.zaltenex.im.message.MessageType;
import com.zaltenex.im.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every callback as one line, and prints it when asked; keeps the messages that arrive.
 */
public class RecordingListener implements IMListener {
    /**
     * Public and mutable, so tests read and clear it directly; signedIn clears it after login.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * Only onNewMessages fills this; messages returned by history queries are not added.
     */
    public final List<Message> received = new ArrayList<>();
    /**
     * Appended to and never replaced, so repeated list changes add up.
     */
    public final List<User> assistants = new ArrayList<>();
    private final String mName;
    private final boolean mPrint;

    public RecordingListener(String name, boolean print) {
        mName = name;
        mPrint = print;
    }

    /**
     * Image messages show their URL and all others their text; the bracketed info part appears
     * only when infoKey is non-null. A text message with id 7 from Ann to 20 saying hi gives "#7
     * Ann->20 TEXT hi".
     */
    public static String describe(Message m) {
        String text = m.getContent() instanceof ImageContent ? ((ImageContent) m.getContent()).getUrl() : m.getTextContent().toString();
        String info = m.getContent().getInfoKey() == null ? "" : " [" + m.getContent().getInfoKey() + "=" + m.getContent().getInfoVal1() + "," + m.getContent().getInfoVal2() + "]";
        return "#" + m.getId() + " " + m.getSenderName() + "->" + m.getTarget() + " " + m.getContentType() + " " + text + info + (m.isRecall() ? " (recalled)" : "");
    }

    /**
     * Every callback records through here, so the list and the printout always hold the same
     * lines.
     */
    private void add(String event) {
        events.add(event);
        if (mPrint) {
            System.out.println("  [" + mName + "] " + event);
        }
    }

    @Override
    public void onStateChange(ServiceState state) {
        add("onStateChange " + state);
    }

    @Override
    public void onBeKickOut(long respCode, String respMsg) {
        add("onBeKickOut " + respCode + " " + respMsg);
    }

    @Override
    public void onLoginFail(int code, long respCode, String respMsg) {
        // code is left out; the line holds only respCode and respMsg.
        add("onLoginFail " + respCode + " " + respMsg);
    }

    @Override
    public void onLoginSuccess(String address, int port) {
        add("onLoginSuccess " + address + ":" + port);
    }

    @Override
    public void onMessageStatusChange(Message message) {
        // Status events name a message by reqSeq, while recall events below use its id.
        add("onMessageStatusChange " + message.getReqSeq() + " " + message.getStatus());
    }

    @Override
    public void onMessageRecallChange(Message message) {
        add("onMessageRecallChange " + message.getId() + " " + message.isRecall() + " " + message.getRecallNickname());
    }

    @Override
    public void onMessageContentStatusChange(Message message, ContentStatus contentStatus) {
        add("onMessageContentStatusChange " + message.getReqSeq() + " " + contentStatus);
    }

    @Override
    public void onMessageLoadProgress(Message message, long progress, long total) {
        add("onMessageLoadProgress " + message.getReqSeq() + " " + progress + "/" + total);
    }

    @Override
    public void onQueryMessagesFail(int respCode, String respMsg) {
        add("onQueryMessagesFail " + respCode + " " + respMsg);
    }

    @Override
    public void onQueryMessagesSuccess(boolean isNoMoreData, long targetUid, List<Message> msgList) {
        // A header line with the count, then one indented line per message, so a query adds size +
        // 1 events.
        add("onQueryMessagesSuccess " + isNoMoreData + " " + targetUid + " " + msgList.size());
        for (Message message : msgList) {
            add("  " + describe(message));
        }
    }

    @Override
    public void onNewMessages(MessageType messageType, long target, List<Message> msgList) {
        received.addAll(msgList);
        for (Message message : msgList) {
            // One event per message rather than one per batch, each tagged with the batch's type
            // and target.
            add("onNewMessages " + messageType + " " + target + " " + describe(message));
        }
    }

    @Override
    public void onAssistantMultiTalkChange(boolean multiTalkEnable) {
        add("onAssistantMultiTalkChange " + multiTalkEnable);
    }

    @Override
    public void onAssistantListChange(List<User> assistantList) {
        assistants.addAll(assistantList);
        add("onAssistantListChange " + assistantList.size());
    }

    @Override
    public void onForceSwitchConversation(long localAssistantUid) {
        add("onForceSwitchConversation " + localAssistantUid);
    }

    @Override
    public void onRoomAllChatEnableUpdate(boolean allChatEnable, boolean changed) {
        add("onRoomAllChatEnableUpdate " + allChatEnable + " " + changed);
    }

    @Override
    public void onRoomMyChatEnableUpdate(boolean myChatEnable, long disableTime) {
        add("onRoomMyChatEnableUpdate " + myChatEnable + " " + disableTime);
    }

    @Override
    public void onRoomTimeLimitUpdate(long sendMsgInterval) {
        add("onRoomTimeLimitUpdate " + sendMsgInterval);
    }

    @Override
    public void onRoomLengthLimitUpdate(long maxMsgLength) {
        add("onRoomLengthLimitUpdate " + maxMsgLength);
    }

    @Override
    public void onNetworkState(int networkState) {
        add("onNetworkState " + networkState);
    }
}
