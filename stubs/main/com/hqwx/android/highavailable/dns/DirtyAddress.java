// Stand-in for the app's high-availability DNS library (see README).
package com.hqwx.android.highavailable.dns;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the high-availability DNS library's DirtyAddress, which the app ships and this
 * library only calls. It keeps the reported addresses per host and logs each report. It is not
 * packed into the library's jar.
 */
public class DirtyAddress {

    private static final String TAG = "DirtyAddress";
    private static final Map<String, Set<String>> sDirty = new HashMap<>();

    public static synchronized void reportDirtyAddress(String host, String address) {
        Log.w(TAG, "reportDirtyAddress " + host + " -> " + address);
        sDirty.computeIfAbsent(host, key -> new LinkedHashSet<>()).add(address);
    }
}
