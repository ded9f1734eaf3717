/*
 * Supplies the interceptors for the shared HTTP builder; both getters return null, so no
 * interceptor is added.
 */
package com.bravonex.baselib.http.interceptor;

import okhttp3.Interceptor;

public class InterceptorProvider {

    public static Interceptor getAppInterceptor() {
        return null;
    }

    public static Interceptor getNetworkInterceptor() {
        return null;
    }
}
