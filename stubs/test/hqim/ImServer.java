// Stand-in for the native core libhqim and the IM server (see README).
package hqim;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.os.Handler;
import android.os.Looper;

import com.zaltenex.im.MessageService;
import com.zaltenex.im.NetworkWatcher;
import com.zaltenex.im.ServiceState;
import com.zaltenex.im.content.ContentStatus;
import com.zaltenex.im.content.ContentType;
import com.zaltenex.im.message.MessageStatus;
import com.zaltenex.im.message.MessageType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native core libhqim and the IM server behind it, neither of which can be had
 * here. It is a Robolectric shadow of MessageService's native methods, registered in
 * robolectric.properties: each MessageService gets one instance (a client), and the static state
 * is one in-process server shared by every client. Replies reach a client as its own callbacks,
 * posted to the main looper as a network reply would arrive. The static methods at the end are
 * the server side, called by the example and the tests.
 */
@Implements(MessageService.class)
public class ImServer {

    public static final int ERR_TOKEN = 401;
    public static final int ERR_KICKED = 409;
    public static final int ERR_NOT_SIGNED_IN = 403;
    private static final String DEFAULT_ADDRESS = "127.0.0.1";
    private static final int LOGIN_PORT = 443;

    private static final Map<Long, ImServer> sClients = new LinkedHashMap<>();
    private static final Map<Long, JSONObject> sUsers = new HashMap<>();
    /** Per room: disabledDiscuss (0 or 1), sendMsgInterval, maxMsgLength. */
    private static final Map<Long, long[]> sRooms = new HashMap<>();
    /** banExpTime per "room:uid". */
    private static final Map<String, Long> sBans = new HashMap<>();
    private static final Random sRandom = new Random();
    private static List<Long> sAssistants = new ArrayList<>();
    private static boolean sMultiTalk = false;
    private static int sAssistantMaxLength = 0;
    private static long sNextHandle = 1;
    private static long sNextMessageId = 1;

    @RealObject
    private MessageService mService;
    private long mHandle;
    private int mRoleType;
    private final Map<Integer, String> mHosts = new HashMap<>();
    /** 0 while signed out. */
    private long mUid;
    private long mRoom;
    private boolean mOnline = true;
    private long mReqSeq;
    /** Messages per conversation "type:target", oldest first. */
    private final Map<String, List<JSONObject>> mHistory = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> mUnread = new LinkedHashMap<>();
    private final Set<String> mOpen = new HashSet<>();

    @Implementation
    protected long nativeInit(int orgId, byte[] appId, byte[] appKey, int roleType, String logDir) {
        mHandle = sNextHandle++;
        mRoleType = roleType;
        sClients.put(mHandle, this);
        return mHandle;
    }

    @Implementation
    protected int nativeUninit(long context) {
        sClients.remove(mHandle);
        return 0;
    }

    @Implementation
    protected void nativeAddHostConfig(long context, byte[] host, byte[] ip, int port) {
        mHosts.put(port, new String(ip));
    }

    @Implementation
    protected int nativeLogin(long context, long uid, byte[] token, long topSid, long subSid) {
        if (token.length == 0) {
            post("onLoginFail", from(int.class, 1), from(long.class, (long) ERR_TOKEN),
                    from(byte[].class, "empty token".getBytes()));
            post("onStateChange", from(int.class, ServiceState.FAIL.value));
            return ERR_TOKEN;
        }
        for (ImServer other : sClients.values()) {
            if (other != this && other.mUid == uid) {
                other.mUid = 0;
                other.post("onBeKickOut", from(long.class, (long) ERR_KICKED),
                        from(byte[].class, "signed in on another client".getBytes()));
            }
        }
        mUid = uid;
        mRoom = topSid;
        if (!sUsers.containsKey(uid)) {
            sUsers.put(uid, profile(uid, String.valueOf(uid), "", mRoleType));
        }
        postConnected();
        return 0;
    }

    @Implementation
    protected int nativeLogout(long context) {
        if (mUid == 0) {
            return ERR_NOT_SIGNED_IN;
        }
        mUid = 0;
        mRoom = 0;
        return 0;
    }

    @Implementation
    protected void nativeSetNetworkStatus(long context, int netState) {
        boolean online = netState != NetworkWatcher.Status.Disconnected;
        if (online == mOnline) {
            return;
        }
        mOnline = online;
        if (mUid == 0) {
            return;
        }
        if (online) {
            postConnected();
        } else {
            post("onStateChange", from(int.class, ServiceState.FAIL.value));
        }
    }

