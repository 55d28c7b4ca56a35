// Stand-in for the app runtime that hosts this module: the callback of a request made through
// its HTTP client u.
package com.konylabs.api.net;

import java.util.HashMap;

public abstract class x {
    /** A copy of this callback. */
    protected abstract x eP();

    /** Success: the body of a 200 answer. */
    protected abstract void a(String body, HashMap<String, Object> headers);

    /** Failure: any other status, or an I/O error. */
    protected abstract void a(int code, String message, HashMap<String, Object> headers);
}
