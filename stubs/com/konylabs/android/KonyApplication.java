// Stand-in for the app runtime that hosts this module: its logger, which writes to
// android.util.Log.
package com.konylabs.android;

import android.util.Log;

public class KonyApplication {
    private static final Logger LOGGER = new Logger();

    public static Logger getKonyLoggerInstance() {
        return LOGGER;
    }

    public static final class Logger {
        /** Level 0 is debug, 2 is error; anything else is logged as info. */
        public void c(int level, String tag, String message) {
            Log.println(level == 0 ? Log.DEBUG : level == 2 ? Log.ERROR : Log.INFO, tag, message);
        }
    }
}
