/*
 * Loads a JSON resource description of type T from the network, a local cache file or a bundled
 * asset, and hands the parsed object to a ResourceListener. A caller sets it up with the with*
 * methods, then calls start with a URL and a mode; work runs on the RxJava io scheduler. Responses
 * that parse as a JSON object are written to the cache file and their time is stored in default
 * SharedPreferences under getPrefKey, which mode 3 uses to judge staleness. Delivery parses the
 * cache file, falling back to the asset when the cache is empty.
 */
package com.bravonex.baselib.resources;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.network.StringRequest;
import com.bravonex.baselib.storage.StoragePaths;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceFetcher<T extends JsonInitializable>  implements StringRequest.StringCallback {
    /**
     * Two hours (2 * 3600 * 1000 = 7,200,000 ms) in release builds, one second in debug mode.
     */
    public static final long CACHE_DURATION_MS = AppConfig.isDebugMode() ? 1000 : 2 * 3600 * (long) 1000;

    private StringRequest task;

    private final Class<T> clazz;
    private int mode;

    private ResourceListener<T> listener;
    private ResultTransformer<T> transformer;

    private File cacheFile;
    private String fallbackUrl;
    private String prefKeyPrefix;
    private int index;

    public ResourceFetcher(Class<T> clazz) {
        this.clazz = clazz;
    }

    public ResourceFetcher<T> withListener(ResourceListener<T> listener) {
        this.listener = listener;
        return this;
    }

    public ResourceFetcher<T> withCacheFile(File cacheFile) {
        this.cacheFile = cacheFile;
        return this;
    }

    public ResourceFetcher<T> withFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
        return this;
    }

    public ResourceFetcher<T> withPrefKeyPrefix(String prefKeyPrefix) {
        this.prefKeyPrefix = prefKeyPrefix;
        return this;
    }

    public ResourceFetcher<T> withIndex(int index) {
        this.index =  index;
        return this;
    }

    /**
     * Prefix and index joined by an underscore, so prefix p with index 2 gives p_2; with no prefix
     * set the key starts with the text null.
     */
    private String getPrefKey() {
        return prefKeyPrefix + "_" + index;
    }

    /**
     * Reads the last fetch time first, -1 if none was stored, which mode 3 treats as stale. Mode 2
     * only parses the cache, mode 1 requests the URL and parses only on success, and mode 3
     * refreshes when stale and then parses the cache; any other mode does nothing. Errors thrown
     * inside these jobs reach the empty onError handlers and are dropped.
     */
    public void start(final String url, final int mode) {
        this.mode = mode;
        final long lastFetch = PreferenceManager.getDefaultSharedPreferences(
                TheApplication.getApplication()).getLong(getPrefKey(), -1);
        switch (mode) {
            // load from the cache only
            case 2: {
                Completable.fromAction(ResourceFetcher.this::loadFromCache)
                        .subscribeOn(Schedulers.io())
                        .subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable disposable) {

                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onError(Throwable th) {

                            }
                        });
                break;
            }

            // load from the remote only
            case 1: {
                Completable.fromAction(() -> fetchRemote(url))
                        .subscribeOn(Schedulers.io())
                        .subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable disposable) {

                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onError(Throwable th) {

                            }
                        });
                break;
            }

            // refresh from the remote when the cache is stale, then load the cache
            case 3: {
                Completable.fromAction(() -> fetchIfStale(lastFetch, url))
                        .subscribeOn(Schedulers.io())
                        .subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable disposable) {

                            }

                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onError(Throwable th) {

                            }
                        });
                break;
            }
        }
    }

    private void loadFromCache() throws Exception {
        parseAndDeliver();
    }

    /**
     * For a cache saved three hours ago in a release build, 10,800,000 ms exceeds 7,200,000 ms, so
     * the request runs before parseAndDeliver reads the cache. A failed request still ends in
     * parsing the old cache or the asset, since onError reports only in mode 1.
     */
    private void fetchIfStale(long lastFetch, String url) throws Exception{
        if (System.currentTimeMillis() - lastFetch > CACHE_DURATION_MS) {
            task = new StringRequest(url, this);
            task.run();
        }
        parseAndDeliver();
    }

    /**
     * The result reaches the listener through onSuccess or onError, which both act because mode is
     * 1.
     */
    private void fetchRemote(String url) throws Exception{
        task = new StringRequest(url, this);
        task.setCachePolicy(1);
        task.run();
    }

    /**
     * Does nothing before a request has been made; mode 2 never creates one.
     */
    public void cancel() {
        if (task == null) {
            return;
        }
        task.cancel();
    }

    @Override
    public void onSuccess(String response) {
        handleResponse(response);
    }

    @Override
    public void onError(int errorCode, Exception e) {
        if (mode == 1) {
            listener.onError(errorCode, e);
        }
    }

    /**
     * Caches the response first; in mode 1 it then parses from the cache, while mode 3 leaves
     * parsing to fetchIfStale after the request returns.
     */
    public void handleResponse(String response) {
        saveResponse(response);
        if (mode == 1) {
            parseAndDeliver();
        }
    }

    /**
     * Empty or non-object responses are skipped, so neither the cache nor the timestamp changes
     * and the next mode-3 start retries the request.
     */
    private void saveResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }

        JsonObject object = null;
        try {
            object = new JsonParser().parse(response).getAsJsonObject();
        } catch (Exception ignored) { }
        if (object == null) {
            return;
        }

        StoragePaths.writeString(response, cacheFile, "UTF-8");
        PreferenceManager.getDefaultSharedPreferences(
                TheApplication.getApplication()).edit()
                .putLong(getPrefKey(), System.currentTimeMillis())
                .commit();
    }

    /**
     * Does no work without a listener. T needs an accessible no-argument constructor; construction
     * failures and JSON errors are both reported as code 101. Asset content read as a fallback is
     * also written into the cache, so later calls read it from there.
     */
    private void parseAndDeliver() {
        if (listener == null) {
            return;
        }

        String content = null;
        if (cacheFile.exists() && cacheFile.length() > 0) {
            content = StoragePaths.readString(cacheFile, "UTF-8");
        }

        if (TextUtils.isEmpty(content)) {
            content = ResourceUtils.readAsset(fallbackUrl);
            StoragePaths.writeString(content, cacheFile, "UTF-8");
        }

        T item = null;
        try {
            item = clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException ignored) { }
        if (item == null) {
            listener.onError(101, new NullPointerException("constructor exception"));
            return;
        }

        try {
            item.parseJson(new JSONObject(content), true, false, index);
            if (transformer != null) {
                item = transformer.transform(item);
            }
            listener.onSuccess(item);
        } catch (JSONException e) {
            listener.onError(101, e);
        }
    }
}
