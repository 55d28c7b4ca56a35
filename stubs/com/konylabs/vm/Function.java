// Stand-in for the app runtime that hosts this module: a script callback, handed in by the
// runtime that calls the module.
package com.konylabs.vm;

public interface Function {
    Object[] execute(Object[] args);
}
