/*
 * Payload kind of a Content keyed by an integer code, with a static map from code back to constant
 * used when parsing msgAddType.
 */
package com.zaltenex.im.content;

import java.util.HashMap;
import java.util.Map;

public enum ContentType {
    DEFAULT(0),
    TEXT(1),
    IMAGE(2),
    Sticker(3)
    ;

    private final int value;

    private ContentType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    private static final Map<Integer, ContentType> map = new HashMap<Integer, ContentType>();
    static
    {
        for (ContentType type : ContentType.values())
        {
            map.put(type.value, type);
        }
    }

    /**
     * Unknown codes return null, and MessageFactory then builds a text payload.
     */
    public static ContentType from(int value)
    {
        return map.get(value);
    }
}
