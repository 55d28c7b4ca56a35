// Stand-in for the app runtime that hosts this module: an error thrown back to the script.
package com.konylabs.vm;

public class LuaError extends RuntimeException {
    public LuaError(int code, String name, String message) {
        super(name + " " + code + ": " + message);
    }
}
