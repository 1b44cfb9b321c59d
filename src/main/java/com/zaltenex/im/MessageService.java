/*
 * Wraps a native instant-messaging library behind a Java API. The constructor creates a native
 * context handle, and every later call passes that handle back. The callback methods take raw
 * bytes and integer codes, turn them into Java objects through MessageFactory, UserFactory or JSON
 * parsing, and forward them to each registered IMListener. A NetworkWatcher feeds connectivity
 * changes both to the native context and to listeners. The expected order is: construct,
 * addListener, login, then queries and sends, and finally destroy; a listener added late misses
 * the events that came before it.
 */
package com.zaltenex.im;

import android.content.Context;
import android.text.TextUtils;

import com.zaltenex.im.content.ContentStatus;
import com.zaltenex.im.message.Message;
import com.zaltenex.im.message.MessageFactory;
import com.zaltenex.im.message.MessageStatus;
import com.zaltenex.im.message.MessageType;
import com.zaltenex.im.user.RoleType;
import com.zaltenex.im.user.User;
import com.zaltenex.im.user.UserFactory;
import com.hqwx.android.highavailable.dns.DirtyAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService {

    private final static String TAG = "MessageService";
    //正式im域名
    private final static String IM_HOST = "im.chat.example";
    //调试环境im地址
    private final static String IM_DEBUG_HOST = "203.0.113.50";
    /**
     * Copy-on-write set: adding the same listener twice keeps one entry. The fan-out loops iterate
     * a snapshot, so a listener may add or remove listeners during a callback without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArraySet<IMListener> mListeners;
    /**
     * Starts as LOADING; onStateChange overwrites it with each reported state, which is null for
     * an unknown code.
     */
    private ServiceState mState;
    /**
     * Handle returned by nativeInit and passed as the first argument to every native method.
     */
    private long mContext;
    private NetworkWatcher mNetworkWatcher;
    private IMLog imLog;
    /**
     * Address from the last onLoginSuccess, used by onStateChange for the FAIL report. It stays
     * null until a login succeeds and is never reset.
     */
    private String mHostAddress = null;
    private boolean isDebug;



    static {
        // If loading fails, the error is only printed, so the class still loads and the first
        // native call then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("hqim");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the native context first, because the host config and the network callback both need
     * mContext. The watcher starts last, so no network change is forwarded before the handle
     * exists. Must run on a thread with a Looper, since NetworkWatcher creates its Handler on the
     * constructing thread.
     */
    public MessageService(Context context, int orgId, String appId, String appKey, RoleType roleType, String logDir, IMLog imLog, boolean isDebug) {
        mListeners = new CopyOnWriteArraySet<>();
        mState = ServiceState.LOADING;
        this.imLog = imLog;
        this.isDebug = isDebug;
        imLog.i(TAG, "init, " + orgId + ", " + appId + ", " + roleType + "," + isDebug);

        // appId and appKey are passed as platform-charset bytes, which is UTF-8 on Android; logDir
        // is passed as a Java String.
        mContext = nativeInit(orgId, appId.getBytes(), appKey.getBytes(), roleType.value(), logDir);
        if (isDebug) {
            // In debug mode, registers IM_DEBUG_HOST for IM_HOST on port 80 and again on 443, with
            // one call per port.
            nativeAddHostConfig(mContext, IM_HOST.getBytes(), IM_DEBUG_HOST.getBytes(), 80);
            nativeAddHostConfig(mContext, IM_HOST.getBytes(), IM_DEBUG_HOST.getBytes(), 443);
        }

        // Each connectivity change goes first to the native context and then to every listener, in
        // that order.
        mNetworkWatcher = new NetworkWatcher(new NetworkWatcher.Listener() {
            @Override
            public void onNetworkStatusChanged(int networkStatus) {
                nativeSetNetworkStatus(mContext, networkStatus);
                for (IMListener li : mListeners) {
                    li.onNetworkState(networkStatus);
                }
            }
        }, imLog);
        mNetworkWatcher.start(context);
    }

    /**
     * Stops the watcher before uninit. Stop nulls the watcher's context, which turns any pending
     * debounced update into a no-op, so no late broadcast reaches nativeSetNetworkStatus on the
     * released handle. Listeners are cleared first, so nothing is notified during teardown. This
     * must be the last call, because imLog is nulled afterwards.
     */
    public void destroy() {
        imLog.i(TAG, "uninit");
        mNetworkWatcher.stop();
        mListeners.clear();
        nativeUninit(mContext);
        imLog = null;
    }

    public void addListener(IMListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(IMListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns the native result code unchanged. The token is sent as platform-charset bytes and,
     * unlike uid, topSid and subSid, is not logged.
     */
    public int login(long uid, String token, long topSid, long subSid) {
        imLog.i(TAG, "login " + uid + ", " + topSid + "," + subSid);

        return nativeLogin(mContext, uid, token.getBytes(), topSid, subSid);
    }

    public int logout() {
        imLog.i(TAG, "logout");
        return nativeLogout(mContext);
    }

    /**
     * An unknown code gives null from ServiceState.from, and that null is stored and passed to
     * listeners as is. On FAIL after an earlier login success with address A, A is reported as
     * dirty for IM_HOST. Each later FAIL reports A again, because mHostAddress is kept.
     */
    private void onStateChange(int st) {
        imLog.i(TAG, "onStateChange: " + st);
        ServiceState state = ServiceState.from(st);
        this.mState = state;
        if (state == ServiceState.FAIL && !TextUtils.isEmpty(mHostAddress)) {
            DirtyAddress.reportDirtyAddress(IM_HOST, mHostAddress);
        }
        for (IMListener li: mListeners) {
            li.onStateChange(state);
        }
    }

    /**
     * Decodes the reason text with the platform charset before fan-out.
     */
    private void onBeKickOut(long respCode, byte[] respMsgData) {
        String respMsg = new String(respMsgData);
        for (IMListener li: mListeners) {
            li.onBeKickOut(respCode, respMsg);
        }
    }

    private void onLoginFail(int code, long respCode, byte[] respMsgData) {
        String respMsg = new String(respMsgData);
        for (IMListener li: mListeners) {
            li.onLoginFail(code,respCode, respMsg);
        }
    }

    private void onLoginSuccess(byte[] address, int port) {
        String ip = new String(address);
        // Stored before listeners are told, so a FAIL raised from within a listener can already
        // report this address.
        mHostAddress = ip;
        for (IMListener li : mListeners) {
            li.onLoginSuccess(ip, port);
        }
    }

    public User getUserInfo(long uid) {
        byte[] data = nativeGetUserInfo(mContext, uid);
        return UserFactory.createUser(data);
    }

    public int getTotalUnreadMessageCount() {
        return nativeGetTotalUnreadMessageCount(mContext);
    }

    /**
     * Expects a JSON array of uid/count objects; e.g. [{"uid":7,"count":3},{"uid":9,"count":1}]
     * gives {7=3, 9=1}. A repeated uid keeps its last count. Never returns null: null data gives
     * an empty map, and a parse error returns the entries read before the bad item.
     */
    public Map<Long, Integer> getDetailUnreadMessageCount() {
        Map<Long, Integer> counts = new HashMap<>();
        byte[] data = nativeGetDetailUnreadMessageCount(mContext);
        if (data != null) {
            String str = new String(data);
            imLog.d(TAG, "getDetailUnreadMessageCount: " + str);
            try {
                JSONArray array = new JSONArray(str);
                for (int index = 0; index < array.length(); index++) {
                    JSONObject item = array.getJSONObject(index);
                    long uid = item.getLong("uid");
                    int count = item.getInt("count");
                    counts.put(uid, count);
                }
            } catch (JSONException e) {
                imLog.w(TAG, "parse getDetailUnreadMessageCount fail: " + str);
            }
        } else {
            imLog.w(TAG, "getDetailUnreadMessageCount return null");
        }
        return counts;
    }

    /**
     * Returns the Message that MessageFactory builds from the native reply bytes; the full content
     * is logged.
     */
    public Message sendMessage(MessageType messageType, long target, String msgContent) {
        imLog.i(TAG, "sendMessage " + target + ", " + msgContent + "," + messageType.value);
        byte[] data = nativeSendMessage(mContext, messageType.value(), target, msgContent.getBytes());
        return MessageFactory.createMessage(data);
    }

    /**
     * Unlike the other send methods, passes msgContent, key and jsonValue as Java Strings rather
     * than byte arrays, and takes no MessageType.
     */
    public Message sendMessageAddInfo(long target, String msgContent, String key, String jsonValue, int index) {
        imLog.i(TAG, "sendMessage " + target + ", " + msgContent + "," + key + ","+ jsonValue +"," + index);
        byte[] data = nativeSendMessageAddInfo(mContext, target, msgContent, key, jsonValue, index);
        return MessageFactory.createMessage(data);
    }

    public Message sendSticker(MessageType messageType, long target, String stickerId) {
        imLog.i(TAG, "sendSticker " + target + ", " + stickerId + "," + messageType.value);
        byte[] data = nativeSendSticker(mContext, messageType.value(), target, stickerId.getBytes());
        return MessageFactory.createMessage(data);
    }

    /**
     * url and ext must both be non-null, since each is converted with getBytes.
     */
    public Message sendImage(MessageType messageType, long target, String url, int width, int height, String ext) {
        imLog.i(TAG, "sendImage " + target + ", " + url);
        byte[] data = nativeSendImage(mContext, messageType.value(), target, url.getBytes(), width, height, ext.getBytes());
        return MessageFactory.createMessage(data);
    }

    /**
     * Returns nothing and builds no Message, unlike the send methods.
     */
    public void resendMessage(MessageType messageType, long target, long msgId) {
        nativeResendMessage(mContext, messageType.value(), target, msgId);
    }

    /**
     * Builds a partial Message holding only reqSeq, type, target and status; every other field
     * keeps its Message default. The same instance goes to each listener, so a listener that
     * mutates it affects the ones after it.
     */
    private void onMessageStatusChange(int type, long target, long reqSeq, int status) {
        Message msg = new Message();
        msg.setReqSeq(reqSeq);
        msg.setType(MessageType.from(type));
        msg.setTarget(target);
        msg.setStatus(MessageStatus.from(status));
        for (IMListener li : mListeners) {
            li.onMessageStatusChange(msg);
        }
    }

    /**
     * Identifies the message by id rather than reqSeq, and also carries the recall flag and the
     * nickname decoded from bytes.
     */
    private void onMessageRecallChange(int type, long target, long id, boolean isRecall, byte[] nickName) {
        Message msg = new Message();
        msg.setId(id);
        msg.setType(MessageType.from(type));
        msg.setTarget(target);
        msg.setRecall(isRecall);
        msg.setRecallNickname(new String(nickName));
        for (IMListener li : mListeners) {
            li.onMessageRecallChange(msg);
        }
    }

    /**
     * Same partial Message as onMessageStatusChange, but the status is passed separately as a
     * ContentStatus and is not set on the message.
     */
    private void onMessageContentStatusChange(int type, long target, long reqSeq, int status) {
        Message msg = new Message();
        msg.setReqSeq(reqSeq);
        msg.setType(MessageType.from(type));
        msg.setTarget(target);
        ContentStatus contentStatus = ContentStatus.from(status);

        for (IMListener li : mListeners) {
            li.onMessageContentStatusChange(msg, contentStatus);
        }
    }

    /**
     * Forwards raw counts; e.g. current 512 with total 2048 means a quarter is done, but no ratio
     * is computed here.
     */
    private void onMessageContentProgressChange(int type, long target, long reqSeq, long current, long total) {
        Message msg = new Message();
        msg.setReqSeq(reqSeq);
        msg.setType(MessageType.from(type));
        msg.setTarget(target);
        for (IMListener li: mListeners) {
            li.onMessageLoadProgress(msg, current, total);
        }
    }

    public void queryMessages(MessageType type, long target) {
        imLog.i(TAG, "queryMessages " + type+ ", " + target);
        // The native return code is dropped, so this method reports nothing itself.
        nativeQueryMessages(mContext, type.value(), target);
    }

    private void onQueryMessagesFail(int respCode, byte[] respMsgData) {
        // A missing message reaches listeners as null, not as an empty string.
        String respMsg = respMsgData != null ? new String(respMsgData) : null;
        imLog.w(TAG, "onQueryMessagesFail " + respCode + ", " + respMsg);
        for (IMListener li : mListeners) {
            li.onQueryMessagesFail(respCode, respMsg);
        }
    }

    /**
     * Expects an object such as {"isNoMoreData":false,"partnerId":42,"msgList":[...]}.
     * isNoMoreData and partnerId are required; msgList is optional, and an absent one gives an
     * empty list. On null data or any parse error, only a warning is logged and no listener is
     * called. All listeners share one list instance.
     */
    private void onQueryMessagesSuccess(byte[] data) {
        if (data == null) {
            imLog.w(TAG, "onQueryMessagesSuccess data is null");
            return;
        }
        String str = new String(data);
        imLog.d(TAG, "onQueryMessagesSuccess: " + str);
        try {
            JSONObject obj = new JSONObject(str);
            boolean isNoMoreData = obj.getBoolean("isNoMoreData");
            long targetUid = obj.getLong("partnerId");
            List<Message> msgList = new ArrayList<>();
            if (obj.has("msgList")) {
                JSONArray array = obj.getJSONArray("msgList");
                msgList.addAll(MessageFactory.createMessages(array));
            }
            for (IMListener li : mListeners) {
                li.onQueryMessagesSuccess(isNoMoreData, targetUid, msgList);
            }
        } catch (JSONException e) {
            imLog.w(TAG, "parse onQueryMessagesSuccess fail: " + str);
        }
    }

    private void onNewMessages(int type, long target, byte[] data) {
        // Uses the byte-array overload of createMessages, whereas onQueryMessagesSuccess parses
        // the JSON itself first.
        List<Message> msgList = MessageFactory.createMessages(data);
        for (IMListener li : mListeners) {
            li.onNewMessages(MessageType.from(type), target, msgList);
        }
    }

    public boolean isAssistantEnable() {
        return nativeIsAssistantEnable(mContext);
    }

    public boolean isAssistantMultiTalkEnable() {
        return nativeIsAssistantMultiTalkEnable(mContext);
    }

    public int getAssistantMessageMaxLength() {
        return nativeGetAssistantMessageMaxLength(mContext);
    }

    public List<User> getAssistantList() {
        byte[] data = nativeGetAssistantList(mContext);
        return UserFactory.createUsers(data);
    }

    /**
     * Returns whatever uid the native side gives; no choice is made in Java.
     */
    public long getRandomAssistantUid() {
        return nativeGetAssistantUid(mContext);
    }

    public List<Message> openConversation(MessageType type, long target) {
        imLog.i(TAG, "openConversation " + target);
        byte[] data = nativeOpenConversation(mContext, type.value(), target);
        return MessageFactory.createMessages(data);
    }

    public void closeConversation(MessageType type, long target) {
        imLog.i(TAG, "closeConversation " + target);
        nativeCloseConversation(mContext, type.value(), target);
    }

    /**
     * Like the other assistant and room callbacks below, this one only logs and fans out, with no
     * conversion.
     */
    void onAssistantMultiTalkChange(boolean enable) {
        imLog.i(TAG, "onAssistantMultiTalkChange: " + enable);
        for (IMListener li : mListeners) {
            li.onAssistantMultiTalkChange(enable);
        }
    }

    void onAssistantListChange(byte[] data) {
        // Converted once; all listeners share the resulting list.
        List<User> userList = UserFactory.createUsers(data);
        for (IMListener li: mListeners) {
            li.onAssistantListChange(userList);
        }
    }

    void onForceSwitchConversation(long targetUid) {
        imLog.i(TAG, "onForceSwitchConversation " + targetUid);
        for (IMListener li: mListeners) {
            li.onForceSwitchConversation(targetUid);
        }
    }

    /**
     * Null native data returns null. All five keys must also be present with the right types: a
     * JSON that lacks, say, banExpTime makes the whole result null, with the parse error only
     * printed.
     */
    public RoomChatSetting getRoomChatSetting() {
        imLog.i(TAG, "getRoomChatSetting");
        byte[] bytes = nativeGetRoomChatSetting(mContext);
        if (bytes == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(new String(bytes));
            boolean disabledDiscuss = json.getBoolean("disabledDiscuss");
            long sendMsgInterval = json.getLong("sendMsgInterval");
            long maxMsgLength = json.getLong("maxMsgLength");
            // The JSON key is banned, not isBanned.
            boolean isBanned = json.getBoolean("banned");
            long banExpTime = json.getLong("banExpTime");

            RoomChatSetting setting = new RoomChatSetting();
            setting.setDisabledDiscuss(disabledDiscuss);
            setting.setSendMsgInterval(sendMsgInterval);
            setting.setMaxMsgLength(maxMsgLength);
            setting.setBanned(isBanned);
            setting.setBanExpTime(banExpTime);

            return setting;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    void onRoomAllChatEnableUpdate(boolean enable, boolean changed) {
        imLog.i(TAG, "onRoomAllChatEnableUpdate " + enable + "," + changed);
        for (IMListener li: mListeners) {
            li.onRoomAllChatEnableUpdate(enable, changed);
        }
    }

    /**
     * timeStamp reaches listeners as their disableTime argument.
     */
    void onRoomMyChatEnableUpdate(boolean enable, long timeStamp) {
        imLog.i(TAG, "onRoomMyChatEnableUpdate " + enable + ", " + timeStamp);
        for (IMListener li: mListeners) {
            li.onRoomMyChatEnableUpdate(enable, timeStamp);
        }
    }

    void onRoomTimeLimitUpdate(long sendMsgInterval) {
        imLog.i(TAG, "onRoomTimeLimitUpdate " + sendMsgInterval);
        for (IMListener li: mListeners) {
            li.onRoomTimeLimitUpdate(sendMsgInterval);
        }
    }

    void onRoomLengthLimitUpdate(long maxMsgLength) {
        imLog.i(TAG, "onRoomLengthLimitUpdate " + maxMsgLength);
        for (IMListener li: mListeners) {
            li.onRoomLengthLimitUpdate(maxMsgLength);
        }
    }

    /**
     * Every native method after nativeInit takes the handle it returned as its first argument.
     */
    private native long nativeInit(int orgId, byte[] appId, byte[] appKey, int roleType, String logDir);
    private native int nativeUninit(long mContext);
    private native int nativeLogin(long mContext, long uid, byte[] token, long topSid, long subSid);
    private native int nativeLogout(long mContext);
    private native byte[] nativeGetUserInfo(long mContext, long uid);
    private native int nativeGetTotalUnreadMessageCount(long mContext);
    private native byte[] nativeGetDetailUnreadMessageCount(long mContext);
    private native byte[] nativeSendMessage(long mContext, int type, long target, byte[] msgContent);
    private native byte[] nativeSendMessageAddInfo(long mContext, long target, String msgContent, String key, String jsonStr, int index);
    private native byte[] nativeSendSticker(long mContext, int type, long target, byte[] stickerId);
    private native byte[] nativeSendImage(long mContext, int type, long target, byte[] url, int width, int height, byte[] ext);
    private native void nativeResendMessage(long mContext, int type, long target, long messageId);
    private native int nativeQueryMessages(long mContext, int type, long target);
    private native byte[] nativeGetRoomChatSetting(long mContext);
    private native boolean nativeIsAssistantEnable(long mContext);
    private native boolean nativeIsAssistantMultiTalkEnable(long mContext);
    private native byte[] nativeGetAssistantList(long mContext);
    private native long nativeGetAssistantUid(long mContext);
    private native int nativeGetAssistantMessageMaxLength(long mContext);
    private native byte[] nativeOpenConversation(long mContext, int type, long target);
    private native void nativeCloseConversation(long mContext, int type, long target);
    private native void nativeSetNetworkStatus(long mContext, int netState);
    private native void nativeAddHostConfig(long mContext,byte[] host, byte[] ip, int port);

    public interface MsgAddInfo{
        //回复消息
        String MSGADDINFO_QUOTEREPLY = "msgaddinfo_quotereply";
        //公告消息
        String MSGADDINFO_NOTIFY = "msgaddinfo_notify";
    }
}
