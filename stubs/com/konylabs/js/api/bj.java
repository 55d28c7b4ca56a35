// Stand-in for the app runtime that hosts this module: whether the device has a network.
package com.konylabs.js.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.konylabs.android.KonyMain;

public class bj {
    public static boolean fY(int feature) {
        ConnectivityManager cm = (ConnectivityManager) KonyMain.getActContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }
}
