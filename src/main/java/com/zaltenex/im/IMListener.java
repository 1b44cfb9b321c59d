/*
 * Callback contract to which MessageService forwards its events: connection state and login
 * results, message status, recall, content transfer and query results, assistant and room chat
 * rule changes, and network state. MessageService calls each registered listener in turn for each
 * event it forwards. No method has a default body, so an implementer must provide all of them.
 */
package com.zaltenex.im;

import com.zaltenex.im.content.ContentStatus;
import com.zaltenex.im.message.Message;
import com.zaltenex.im.message.MessageType;
import com.zaltenex.im.user.User;

import java.util.List;

public interface IMListener {
    /**
     * state is null when the reported code has no matching ServiceState constant.
     */
    void onStateChange(ServiceState state);

    void onBeKickOut(long respCode, String respMsg);

    void onLoginFail(int code, long respCode, String respMsg);

    void onLoginSuccess(String address, int port);

    void onMessageStatusChange(Message message);

    void onMessageRecallChange(Message message);

    void onMessageContentStatusChange(Message message, ContentStatus contentStatus);

    void onMessageLoadProgress(Message message, long progress, long total);

    /**
     * respMsg is null when no message bytes were supplied.
     */
    void onQueryMessagesFail(int respCode, String respMsg);

    void onQueryMessagesSuccess(boolean isNoMoreData, long targetUid, List<Message> msgList);

    void onNewMessages(MessageType messageType, long target, List<Message> msgList);

    void onAssistantMultiTalkChange(boolean multiTalkEnable);

    void onAssistantListChange(List<User> assistantList);

    void onForceSwitchConversation(long localAssistantUid);

    void onRoomAllChatEnableUpdate(boolean allChatEnable, boolean changed);

    void onRoomMyChatEnableUpdate(boolean myChatEnable, long disableTime);

    void onRoomTimeLimitUpdate(long sendMsgInterval);

    void onRoomLengthLimitUpdate(long maxMsgLength);

    void onNetworkState(int networkState);
}
