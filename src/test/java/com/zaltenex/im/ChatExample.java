/*
 * Runs two clients through one whole session against ImServer, printing what happens and asserting
 * nothing. Both profiles go onto the server first. Both clients sign in to one room, Alice sends
 * four kinds of message, and Bob reads his unread counts, opens and closes the conversation,
 * queries the history and reads Alice's profile. Both then sign out and are destroyed. Every stage
 * begins by draining the main looper, so callbacks queued by the previous stage print before the
 * next heading.
 */
package com.zaltenex.im;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zaltenex.im.message.Message;
import com.zaltenex.im.message.MessageType;
import com.zaltenex.im.user.RoleType;
import com.zaltenex.im.user.User;

import java.io.File;
import java.nio.file.Files;

import hqim.ImServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library in use: two clients sign in to the stand-in server, exchange messages, read their
 * history, counts and profiles, and sign out. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    private static final long ALICE = 1001;
    private static final long BOB = 2001;
    private static final long ROOM = 3001;

    /**
     * Each line is the level letter, a slash, the tag and the message, for example "D/tag: msg".
     */
    static IMLog printingLog() {
        return new IMLog() {
            @Override
            public void d(String tag, String msg) {
                System.out.println("D/" + tag + ": " + msg);
            }

            @Override
            public void i(String tag, String msg) {
                System.out.println("I/" + tag + ": " + msg);
            }

            @Override
            public void w(String tag, String msg) {
                System.out.println("W/" + tag + ": " + msg);
            }
        };
    }

    /**
     * Idling first flushes the callbacks posted by the previous stage, so they print above this
     * heading rather than below it.
     */
    private static void step(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + title);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Profiles must be on the server before getUserInfo can return them; the role goes in as
        // its numeric value.
        ImServer.putUser(ALICE, "Alice", "https://img.example/alice.png", RoleType.STUDENT.value());
        ImServer.putUser(BOB, "Bob", "https://img.example/bob.png", RoleType.TEACHER.value());

        step("start both clients");
        // The final false is the debug flag; MessageServiceTest shows that with true, login goes
        // to a fixed host instead.
        MessageService alice = new MessageService(context, 1, "demo-app", "demo-key", RoleType.STUDENT, "/tmp", printingLog(), false);
        MessageService bob = new MessageService(context, 1, "demo-app", "demo-key", RoleType.TEACHER, "/tmp", printingLog(), false);
        alice.addListener(new RecordingListener("alice", true));
        bob.addListener(new RecordingListener("bob", true));

        step("sign in");
        alice.login(ALICE, "alice-token", ROOM, 0);
        bob.login(BOB, "bob-token", ROOM, 0);

        step("alice sends a text, a sticker, an image and a quote reply");
        File image = File.createTempFile("photo", ".png");
        // 2048 zero bytes give the image send a real file to read; what the bytes hold does not
        // matter.
        Files.write(image.toPath(), new byte[2048]);
        Message text = alice.sendMessage(MessageType.P2P, BOB, "Hello Bob");
        // The status printed here is the local one taken straight after the call, before the
        // server has answered.
        System.out.println("sent " + RecordingListener.describe(text) + " " + text.getStatus());
        alice.sendSticker(MessageType.P2P, BOB, "smile_01");
        alice.sendImage(MessageType.P2P, BOB, image.getPath(), 640, 480, "png");
        // The quote reply goes to the room rather than to Bob, with the JSON text as the first
        // info value and 0 as the second.
        alice.sendMessageAddInfo(ROOM, "Agreed", MessageService.MsgAddInfo.MSGADDINFO_QUOTEREPLY, "{\"msgId\":1}", 0);

        step("bob's unread counts");
        // The idle inside step has delivered Alice's messages, so these counts include them.
        System.out.println("total " + bob.getTotalUnreadMessageCount() + ", by sender " + bob.getDetailUnreadMessageCount());

        step("bob opens the conversation with alice");
        for (Message message : bob.openConversation(MessageType.P2P, ALICE)) {
            System.out.println("  " + RecordingListener.describe(message));
        }
        // Closing after opening, so the next total shows what opening the conversation cleared.
        bob.closeConversation(MessageType.P2P, ALICE);
        System.out.println("total unread now " + bob.getTotalUnreadMessageCount());

        step("bob queries the history");
        bob.queryMessages(MessageType.P2P, ALICE);

        step("alice's profile");
        User user = bob.getUserInfo(ALICE);
        System.out.println(user.getUid() + " " + user.getName() + " " + user.getAvatar() + " " + user.getRole());

        step("sign out and stop");
        alice.logout();
        bob.logout();
        // destroy comes after logout, once each client has signed out.
        alice.destroy();
        bob.destroy();
        image.delete();
    }
}
