/*
 * An OkHttp interceptor that, when enabled at construction, rewrites a request whose host matches
 * the primary store host onto the mirror host. The rest of the URL and the request are rebuilt
 * from the original, and the request then proceeds down the chain. With redirection off, or for
 * any other host, the request passes through unchanged.
 */
package com.bravonex.cloudlib.sns;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Moves requests for the store host onto the alternative store host when enabled.
 */
public class HostRedirectInterceptor implements Interceptor {

    private boolean redirectEnabled = false;

    public HostRedirectInterceptor(boolean redirectEnabled) {
        this.redirectEnabled = redirectEnabled;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        if (request != null) {
            if (redirectEnabled && isStoreHost(request.url().host())) {
                HttpUrl newUrl = request.url().newBuilder()
                    .host("store-mirror.example")
                    .build();
                request = request.newBuilder()
                    .url(newUrl)
                    .build();
            }
        }

        return chain.proceed(request);
    }

    /**
     * Exact, case-sensitive comparison, so subdomains and every other host return false.
     */
    private boolean isStoreHost(String host) {

        if ("store-primary.example".equals(host)) {
            return true;
        }
        return false;
    }

}
