/*
 * Builds OkHttp client builders with the app's common setup: any provided interceptors and, when
 * cloud config allows it, a disk response cache in a folder named after the caller's network.
 */
package com.bravonex.baselib.http;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.http.interceptor.InterceptorProvider;
import com.bravonex.baselib.cloudconfig.CloudConfigDelegate;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public abstract class HttpClientFactory {

    protected static OkHttpClient.Builder createBuilder(String networkName) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Both interceptors, when present, are added as network interceptors, with the app one
        // first.
        if (InterceptorProvider.getAppInterceptor() != null) {
            builder.addNetworkInterceptor(InterceptorProvider.getAppInterceptor());
        }

        if (InterceptorProvider.getNetworkInterceptor() != null) {
            builder.addNetworkInterceptor(InterceptorProvider.getNetworkInterceptor());
        }

        if (CloudConfigDelegate.instance.getCloudConfigBooleanValue(null,
                "common_control", "use_server_http_cache", true)) {
            // The name picks a subfolder, so "base" gives <cache dir>/pg_http_cache/base and
            // callers with different names keep separate caches; 5242880 bytes is a 5 MiB limit.
            File cacheDir = new File(TheApplication.getAppContext().getCacheDir()
                    + "/pg_http_cache", networkName);
            builder.cache(new Cache(cacheDir, 5242880L));
        }
        return builder;
    }
}
