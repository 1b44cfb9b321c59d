/*
 * Drives MessageService through its public calls and checks the listener callbacks each call
 * produces, kept as text lines by RecordingListener. Each test builds clients on the Robolectric
 * application and signs them in. It then acts and idles the main looper, so queued callbacks
 * arrive before the assertions. Network loss and return are simulated with NetworkWatcherTest's
 * switchNetwork and idleMs, which move the looper clock far enough for the delayed network check
 * to run.
 */
package com.zaltenex.im;

import static com.zaltenex.im.NetworkWatcherTest.idleMs;
import static com.zaltenex.im.NetworkWatcherTest.switchNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zaltenex.im.content.ContentStatus;
import com.zaltenex.im.content.ContentType;
import com.zaltenex.im.content.ImageContent;
import com.zaltenex.im.message.Message;
import com.zaltenex.im.message.MessageStatus;
import com.zaltenex.im.message.MessageType;
import com.zaltenex.im.user.RoleType;
import com.zaltenex.im.user.User;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hqim.ImServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * MessageService's public calls, tested against the stand-in server. The server lives from test
 * to test, so each test has its own uids and rooms.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    private static final MessageType P2P = MessageType.P2P;
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs only the tasks already due without moving the clock; delayed work, such as the network
     * check after a broadcast, needs idleMs instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every client shares app id 1, the same key and the STUDENT role; debug decides which host
     * login uses, as the first test shows.
     */
    private MessageService client(RecordingListener listener, boolean debug) {
        MessageService service = new MessageService(mApp, 1, "app", "key", RoleType.STUDENT, "/tmp", NetworkWatcherTest.QUIET, debug);
        service.addListener(listener);
        return service;
    }

    /**
     * A client signed in as uid in room, its sign-in events already cleared.
     */
    private MessageService signedIn(long uid, long room, RecordingListener listener) {
        MessageService service = client(listener, false);
        // login returns 0 when the sign-in is accepted; any other value stops the test here.
        assertEquals(0, service.login(uid, "token", room, 0));
        idle();
        // Clearing the sign-in events means later assertions see only the events of the test's own
        // actions.
        listener.events.clear();
        return service;
    }

    @Test
    public void debugPinsHostAndListenersRegisterOnceUntilDestroy() {
        RecordingListener listener = new RecordingListener("a", false);
        RecordingListener removed = new RecordingListener("b", false);
        MessageService service = client(listener, true);
        // The same listener is added a second time, yet the exact three-item list below shows each
        // event reached it only once.
        service.addListener(listener);
        service.addListener(removed);
        // removed is added and then removed before login, so it must record nothing at all.
        service.removeListener(removed);
        service.login(101, "token", 0, 0);
        idle();
        assertEquals(Arrays.asList("onStateChange LOADING", "onStateChange SUCCESS", "onLoginSuccess 203.0.113.50:443"), listener.events);
        assertTrue(removed.events.isEmpty());

        // After destroy, losing the network must add no event, so the count stays at the three
        // from login.
        service.destroy();
        switchNetwork(mApp, -1);
        idleMs(100);
        assertEquals(3, listener.events.size());
    }

    @Test
    public void emptyTokenFailsAndSecondLoginKicksTheFirstOut() {
        RecordingListener first = new RecordingListener("a", false);
        RecordingListener second = new RecordingListener("b", false);
        MessageService a = client(first, false);
        MessageService b = client(second, false);
        // An empty token gives a non-zero return at once, then a login failure followed by a FAIL
        // state, in that order.
        assertNotEquals(0, a.login(201, "", 0, 0));
        idle();
        assertEquals(Arrays.asList("onLoginFail " + ImServer.ERR_TOKEN + " empty token", "onStateChange FAIL"), first.events);

        // The same uid 201 signs in on two clients; the second sign-in makes the server kick the
        // first.
        a.login(201, "token", 0, 0);
        b.login(201, "token", 0, 0);
        idle();
        assertTrue(first.events.contains("onBeKickOut " + ImServer.ERR_KICKED + " signed in on another client"));
        // a was kicked, so its logout fails; b's first logout succeeds and a second one fails.
        assertNotEquals(0, a.logout());
        assertEquals(0, b.logout());
        assertNotEquals(0, b.logout());
    }

    @Test
    public void connectionFailureReportsLoginAddressAndReconnects() {
        RecordingListener listener = new RecordingListener("a", false);
        signedIn(301, 0, listener);
        switchNetwork(mApp, -1);
        idleMs(100);
        // Losing the network gives network state 0 and then a FAIL state.
        assertEquals(Arrays.asList("onNetworkState 0", "onStateChange FAIL"), listener.events);
        // The failed connection is written to the Android log under the DirtyAddress tag, naming
        // the host and the address it resolved to.
        assertEquals("reportDirtyAddress im.chat.example -> 127.0.0.1", ShadowLog.getLogsForTag("DirtyAddress").get(0).msg);

        switchNetwork(mApp, ConnectivityManager.TYPE_WIFI);
        idleMs(100);
        // subList(2, 6) skips the two events of the loss; once Wi-Fi is back the client reconnects
        // and signs in again with no call from the test.
        assertEquals(Arrays.asList("onNetworkState 1", "onStateChange LOADING", "onStateChange SUCCESS",
                "onLoginSuccess 127.0.0.1:443"), listener.events.subList(2, 6));
    }

    @Test
    public void sendWhileOfflineFailsAndResendSucceeds() {
        RecordingListener listener = new RecordingListener("a", false);
        RecordingListener peer = new RecordingListener("b", false);
        MessageService service = signedIn(311, 0, listener);
        signedIn(312, 0, peer);
        // Going offline before the send makes this send fail.
        switchNetwork(mApp, -1);
        idleMs(100);
        Message message = service.sendMessage(P2P, 312, "later");
        idle();
        // Events name a message by reqSeq, while resendMessage takes its id.
        assertTrue(listener.events.contains("onMessageStatusChange " + message.getReqSeq() + " SEND_FAIL"));
        assertTrue(peer.received.isEmpty());

        switchNetwork(mApp, ConnectivityManager.TYPE_WIFI);
        idleMs(100);
        service.resendMessage(P2P, 312, message.getId());
        idle();
        // After the network is back, the resend's success for the same reqSeq must be the very
        // last event, and the peer must then hold the text.
        assertEquals("onMessageStatusChange " + message.getReqSeq() + " SEND_SUCCESS", listener.events.get(listener.events.size() - 1));
        assertEquals("later", peer.received.get(0).getTextContent());
    }

    @Test
    public void sendAndReceiveEveryContent() throws Exception {
        RecordingListener sender = new RecordingListener("a", false);
        RecordingListener receiver = new RecordingListener("b", false);
        // Both clients are in room 400, which the quote reply below goes to.
        MessageService a = signedIn(401, 400, sender);
        signedIn(402, 400, receiver);
        File image = File.createTempFile("image", ".png");
        // 300 bytes, so the progress event reads 300/300.
        Files.write(image.toPath(), new byte[300]);

        Message text = a.sendMessage(P2P, 402, "hello");
        // SENDING straight after the call, before idle lets the server answer.
        assertEquals(MessageStatus.SENDING, text.getStatus());
        a.sendSticker(P2P, 402, "smile");
        a.sendImage(P2P, 402, image.getPath(), 30, 20, "png");
        a.sendMessageAddInfo(400, "quote", MessageService.MsgAddInfo.MSGADDINFO_QUOTEREPLY, "{}", 2);
        // A path with no file behind it: the image load fails with LOAD_FAIL, then the message
        // fails with SEND_FAIL.
        a.sendImage(P2P, 402, image.getPath() + ".gone", 1, 1, "png");
        idle();
        image.delete();
        // This fresh client's reqSeq values run 1 to 5 in the order of the five sends; containsAll
        // checks that each event is present, not their order.
        assertTrue(sender.events.containsAll(Arrays.asList("onMessageStatusChange 1 SEND_SUCCESS",
                "onMessageStatusChange 2 SEND_SUCCESS", "onMessageContentStatusChange 3 LOADING",
                "onMessageLoadProgress 3 300/300", "onMessageContentStatusChange 3 LOAD_SUCCESS",
                "onMessageStatusChange 3 SEND_SUCCESS", "onMessageStatusChange 4 SEND_SUCCESS",
                "onMessageContentStatusChange 5 LOAD_FAIL", "onMessageStatusChange 5 SEND_FAIL")));

        List<Message> got = receiver.received;
        // Four, not five: the image whose file is missing never reaches the receiver, while the
        // room quote reply does.
        assertEquals(4, got.size());
        assertEquals("hello", got.get(0).getTextContent());
        assertEquals(401, got.get(0).getSenderUid());
        assertEquals(ContentType.Sticker, got.get(1).getContentType());
        assertEquals("smile", got.get(1).getTextContent());
        ImageContent content = (ImageContent) got.get(2).getContent();
        // The receiver's image URL is the sender's local path, with the width and status carried
        // over.
        assertEquals(image.getPath(), content.getUrl());
        assertEquals(30, content.getWidth());
        assertEquals(ContentStatus.LOAD_SUCCESS, content.getStatus());
        // The quote reply arrives as a ROOM message carrying its info key and second value.
        assertEquals(MessageType.ROOM, got.get(3).getType());
        assertEquals(MessageService.MsgAddInfo.MSGADDINFO_QUOTEREPLY, got.get(3).getContent().getInfoKey());
        assertEquals(2, got.get(3).getContent().getInfoVal2());
    }

    @Test
    public void historyOpensOldestFirstAndQueriesNeedSignIn() {
        RecordingListener listener = new RecordingListener("b", false);
        MessageService a = signedIn(601, 0, new RecordingListener("a", false));
        MessageService b = signedIn(602, 0, listener);
        b.queryMessages(P2P, 601);
        idle();
        // Before any message exists, the query succeeds with no more data and an empty list.
        assertEquals(Arrays.asList("onQueryMessagesSuccess true 601 0"), listener.events);

        a.sendMessage(P2P, 602, "one");
        a.sendMessage(P2P, 602, "two");
        idle();
        // openConversation returns the history oldest first.
        List<Message> history = b.openConversation(P2P, 601);
        assertEquals("one", history.get(0).getTextContent());
        assertEquals("two", history.get(1).getTextContent());
        b.queryMessages(P2P, 601);
        b.logout();
        b.queryMessages(P2P, 601);
        idle();
        assertTrue(listener.events.contains("onQueryMessagesSuccess true 601 2"));
        // The query made while signed in succeeds with two messages; the one made after logout
        // fails with ERR_NOT_SIGNED_IN and is the last event.
        assertEquals("onQueryMessagesFail " + ImServer.ERR_NOT_SIGNED_IN + " not signed in", listener.events.get(listener.events.size() - 1));
    }

    @Test
    public void unreadCountsBySenderUntilOpened() {
        MessageService a = signedIn(701, 0, new RecordingListener("a", false));
        MessageService b = signedIn(702, 0, new RecordingListener("b", false));
        MessageService c = signedIn(703, 0, new RecordingListener("c", false));
        a.sendMessage(P2P, 702, "1");
        a.sendMessage(P2P, 702, "2");
        c.sendMessage(P2P, 702, "3");
        idle();
        assertEquals(3, b.getTotalUnreadMessageCount());
        Map<Long, Integer> expected = new HashMap<>();
        expected.put(701L, 2);
        expected.put(703L, 1);
        // Counts are kept per sender: 2 from 701 and 1 from 703, 3 in total.
        assertEquals(expected, b.getDetailUnreadMessageCount());

        b.openConversation(P2P, 701);
        a.sendMessage(P2P, 702, "read while open");
        idle();
        // While the conversation with 701 is open, its unread messages are cleared and new ones
        // from 701 do not count, leaving only 703's one.
        assertEquals(1, b.getTotalUnreadMessageCount());
        b.closeConversation(P2P, 701);
        a.sendMessage(P2P, 702, "after close");
        idle();
        // After closing, messages from 701 count again: 703's 1 plus the new 1 gives 2.
        assertEquals(2, b.getTotalUnreadMessageCount());
    }

    @Test
    public void userInfoOfKnownUsersOnly() {
        ImServer.putUser(801, "Dora", "d.png", RoleType.MANAGER.value());
        MessageService service = signedIn(802, 0, new RecordingListener("a", false));
        User dora = service.getUserInfo(801);
        assertEquals("Dora", dora.getName());
        assertEquals("d.png", dora.getAvatar());
        assertEquals(RoleType.MANAGER, dora.getRole());
        // 802 was never put on the server; its profile role matches the STUDENT role the client
        // was built with.
        assertEquals(RoleType.STUDENT, service.getUserInfo(802).getRole());
        // A uid that is neither put on the server nor signed in gives null.
        assertNull(service.getUserInfo(899));
    }

    @Test
    public void assistantsFollowTheServer() {
        ImServer.putUser(901, "Helper", "h.png", RoleType.TEACHER4.value());
        RecordingListener listener = new RecordingListener("a", false);
        MessageService service = signedIn(902, 0, listener);
        // One assistant, multi-talk on, a maximum length of 140, then a forced switch to that
        // assistant for 902.
        ImServer.setAssistants(Arrays.asList(901L), true, 140);
        ImServer.forceSwitch(902, 901);
        idle();
        // The three events arrive in exactly this order.
        assertEquals(Arrays.asList("onAssistantListChange 1", "onAssistantMultiTalkChange true", "onForceSwitchConversation 901"), listener.events);
        assertEquals("Helper", listener.assistants.get(0).getName());
        assertTrue(service.isAssistantEnable());
        assertTrue(service.isAssistantMultiTalkEnable());
        assertEquals(140, service.getAssistantMessageMaxLength());
        // With only one assistant, the random pick must be 901.
        assertEquals(901, service.getRandomAssistantUid());
        assertEquals(901, service.getAssistantList().get(0).getUid());

        ImServer.setAssistants(Collections.emptyList(), false, 0);
        // There is no idle before these checks, so the getters already see the cleared server
        // state.
        assertFalse(service.isAssistantEnable());
        // 0 when there is no assistant to pick.
        assertEquals(0, service.getRandomAssistantUid());
    }

    @Test
    public void roomChatSettingsAndBan() {
        RecordingListener listener = new RecordingListener("a", false);
        MessageService service = signedIn(1101, 1100, listener);
        ImServer.setRoomChat(1100, true, 5, 200);
        ImServer.ban(1100, 1101, 99999);
        idle();
        // The all-chat update carries false with changed true; the ban arrives as false with its
        // 99999 expiry.
        assertEquals(Arrays.asList("onRoomAllChatEnableUpdate false true", "onRoomTimeLimitUpdate 5",
                "onRoomLengthLimitUpdate 200", "onRoomMyChatEnableUpdate false 99999"), listener.events);
        RoomChatSetting setting = service.getRoomChatSetting();
        assertTrue(setting.isDisabledDiscuss());
        assertEquals(5, setting.getSendMsgInterval());
        assertEquals(200, setting.getMaxMsgLength());
        assertTrue(setting.isBanned());
        assertEquals(99999, setting.getBanExpTime());
    }

    @Test
    public void recallReachesBothSides() throws Exception {
        RecordingListener sender = new RecordingListener("a", false);
        RecordingListener receiver = new RecordingListener("b", false);
        MessageService a = signedIn(1201, 0, sender);
        MessageService b = signedIn(1202, 0, receiver);
        long id = a.sendMessage(P2P, 1202, "oops").getId();
        idle();
        // A server-side recall with nickname Ann must reach both the sender and the receiver.
        ImServer.recall(id, "Ann");
        idle();
        assertTrue(sender.events.contains("onMessageRecallChange " + id + " true Ann"));
        assertTrue(receiver.events.contains("onMessageRecallChange " + id + " true Ann"));
        // The recalled message stays in the receiver's history, flagged as recalled.
        assertTrue(b.openConversation(P2P, 1201).get(0).isRecall());
    }
}
