// Stand-in for the app runtime that hosts this module: the script's nil value.
package com.konylabs.vm;

public final class LuaNil {
    public static final LuaNil nil = new LuaNil();

    private LuaNil() {
    }

    @Override
    public String toString() {
        return "nil";
    }
}