    @Implementation
    protected byte[] nativeGetUserInfo(long context, long uid) {
        JSONObject user = sUsers.get(uid);
        return user == null ? null : user.toString().getBytes();
    }

    @Implementation
    protected int nativeGetTotalUnreadMessageCount(long context) {
        int total = 0;
        for (List<JSONObject> messages : mUnread.values()) {
            total += messages.size();
        }
        return total;
    }

    @Implementation
    protected byte[] nativeGetDetailUnreadMessageCount(long context) throws JSONException {
        Map<Long, Integer> counts = new LinkedHashMap<>();
        for (List<JSONObject> messages : mUnread.values()) {
            for (JSONObject message : messages) {
                long sender = message.getJSONObject("sender").getLong("uid");
                counts.put(sender, counts.getOrDefault(sender, 0) + 1);
            }
        }
        JSONArray array = new JSONArray();
        for (Map.Entry<Long, Integer> entry : counts.entrySet()) {
            array.put(new JSONObject().put("uid", entry.getKey()).put("count", entry.getValue()));
        }
        return array.toString().getBytes();
    }

    @Implementation
    protected byte[] nativeSendMessage(long context, int type, long target, byte[] msgContent) throws JSONException {
        return send(newMessage(type, target, ContentType.TEXT, new String(msgContent)));
    }

    @Implementation
    protected byte[] nativeSendMessageAddInfo(long context, long target, String msgContent, String key, String jsonStr, int index) throws JSONException {
        JSONObject message = newMessage(MessageType.ROOM.value, target, ContentType.TEXT, msgContent);
        message.put("msgAddInfo", new JSONObject().put("infoKey", key).put("infoVal1", jsonStr).put("infoVal2", index));
        return send(message);
    }

    @Implementation
    protected byte[] nativeSendSticker(long context, int type, long target, byte[] stickerId) throws JSONException {
        return send(newMessage(type, target, ContentType.Sticker, new String(stickerId)));
    }

