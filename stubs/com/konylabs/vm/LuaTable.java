// Stand-in for the app runtime that hosts this module: a script table, with its array part in
// list and its keyed part in map.
package com.konylabs.vm;

import java.util.HashMap;
import java.util.Vector;

public class LuaTable {
    public final Vector<Object> list = new Vector<>();
    public final HashMap<Object, Object> map = new HashMap<>();

    public Object getTable(Object key) {
        Object value = map.get(key);
        return value == null ? LuaNil.nil : value;
    }

    public void setTable(Object key, Object value) {
        if (value == null || value == LuaNil.nil) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public int size() {
        return list.size();
    }
}
