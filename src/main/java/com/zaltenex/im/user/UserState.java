/*
 * Presence state with codes 1 to 4 and a static reverse map from code to constant; no constant
 * uses 0.
 */
package com.zaltenex.im.user;

import java.util.HashMap;
import java.util.Map;

public enum UserState {
    ONLINE(1),
    INVISIBLE(2),
    LEAVE(3),
    OFFLINE(4),
    ;

    public final int value;

    private UserState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    private static final Map<Integer, UserState> map = new HashMap<Integer, UserState>();
    static
    {
        for (UserState state : UserState.values())
        {
            map.put(state.value, state);
        }
    }

    /**
     * Returns null for 0, for negative codes and for any code above 4.
     */
    public static UserState from(int value)
    {
        return map.get(value);
    }
}
