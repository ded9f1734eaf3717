/*
 * Wraps a synchronous OkHttp GET on the shared client in an RxJava Single. fetch() defers building
 * the Single, so each subscription sends a new request with whatever url is set at that moment, on
 * the subscribing thread unless a scheduler is applied. A 200 or 304 response is emitted still
 * open, so the subscriber must close it; other codes close it and signal an error.
 */
package com.bravonex.baselib.network;

import android.text.TextUtils;

import com.bravonex.baselib.http.HttpClient;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UrlFetcher {
    private String url;
    private OkHttpClient client;
    private boolean cacheDisabled;

    public UrlFetcher(){
        client = HttpClient.getInstance().getClient();
    }

    /**
     * Returns this for chaining; the url is read only when a subscription runs.
     */
    public UrlFetcher setUrl(String url){
        this.url = url;
        return this;
    }

    private Single createObservable() throws Exception {
        return Single.create((SingleOnSubscribe<Object>) emitter -> {
            emitResponse(emitter);
        });
    }

    public Single<Response> fetch(){
        return Single.defer((Callable) () -> createObservable());
    }

    private void emitResponse(SingleEmitter emitter) throws Exception {
        if(TextUtils.isEmpty(url)){
            emitter.onError(new Exception("url is empty"));
            return;
        }

        Headers.Builder builder = new Headers.Builder();
        // When cacheDisabled is true, a no-cache header is added. The field has no setter here, so
        // this branch never runs.
        if(cacheDisabled){
            builder.add("Cache-Control", "no-cache");
        }

        Request request = new Request.Builder()
                .url(url)
                .method("GET", null)
                .headers(builder.build())
                .build();

        try{
            Response response = client.newCall(request).execute();
            int responseCode = -1;
            // The network code is preferred, so a cache revalidation counts as 304; an empty url
            // or any exception from the call goes to onError.
            if (response != null && (response.networkResponse() != null || response.cacheResponse() != null)) {
                if (response.networkResponse() != null) {
                    responseCode = response.networkResponse().code();
                } else if (response.cacheResponse() != null) {
                    responseCode = response.code();
                }

                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    emitter.onSuccess(response);
                } else {
                    response.close();
                    emitter.onError(new Exception("no data"));
                }
            }
        }catch (Exception e){
            emitter.onError(e);
        }
    }
}
