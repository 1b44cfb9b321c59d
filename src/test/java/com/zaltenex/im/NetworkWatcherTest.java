/*
 * Checks that NetworkWatcher reports only changes of network status, and that it waits out a burst
 * of connectivity broadcasts before it checks. setUp starts a watcher whose listener appends each
 * Status to mStatuses. Each test then fakes the active network through Robolectric's
 * ConnectivityManager shadow and advances the main looper clock. MessageServiceTest reuses the
 * QUIET log and the switchNetwork and idleMs helpers.
 */
package com.zaltenex.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkWatcherTest {

    /**
     * Drops every line, for tests that never read the log.
     */
    static final IMLog QUIET = new IMLog() {
        @Override
        public void d(String tag, String msg) {
        }

        @Override
        public void i(String tag, String msg) {
        }

        @Override
        public void w(String tag, String msg) {
        }
    };

    /**
     * Filled by the watcher's listener, in the order the statuses are reported.
     */
    private final List<Integer> mStatuses = new ArrayList<>();
    private Application mApp;

    /**
     * Sets the active network (a ConnectivityManager type, or -1 for none) and broadcasts the change.
     */
    static void switchNetwork(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The fake NetworkInfo is marked connected and available, so NetworkUtils treats it as a
        // connected network of the given type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast goes out after the network is set, so the watcher reads the new network
        // when it checks.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static void idleMs(long ms) {
        // Moves the clock forward by ms and runs every task due by then, unlike a plain idle,
        // which would leave delayed checks waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        new NetworkWatcher(mStatuses::add, QUIET).start(mApp);
    }

    @Test
    public void onlyChangesReachTheListener() {
        switchNetwork(mApp, ConnectivityManager.TYPE_WIFI);
        idleMs(100);
        switchNetwork(mApp, ConnectivityManager.TYPE_MOBILE);
        idleMs(100);
        switchNetwork(mApp, ConnectivityManager.TYPE_ETHERNET);
        idleMs(100);
        switchNetwork(mApp, -1);
        idleMs(100);
        switchNetwork(mApp, ConnectivityManager.TYPE_WIFI);
        idleMs(100);
        // Of the five switches, only three are reported: the first Wi-Fi switch and the Ethernet
        // switch give no status.
        assertEquals(Arrays.asList(NetworkWatcher.Status.ConnectedViaCellularNetwork,
                NetworkWatcher.Status.Disconnected, NetworkWatcher.Status.ConnectedViaLocalAreaNetwork), mStatuses);
    }

    @Test
    public void aBurstOfBroadcastsGivesOneCheck() {
        switchNetwork(mApp, -1);
        idleMs(50);
        switchNetwork(mApp, ConnectivityManager.TYPE_MOBILE);
        idleMs(60);
        // Two broadcasts 50 ms apart: 60 ms after the second, nothing has been reported yet, and
        // the brief disconnect is never reported.
        assertEquals(0, mStatuses.size());
        idleMs(40);
        // 100 ms after the second broadcast, exactly one status has arrived, for the final mobile
        // network.
        assertEquals(Arrays.asList(NetworkWatcher.Status.ConnectedViaCellularNetwork), mStatuses);
    }
}
