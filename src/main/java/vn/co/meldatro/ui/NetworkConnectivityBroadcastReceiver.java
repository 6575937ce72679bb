package vn.co.meldatro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import vn.co.meldatro.R;

public class NetworkConnectivityBroadcastReceiver extends BroadcastReceiver {
    Context mContext;
    public ImageView tabBar3G;
    public ImageView tabBarOff;
    public ImageView tabBarWiFi;

    public NetworkConnectivityBroadcastReceiver() {
        tabBar3G = null;
        tabBarWiFi = null;
        tabBarOff = null;
        mContext = null;
    }

    public NetworkConnectivityBroadcastReceiver(Context context) {
        tabBar3G = null;
        tabBarWiFi = null;
        tabBarOff = null;
        mContext = null;
        mContext = context;
    }

    /**
     * Keeps the latest context, which updateNetworkStatus needs to reach the connectivity service.
     */
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        updateNetworkStatus();
    }

    @SuppressWarnings("deprecation")
	public void updateNetworkStatus() {
        if (mContext == null)
            return;
        // Views are looked up lazily. If the tab is not built yet, nothing changes until the next
        // broadcast.
        if (tabBar3G == null || tabBarWiFi == null || tabBarOff == null) {
            if (TFGlobal.Tab == null)
                return;
            tabBarOff = (ImageView) TFGlobal.Tab.findViewById(R.id.tab_network_off);
            tabBar3G = (ImageView) TFGlobal.Tab.findViewById(R.id.tab_network_3g);
            tabBarWiFi = (ImageView) TFGlobal.Tab.findViewById(R.id.tab_network_wifi);
        }
        if (tabBar3G == null || tabBarWiFi == null || tabBarOff == null)
            return;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(
                "connectivity");
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo networkInfo1 = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Devices without a given radio report no info for that network type
        if (networkInfo != null && networkInfo.isConnected()) {
            // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the icon keeps its space in the
            // layout.
            tabBar3G.setVisibility(0);
            tabBarWiFi.setVisibility(4);
            tabBarOff.setVisibility(4);
        } else {
            if (networkInfo1 != null && networkInfo1.isConnected()) {
                tabBar3G.setVisibility(4);
                tabBarWiFi.setVisibility(0);
                tabBarOff.setVisibility(4);
                return;
            }
            tabBar3G.setVisibility(4);
            tabBarWiFi.setVisibility(4);
            tabBarOff.setVisibility(0);
        }
    }
}
