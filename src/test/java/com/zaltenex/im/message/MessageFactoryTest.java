/*
 * Feeds MessageFactory hand-built JSON and checks the Message it builds. The tests cover the field
 * mapping and how msgAddType chooses text, image or sticker content. They also cover how
 * msgAddInfo and fileInfo fill the image details and the info fields, and which gaps make the
 * factory return null. message() builds one complete message around a chosen msgAddType. Each test
 * then puts or removes keys to reach its case.
 */
package com.zaltenex.im.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaltenex.im.content.ContentStatus;
import com.zaltenex.im.content.ContentType;
import com.zaltenex.im.content.ImageContent;
import com.zaltenex.im.user.RoleType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageFactoryTest {

    /**
     * As the first test checks, status 2 becomes SEND_SUCCESS, type 1 becomes P2P and sender
     * roleType 150 becomes RoleType.TEACHER.
     */
    private static JSONObject message(int msgAddType) throws Exception {
        return new JSONObject("{\"id\":7,\"reqSeq\":3,\"sendTime\":1000,\"status\":2,\"beenReCall\":false,"
                + "\"type\":1,\"toUid\":20,\"msgAddType\":" + msgAddType + ",\"content\":\"hi\","
                + "\"sender\":{\"uid\":10,\"nickname\":\"Ann\",\"avatar\":\"a.png\",\"roleType\":150,\"platform\":2}}");
    }

    private static JSONObject imageInfo() throws Exception {
        return new JSONObject("{\"imageURL\":\"u.png\",\"thumbnailURL\":\"t.png\",\"imageWidth\":64,\"imageHeight\":48}");
    }

    @Test
    public void textMessageKeepsEveryField() throws Exception {
        // Goes through the byte[] entry point; the later tests pass the JSONObject directly.
        Message m = MessageFactory.createMessage(message(1).toString().getBytes());
        assertEquals(7, m.getId());
        assertEquals(3, m.getReqSeq());
        assertEquals(MessageStatus.SEND_SUCCESS, m.getStatus());
        assertEquals(MessageType.P2P, m.getType());
        assertEquals(20, m.getTarget());
        assertEquals(10, m.getSenderUid());
        assertEquals("Ann", m.getSenderName());
        assertEquals(RoleType.TEACHER, m.getSenderRole());
        assertEquals(ContentType.TEXT, m.getContentType());
        assertEquals("hi", m.getTextContent());
    }

    @Test
    public void imageComesFromMsgAddInfoAndFileInfoWins() throws Exception {
        // msgAddType 2 gives an image whose details come from msgAddInfo; without fileInfo its
        // status is LOAD_SUCCESS.
        JSONObject obj = message(2).put("msgAddInfo", imageInfo());
        ImageContent image = (ImageContent) MessageFactory.createMessage(obj).getContent();
        assertEquals("u.png", image.getUrl());
        assertEquals("t.png", image.getThumbnail());
        assertEquals(64, image.getWidth());
        assertEquals(48, image.getHeight());
        assertEquals(ContentStatus.LOAD_SUCCESS, image.getStatus());

        // A non-empty imageURL in fileInfo replaces both the URL and the thumbnail, and status 0
        // gives LOADING.
        obj.put("fileInfo", new JSONObject("{\"imageURL\":\"f.png\",\"status\":0}"));
        image = (ImageContent) MessageFactory.createMessage(obj).getContent();
        assertEquals("f.png", image.getUrl());
        assertEquals("f.png", image.getThumbnail());
        assertEquals(ContentStatus.LOADING, image.getStatus());

        // An empty imageURL in fileInfo falls back to msgAddInfo's URL, while its status 1 still
        // gives LOAD_FAIL.
        obj.put("fileInfo", new JSONObject("{\"imageURL\":\"\",\"status\":1}"));
        image = (ImageContent) MessageFactory.createMessage(obj).getContent();
        assertEquals("u.png", image.getUrl());
        assertEquals(ContentStatus.LOAD_FAIL, image.getStatus());
    }

    @Test
    public void stickerKeepsItsTextAndInfoKeyFillsAddInfo() throws Exception {
        // msgAddType 3 gives a sticker whose text is the content string.
        Message sticker = MessageFactory.createMessage(message(3));
        assertEquals(ContentType.Sticker, sticker.getContentType());
        assertEquals("hi", sticker.getTextContent());

        // On a text message, msgAddInfo fills infoKey, infoVal1 and infoVal2.
        JSONObject obj = message(1).put("msgAddInfo", new JSONObject("{\"infoKey\":\"k\",\"infoVal1\":\"v\",\"infoVal2\":5}"));
        Message info = MessageFactory.createMessage(obj);
        assertEquals("k", info.getContent().getInfoKey());
        assertEquals("v", info.getContent().getInfoVal1());
        assertEquals(5, info.getContent().getInfoVal2());

        // With infoKey present, infoVal2 is required: removing it makes the whole message null.
        obj.getJSONObject("msgAddInfo").remove("infoVal2");
        assertNull(MessageFactory.createMessage(obj));
    }

    @Test
    public void missingRequiredKeyGivesNullAndBadEntryIsSkipped() throws Exception {
        // Each broken case starts from a fresh copy from message(1), so one case does not leak
        // into the next.
        JSONObject noContent = message(1);
        noContent.remove("content");
        assertNull(MessageFactory.createMessage(noContent));
        JSONObject badSender = message(1);
        badSender.getJSONObject("sender").remove("platform");
        // A sender missing platform makes the whole message null, not just the sender.
        assertNull(MessageFactory.createMessage(badSender));
        assertNull(MessageFactory.createMessage("not json".getBytes()));

        // The middle entry lacks content and is dropped on its own; the other two keep their
        // order, with ids 7 and 8.
        JSONArray array = new JSONArray().put(message(1)).put(noContent).put(message(3).put("id", 8));
        List<Message> list = MessageFactory.createMessages(array.toString().getBytes());
        assertEquals(2, list.size());
        assertEquals(7, list.get(0).getId());
        assertEquals(8, list.get(1).getId());
        // Null bytes give an empty list rather than null; the cast picks the byte[] overload.
        assertEquals(0, MessageFactory.createMessages((byte[]) null).size());
    }
}
