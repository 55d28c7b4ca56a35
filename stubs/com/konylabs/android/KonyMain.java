// Stand-in for the app runtime that hosts this module: the app's Context, and the Handler that
// runs a script's error callbacks on a looper thread of its own.
package com.konylabs.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.konylabs.vm.Function;

public class KonyMain {
    private static Context context;
    private static Handler handler;

    /** The runtime sets the app's Context when it starts. */
    public static void setActContext(Context appContext) {
        context = appContext;
    }

    public static Context getActContext() {
        return context;
    }

    /** What the network client takes with each request: the app's Context. */
    public static Context aB() {
        return context;
    }

    /** what 7 calls the Function in obj with the Bundle's key0 and key1. */
    public static synchronized Handler X() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("script-callbacks");
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 7 && msg.obj instanceof Function) {
                        Bundle data = msg.getData();
                        ((Function) msg.obj).execute(new Object[]{data.getDouble("key0"), data.getString("key1")});
                    }
                }
            };
        }
        return handler;
    }
}
