// Stand-in for the app runtime that hosts this module: its transport switch. True sends route
// searches through the runtime's HTTP client, false through the module's own connection.
package com.konylabs.js.api;

public class bf {
    public static boolean aNY = false;
}
