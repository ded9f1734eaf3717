/*
 * Holds effect parameters of any type, keyed by int id; get returns null for ids never set.
 */
package com.bravonex.imagelib.filter.effect;

import android.util.SparseArray;

public class ParamStore {
    private final SparseArray<Object> values = new SparseArray<>();

    public void put(int id, Object value) {
        values.put(id, value);
    }

    public Object get(int id) {
        return values.get(id);
    }
}
