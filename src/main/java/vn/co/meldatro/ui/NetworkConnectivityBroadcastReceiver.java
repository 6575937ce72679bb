/*
 * Keeps three network icons in a tab bar in step with connectivity, showing exactly one of them:
 * mobile, Wi-Fi or off. onReceive stores the broadcast's context and calls updateNetworkStatus.
 * That method looks the icons up from TFGlobal.Tab until all three are found, then sets their
 * visibility. If the context, the tab view or any icon is missing, it returns without changing
 * anything.
 */
package vn.co.meldatro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import vn.co.meldatro.R;

public class NetworkConnectivityBroadcastReceiver extends BroadcastReceiver {
    /**
     * Set by the second constructor or by each onReceive; updateNetworkStatus does nothing while
     * it is null.
     */
    Context mContext;
    /**
     * Public, so an owner may assign the icons directly; otherwise they are looked up lazily.
     */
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

    public void onReceive(Context context, Intent intent) {
        mContext = context;
        updateNetworkStatus();
    }

    @SuppressWarnings("deprecation")
	public void updateNetworkStatus() {
        if (mContext == null)
            return;
        // Looked up again on every call until all three are found, since TFGlobal.Tab may still be
        // null.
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
                Context.CONNECTIVITY_SERVICE);
        // Mobile is checked first, so when both networks are connected the 3G icon is shown.
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Devices without a given radio report no info for that network type
        if (mobileInfo != null && mobileInfo.isConnected()) {
            // INVISIBLE, not GONE, so each icon keeps its space in the layout.
            tabBar3G.setVisibility(View.VISIBLE);
            tabBarWiFi.setVisibility(View.INVISIBLE);
            tabBarOff.setVisibility(View.INVISIBLE);
        } else {
            // Wi-Fi shows only when mobile is not connected; the early return skips the off state
            // below.
            if (wifiInfo != null && wifiInfo.isConnected()) {
                tabBar3G.setVisibility(View.INVISIBLE);
                tabBarWiFi.setVisibility(View.VISIBLE);
                tabBarOff.setVisibility(View.INVISIBLE);
                return;
            }
            tabBar3G.setVisibility(View.INVISIBLE);
            tabBarWiFi.setVisibility(View.INVISIBLE);
            tabBarOff.setVisibility(View.VISIBLE);
        }
    }
}
