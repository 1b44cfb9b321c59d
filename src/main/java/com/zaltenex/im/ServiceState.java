/*
 * Maps the integer state codes 0, 1 and 2 to FAIL, LOADING and SUCCESS. from returns null for any
 * other code, since the lookup map is filled only from these three constants.
 */
package com.zaltenex.im;

import java.util.HashMap;
import java.util.Map;

public enum ServiceState {
    FAIL(0),
    LOADING(1),
    SUCCESS(2),
    ;

    public final int value;
    private final static Map<Integer, ServiceState> map = new HashMap<>();

    ServiceState(int value) {
        this.value = value;
    }

    static {
        for (ServiceState state: ServiceState.values()) {
            map.put(state.value, state);
        }
    }

    public int value() {
        return value;
    }

    public static ServiceState from(int value) {
        return map.get(value);
    }
}
