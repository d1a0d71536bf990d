package com.orange.webcom.sdk.internal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.orange.webcom.sdk.Config;

/**
 * Device state read by the script host objects.
 */
public class Status {

    /**
     * @return true when the device has a connected network.
     */
    public static boolean haveNetworkConnection() {
        ConnectivityManager manager = (ConnectivityManager) Config.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

}
