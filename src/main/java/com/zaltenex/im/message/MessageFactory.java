/*
 * Parses JSON into Message objects, singly or as lists, from raw bytes or already parsed org.json
 * values. The byte[] overloads parse and then hand off to the JSON overloads, and createMessages
 * calls createMessage per element. Each JSONException is caught and printed: a single message
 * yields null, a list drops the bad entry, and the list overloads never return null.
 */
package com.zaltenex.im.message;

import android.text.TextUtils;

import com.zaltenex.im.content.Content;
import com.zaltenex.im.content.ContentStatus;
import com.zaltenex.im.content.ContentType;
import com.zaltenex.im.content.ImageContent;
import com.zaltenex.im.content.TextContent;
import com.zaltenex.im.user.RoleType;
import com.zaltenex.im.user.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFactory {

    private static final String TAG = "MessageFactory";

    /**
     * Null input, or text that is not a JSON object, yields null.
     */
    public static Message createMessage(byte[] data) {
        if (data == null) {
            return null;
        }
        String jsonStr = new String(data);
        try {
            JSONObject obj = new JSONObject(jsonStr);
            return createMessage(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The keys id, reqSeq, sendTime, status, beenReCall, type, toUid and msgAddType are required;
     * if one is missing or mistyped, null is returned. Unknown status or type codes become null
     * fields instead of failing.
     */
    public static Message createMessage(JSONObject obj) {
        try {
            Message message = new Message();
            message.setId(obj.getLong("id"));

            message.setReqSeq(obj.getLong("reqSeq"));
            message.setSendTime(obj.getLong("sendTime"));
            message.setStatus(MessageStatus.from(obj.getInt("status")));
            message.setRecall(obj.getBoolean("beenReCall"));

            message.setType(MessageType.from(obj.getInt("type")));
            message.setTarget(obj.getLong("toUid"));

            // The sender object is optional, but when present all five of its keys must exist.
            if (obj.has("sender")) {
                JSONObject senderObj = obj.getJSONObject("sender");
                User sender = message.getSender();
                sender.setUid(senderObj.getLong("uid"));
                sender.setName(senderObj.getString("nickname"));
                sender.setAvatar(senderObj.getString("avatar"));
                sender.setRole(RoleType.from(senderObj.getInt("roleType")));
                sender.setPlatform(senderObj.getInt("platform"));
            }
            Content content;
            ContentType type = ContentType.from(obj.getInt("msgAddType"));
            if (type == ContentType.IMAGE) {
                String url = "";
                String thumbnail = "";
                int width = 0;
                int height = 0;
                ContentStatus status = ContentStatus.LOAD_SUCCESS;
                if (obj.has("msgAddInfo")) {
                    JSONObject msgAddInfo = obj.getJSONObject("msgAddInfo");
                    url = msgAddInfo.getString("imageURL");
                    thumbnail = msgAddInfo.getString("thumbnailURL");
                    width = msgAddInfo.getInt("imageWidth");
                    height = msgAddInfo.getInt("imageHeight");
                }

                // A non-empty fileInfo imageURL replaces both url and thumbnail, so the thumbnail
                // becomes the full image. An empty imageURL keeps the msgAddInfo urls, but the
                // fileInfo status still applies, and an unmapped status code leaves it null.
                if (obj.has("fileInfo")) {
                    JSONObject fileInfo = obj.getJSONObject("fileInfo");
                    String fileUrl = fileInfo.getString("imageURL");
                    if (!TextUtils.isEmpty(fileUrl)) {
                        url = fileUrl;
                        thumbnail = url;
                    }
                    status = ContentStatus.from(fileInfo.getInt("status"));
                }

                content = new ImageContent(url, thumbnail, width, height);
                content.setStatus(status);
            }
            else {
                // 未知类型的消息只显示文本
                String text = obj.getString("content");
                content = new TextContent(text);
                content.setStatus(ContentStatus.LOAD_SUCCESS);
                // Only Sticker is retagged, so TEXT, DEFAULT and unknown codes keep whatever type
                // TextContent sets.
                if (type == ContentType.Sticker) {
                    content.setType(type);
                }
            }
            // This runs for both branches, so image messages read msgAddInfo twice. When infoKey
            // exists, infoVal1 and infoVal2 are required too, and infoVal2 is read as an int and
            // then widened to long.
            if(obj.has("msgAddInfo")){
                JSONObject msgAddInfo = obj.getJSONObject("msgAddInfo");
                if(msgAddInfo.has("infoKey")){
                    content.setInfoKey(msgAddInfo.getString("infoKey"));
                    content.setInfoVal1(msgAddInfo.getString("infoVal1"));
                    content.setInfoVal2(msgAddInfo.getInt("infoVal2"));
                }
            }
            message.setContent(content);
            return message;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null input or non-array text yields an empty list.
     */
    public static List<Message> createMessages(byte[] data) {
        if (data == null) {
            return new ArrayList<>();
        }
        String jsonStr = new String(data);
        try {
            JSONArray array = new JSONArray(jsonStr);
            return createMessages(array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public static List<Message> createMessages(JSONArray array) {
        List<Message> messages = new ArrayList<>();

        // Elements that are not objects or that fail createMessage are skipped, so the list can be
        // shorter than the array, while the remaining messages keep their order.
        for (int i = 0; i < array.length(); ++i) {
            try {
                JSONObject obj = array.getJSONObject(i);

                Message message = createMessage(obj);
                if (message != null) {
                    messages.add(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return messages;
    }

}
