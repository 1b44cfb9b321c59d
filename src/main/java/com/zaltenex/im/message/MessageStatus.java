/*
 * Delivery state of a Message, coded 0 sending, 1 failed and 2 succeeded, with a static reverse
 * map from code to constant.
 */
package com.zaltenex.im.message;

import java.util.HashMap;
import java.util.Map;

public enum MessageStatus {
    SENDING(0),
    SEND_FAIL(1),
    SEND_SUCCESS(2)
    ;

    public final int value;

    private MessageStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    private static final Map<Integer, MessageStatus> map = new HashMap<Integer, MessageStatus>();
    static
    {
        for (MessageStatus status : MessageStatus.values())
        {
            map.put(status.value, status);
        }
    }

    /**
     * Any code other than 0, 1 or 2 returns null, which MessageFactory stores without a check.
     */
    public static MessageStatus from(int value)
    {
        return map.get(value);
    }
}