    /**
     * A url naming a local file is uploaded when the message goes out; an http(s) url is sent as it
     * is. ext is not kept.
     */
    @Implementation
    protected byte[] nativeSendImage(long context, int type, long target, byte[] url, int width, int height, byte[] ext) throws JSONException {
        String imageUrl = new String(url);
        JSONObject message = newMessage(type, target, ContentType.IMAGE, "");
        message.put("msgAddInfo", new JSONObject().put("imageURL", imageUrl).put("thumbnailURL", imageUrl)
                .put("imageWidth", width).put("imageHeight", height));
        if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
            message.put("fileInfo", new JSONObject().put("imageURL", "").put("status", ContentStatus.LOADING.value));
        }
        return send(message);
    }

    @Implementation
    protected void nativeResendMessage(long context, int type, long target, long messageId) throws JSONException {
        for (JSONObject message : history(conversation(type, target))) {
            if (message.getLong("id") == messageId && message.getInt("status") == MessageStatus.SEND_FAIL.value) {
                transmit(message);
            }
        }
    }

    /**
     * The whole history comes in one page.
     */
    @Implementation
    protected int nativeQueryMessages(long context, int type, long target) throws JSONException {
        if (mUid == 0) {
            post("onQueryMessagesFail", from(int.class, ERR_NOT_SIGNED_IN),
                    from(byte[].class, "not signed in".getBytes()));
            return ERR_NOT_SIGNED_IN;
        }
        JSONObject reply = new JSONObject().put("isNoMoreData", true).put("partnerId", target);
        List<JSONObject> messages = history(conversation(type, target));
        if (!messages.isEmpty()) {
            reply.put("msgList", new JSONArray(messages));
        }
        post("onQueryMessagesSuccess", from(byte[].class, reply.toString().getBytes()));
        return 0;
    }

    @Implementation
    protected byte[] nativeGetRoomChatSetting(long context) throws JSONException {
        if (mUid == 0) {
            return null;
        }
        long[] room = sRooms.getOrDefault(mRoom, new long[3]);
        long banExpTime = sBans.getOrDefault(mRoom + ":" + mUid, 0L);
        return new JSONObject().put("disabledDiscuss", room[0] != 0).put("sendMsgInterval", room[1])
                .put("maxMsgLength", room[2]).put("banned", banExpTime != 0).put("banExpTime", banExpTime)
                .toString().getBytes();
    }

    @Implementation
    protected boolean nativeIsAssistantEnable(long context) {
        return !sAssistants.isEmpty();
    }

    @Implementation
    protected boolean nativeIsAssistantMultiTalkEnable(long context) {
        return sMultiTalk;
    }

    @Implementation
    protected byte[] nativeGetAssistantList(long context) {
        return assistantList();
    }

    @Implementation
    protected long nativeGetAssistantUid(long context) {
        return sAssistants.isEmpty() ? 0 : sAssistants.get(sRandom.nextInt(sAssistants.size()));
    }

    @Implementation
    protected int nativeGetAssistantMessageMaxLength(long context) {
        return sAssistantMaxLength;
    }

    @Implementation
    protected byte[] nativeOpenConversation(long context, int type, long target) {
        String conversation = conversation(type, target);
        mOpen.add(conversation);
        mUnread.remove(conversation);
        return new JSONArray(history(conversation)).toString().getBytes();
    }

    @Implementation
    protected void nativeCloseConversation(long context, int type, long target) {
        mOpen.remove(conversation(type, target));
    }

    private static String conversation(int type, long target) {
        return type + ":" + target;
    }

    private List<JSONObject> history(String conversation) {
        return mHistory.computeIfAbsent(conversation, key -> new ArrayList<>());
    }

    private static JSONObject profile(long uid, String nickname, String avatar, int roleType) {
        Map<String, Object> user = new HashMap<>();
        user.put("uid", uid);
        user.put("nickname", nickname);
        user.put("avatar", avatar);
        user.put("roleType", roleType);
        user.put("platform", 0);
        return new JSONObject(user);
    }

    private JSONObject newMessage(int type, long target, ContentType contentType, String content) throws JSONException {
        JSONObject message = new JSONObject().put("id", sNextMessageId++).put("reqSeq", ++mReqSeq)
                .put("sendTime", System.currentTimeMillis()).put("status", MessageStatus.SENDING.value)
                .put("beenReCall", false).put("type", type).put("toUid", target)
                .put("msgAddType", contentType.value()).put("content", content).put("sender", sUsers.get(mUid));
        history(conversation(type, target)).add(message);
        return message;
    }

    /**
     * Replies with the message as it stands (SENDING), then sends it on.
     */
    private byte[] send(JSONObject message) throws JSONException {
        byte[] reply = message.toString().getBytes();
        transmit(message);
        return reply;
    }

    /**
     * Uploads a pending file first. Delivered P2P and CUSTOMER_SERVICE messages go to the client
     * signed in as the target, in its conversation with the sender; ROOM and GROUP messages go to
     * the other clients in room target.
     */
    private void transmit(JSONObject message) throws JSONException {
        int type = message.getInt("type");
        long target = message.getLong("toUid");
        JSONObject file = message.optJSONObject("fileInfo");
        boolean sent = mUid != 0 && mOnline
                && (file == null || file.getInt("status") == ContentStatus.LOAD_SUCCESS.value || upload(message, file));
        MessageStatus status = sent ? MessageStatus.SEND_SUCCESS : MessageStatus.SEND_FAIL;
        message.put("status", status.value);
        post("onMessageStatusChange", from(int.class, type), from(long.class, target),
                from(long.class, message.getLong("reqSeq")), from(int.class, status.value));
        if (!sent) {
            return;
        }
        boolean direct = type == MessageType.P2P.value || type == MessageType.CUSTOMER_SERVICE.value;
        for (ImServer client : sClients.values()) {
            if (client != this && client.mUid != 0 && (direct ? client.mUid == target : client.mRoom == target)) {
                client.receive(type, direct ? mUid : target, new JSONObject(message.toString()));
            }
        }
    }

    private boolean upload(JSONObject message, JSONObject file) throws JSONException {
        String path = message.getJSONObject("msgAddInfo").getString("imageURL");
        postContentStatus(message, ContentStatus.LOADING);
        File local = new File(path);
        if (!local.isFile()) {
            file.put("status", ContentStatus.LOAD_FAIL.value);
            postContentStatus(message, ContentStatus.LOAD_FAIL);
            return false;
        }
        long size = local.length();
        post("onMessageContentProgressChange", from(int.class, message.getInt("type")),
                from(long.class, message.getLong("toUid")), from(long.class, message.getLong("reqSeq")),
                from(long.class, size), from(long.class, size));
        file.put("status", ContentStatus.LOAD_SUCCESS.value);
        postContentStatus(message, ContentStatus.LOAD_SUCCESS);
        return true;
    }

    private void postContentStatus(JSONObject message, ContentStatus status) throws JSONException {
        post("onMessageContentStatusChange", from(int.class, message.getInt("type")),
                from(long.class, message.getLong("toUid")), from(long.class, message.getLong("reqSeq")),
                from(int.class, status.value));
    }

    private void receive(int type, long target, JSONObject message) {
        String conversation = conversation(type, target);
        history(conversation).add(message);
        if (!mOpen.contains(conversation)) {
            mUnread.computeIfAbsent(conversation, key -> new ArrayList<>()).add(message);
        }
        post("onNewMessages", from(int.class, type), from(long.class, target),
                from(byte[].class, new JSONArray().put(message).toString().getBytes()));
    }

    private void postConnected() {
        post("onStateChange", from(int.class, ServiceState.LOADING.value));
        post("onStateChange", from(int.class, ServiceState.SUCCESS.value));
        post("onLoginSuccess", from(byte[].class, mHosts.getOrDefault(LOGIN_PORT, DEFAULT_ADDRESS).getBytes()),
                from(int.class, LOGIN_PORT));
    }

    /**
     * Calls the MessageService callback of that name and those argument types on the main looper,
     * unless the client has been dropped by then.
     */
    private void post(String callback, ClassParameter<?>... args) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sClients.get(mHandle) == this) {
                ReflectionHelpers.callInstanceMethod(mService, callback, args);
            }
        });
    }

    private static List<ImServer> signedIn(long uid, long room) {
        List<ImServer> clients = new ArrayList<>();
        for (ImServer client : sClients.values()) {
            if (client.mUid != 0 && (uid == 0 || client.mUid == uid) && (room == 0 || client.mRoom == room)) {
                clients.add(client);
            }
        }
        return clients;
    }

    /**
     * Only assistants with a known profile are listed.
     */
    private static byte[] assistantList() {
        JSONArray array = new JSONArray();
        for (long uid : sAssistants) {
            if (sUsers.containsKey(uid)) {
                array.put(sUsers.get(uid));
            }
        }
        return array.toString().getBytes();
    }

    // Server side.

    public static void putUser(long uid, String nickname, String avatar, int roleType) {
        sUsers.put(uid, profile(uid, nickname, avatar, roleType));
    }

    public static void setAssistants(List<Long> uids, boolean multiTalk, int maxLength) {
        boolean listChanged = !sAssistants.equals(uids);
        boolean multiTalkChanged = sMultiTalk != multiTalk;
        sAssistants = new ArrayList<>(uids);
        sMultiTalk = multiTalk;
        sAssistantMaxLength = maxLength;
        for (ImServer client : signedIn(0, 0)) {
            if (listChanged) {
                client.post("onAssistantListChange", from(byte[].class, assistantList()));
            }
            if (multiTalkChanged) {
                client.post("onAssistantMultiTalkChange", from(boolean.class, multiTalk));
            }
        }
    }

    public static void forceSwitch(long uid, long assistantUid) {
        for (ImServer client : signedIn(uid, 0)) {
            client.post("onForceSwitchConversation", from(long.class, assistantUid));
        }
    }

    public static void setRoomChat(long room, boolean disabledDiscuss, long sendMsgInterval, long maxMsgLength) {
        long[] old = sRooms.getOrDefault(room, new long[3]);
        boolean changed = (old[0] != 0) != disabledDiscuss;
        sRooms.put(room, new long[]{disabledDiscuss ? 1 : 0, sendMsgInterval, maxMsgLength});
        for (ImServer client : signedIn(0, room)) {
            client.post("onRoomAllChatEnableUpdate", from(boolean.class, !disabledDiscuss), from(boolean.class, changed));
            client.post("onRoomTimeLimitUpdate", from(long.class, sendMsgInterval));
            client.post("onRoomLengthLimitUpdate", from(long.class, maxMsgLength));
        }
    }

    /**
     * A banExpTime of 0 lifts the ban.
     */
    public static void ban(long room, long uid, long banExpTime) {
        sBans.put(room + ":" + uid, banExpTime);
        for (ImServer client : signedIn(uid, room)) {
            client.post("onRoomMyChatEnableUpdate", from(boolean.class, banExpTime == 0), from(long.class, banExpTime));
        }
    }

    /**
     * Marks the message recalled wherever it is kept and tells each client that keeps it.
     */
    public static void recall(long msgId, String nickname) throws JSONException {
        for (ImServer client : sClients.values()) {
            for (Map.Entry<String, List<JSONObject>> entry : client.mHistory.entrySet()) {
                for (JSONObject message : entry.getValue()) {
                    if (message.getLong("id") == msgId) {
                        message.put("beenReCall", true);
                        String[] conversation = entry.getKey().split(":");
                        client.post("onMessageRecallChange", from(int.class, Integer.parseInt(conversation[0])),
                                from(long.class, Long.parseLong(conversation[1])), from(long.class, msgId),
                                from(boolean.class, true), from(byte[].class, nickname.getBytes()));
                    }
                }
            }
        }
    }
}
