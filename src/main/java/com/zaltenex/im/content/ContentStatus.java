/*
 * Load state of a Content with integer codes 0 to 2, plus a reverse lookup map built once from
 * values() when the enum initializes.
 */
package com.zaltenex.im.content;

import java.util.HashMap;
import java.util.Map;

public enum ContentStatus {
    LOADING(0),
    LOAD_FAIL(1),
    LOAD_SUCCESS(2)
    ;

    public final int value;

    private ContentStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    private static final Map<Integer, ContentStatus> map = new HashMap<Integer, ContentStatus>();
    static
    {
        for (ContentStatus status : ContentStatus.values())
        {
            map.put(status.value, status);
        }
    }

    /**
     * Any code outside 0–2, such as a fileInfo status of 3, returns null.
     */
    public static ContentStatus from(int value)
    {
        return map.get(value);
    }
}
