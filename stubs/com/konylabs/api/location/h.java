// Stand-in for the app runtime that hosts this module: whether the device has map services.
// The device is not emulated: the runtime's caller may set mapServices, true by default.
package com.konylabs.api.location;

public class h {
    public static boolean mapServices = true;

    public static boolean eC() {
        return mapServices;
    }
}
