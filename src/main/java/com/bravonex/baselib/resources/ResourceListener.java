/*
 * Callbacks for the outcome of a resource load: finish, error or success.
 */
package com.bravonex.baselib.resources;

public interface ResourceListener<T> {
    void onFinish();
    void onError(int code, Exception ex);
    void onSuccess(T result);
}
