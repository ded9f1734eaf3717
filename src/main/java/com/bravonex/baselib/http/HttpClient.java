/*
 * Keeps one OkHttpClient for the whole process, built from the shared factory setup under the
 * cache name "base"; the holder class creates it on the first getInstance call.
 */
package com.bravonex.baselib.http;

import okhttp3.OkHttpClient;

public class HttpClient extends HttpClientFactory {

    private OkHttpClient client = createBuilder("base").build();

    private static class Holder {
        static final HttpClient instance = new HttpClient();
    }

    public static HttpClient getInstance() {
        return Holder.instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
