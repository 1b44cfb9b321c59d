// Stand-in for the app's high-availability DNS library (see README).
package com.hqwx.android.highavailable.dns;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the high-availability DNS library's DirtyAddress, which the app ships and this
 * library only calls. It keeps the reported addresses per host and logs each report. It is not
 * packed into the library's jar.
 */
public class DirtyAddress {

    private static final String TAG = "DirtyAddress";
    private static final Map<String, List<String>> sDirty = new HashMap<>();

    public static synchronized void reportDirtyAddress(String host, String address) {
        Log.w(TAG, "reportDirtyAddress " + host + " -> " + address);
        List<String> addresses = sDirty.get(host);
        if (addresses == null) {
            addresses = new ArrayList<>();
            sDirty.put(host, addresses);
        }
        if (!addresses.contains(address)) {
            addresses.add(address);
        }
    }
}
