/*
 * Turns connectivity broadcasts into a Status code for one listener. Each broadcast cancels any
 * pending update and schedules a new one 100 ms later on a Handler, so a burst of broadcasts leads
 * to a single check. The check classifies the network and calls the listener only when the code
 * differs from the previous one. stop nulls the context, which makes any still-pending check a
 * no-op.
 */
package com.zaltenex.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class NetworkWatcher {

    private final static String TAG = "NetworkWatcher";

    public interface Status {
        int Disconnected = 0;
        int ConnectedViaLocalAreaNetwork = 1;
        int ConnectedViaCellularNetwork = 2;
    }

    public interface Listener {
        void onNetworkStatusChanged(int networkStatus);
    }

    private Context mContext;
    /**
     * Starts as ConnectedViaLocalAreaNetwork, so a first check that finds Wi-Fi reports nothing,
     * while cellular or no network is reported at once.
     */
    private int mNetworkStatus = Status.ConnectedViaLocalAreaNetwork;
    private Listener mNetworkListener;
    private IMLog imLog;

    /**
     * Handler() binds to the Looper of the thread that constructs the watcher, so that thread must
     * have one.
     */
    private EventHandler mEventHandler = new EventHandler(this);
    //网络广播接收器
    private BroadcastReceiver mNetworkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Debounce: broadcasts at 0, 30 and 60 ms give a single check, at 160 ms.
            mEventHandler.removeMessages(EventHandler.EVENT_UPDATE_NETWORK_STATUS);
            mEventHandler.sendEmptyMessageDelayed(EventHandler.EVENT_UPDATE_NETWORK_STATUS, 100);
        }
    };

    public NetworkWatcher(Listener listener, IMLog imLog) {
        mNetworkListener = listener;
        this.imLog = imLog;
    }

    public void start(Context context) {
        imLog.d(TAG, "start");
        mContext = context.getApplicationContext();

        // 监听网络变化
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetworkBroadcastReceiver, intentFilter);
    }

    public void stop() {
        imLog.d(TAG, "stop");
        mContext.unregisterReceiver(mNetworkBroadcastReceiver);
        mContext = null;
    }

    private void doUpdateNetworkStatus() {
        if (mContext == null) {
            imLog.w(TAG, "doUpdateNetworkStatus with context is null");
            return;
        }
        int networkStatus;
        if (NetworkUtils.isNetConnected(mContext)) {
            NetworkUtils.Type netType = NetworkUtils.getConnectedNetworkType(mContext);
            if (netType == NetworkUtils.Type.WIFI) {
                networkStatus = Status.ConnectedViaLocalAreaNetwork;
            } else {
                networkStatus = Status.ConnectedViaCellularNetwork;
            }
        } else {
            networkStatus = Status.Disconnected;
        }

        if (networkStatus != mNetworkStatus) {
            mNetworkStatus = networkStatus;
            if (mNetworkListener != null) {
                mNetworkListener.onNetworkStatusChanged(mNetworkStatus);
            }
        }
    }

    /**
     * Static with a weak reference, so delayed messages do not keep the watcher alive; once the
     * watcher is collected, a message does nothing.
     */
    private static class EventHandler extends Handler {
        private WeakReference<NetworkWatcher> mRef;

        private static final int EVENT_UPDATE_NETWORK_STATUS = 101;

        public EventHandler(NetworkWatcher watcher) {
            mRef = new WeakReference<>(watcher);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == EVENT_UPDATE_NETWORK_STATUS && mRef.get() != null) {
                mRef.get().doUpdateNetworkStatus();
            }
        }
    }
}
