/*
 * Maps a result to a replacement of the same type.
 */
package com.bravonex.baselib.resources;

public interface ResultTransformer<T> {
    T transform(T resultInfo);
}
