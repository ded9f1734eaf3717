/*
 * Single-method callback that receives one result value.
 */
package com.bravonex.baselib.resources;

public interface ResultCallback<T> {
    void onResult(T result);
}
