/*
 * Conversation kind of a Message with integer codes. The codes jump from 2 to 10, and a static map
 * resolves codes back to constants.
 */
package com.zaltenex.im.message;

import java.util.HashMap;
import java.util.Map;

public enum MessageType {
    UNKNOWN(0),
    P2P(1),
    GROUP(2),

    CUSTOMER_SERVICE(10),
    SYSTEM(11),
    ROOM(12),
    ;

    public final int value;

    private MessageType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    private static final Map<Integer, MessageType> map = new HashMap<Integer, MessageType>();
    static
    {
        for (MessageType messageType : MessageType.values())
        {
            map.put(messageType.value, messageType);
        }
    }

    /**
     * Codes 3 to 9 and any other unlisted value return null, which MessageFactory stores as the
     * message type.
     */
    public static MessageType from(int value)
    {
        return map.get(value);
    }
}
