/*
 * Publishes the full sticker list to observers. The first time the LiveData becomes active it
 * fetches the list URL on an RxJava IO thread, reads the body, parses it with
 * StickerResponseParser and posts the stickers, keeping the parsed tags in a public field. A good
 * response is written to the type-1 cache file with a timestamp preference. Any failure in the
 * chain falls back to that cache file, or to the bundled asset when the cache is empty. The
 * Disposable is set once and never cleared here, so later activations keep the posted value
 * instead of fetching again.
 */
package com.bravonex.app.resources.sticker;

import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.schedulers.Schedulers;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.network.UrlFetcher;
import com.bravonex.baselib.resources.ResourceUtils;
import com.bravonex.baselib.storage.StoragePaths;

import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 非分页StickerList的获取流程
 * <p>
 * 1. 加载该List 时候会缓存一份, 缓存文件由 {@link StickerResourceManager} 提供
 * <p>
 * 2. 使用该类取获取最新的列表
 */
public final class StickerLiveData extends LiveData<StickerInfoList> {

    private static StickerLiveData instance;

    private Disposable disposable;
    /**
     * Written on the IO thread alongside each post; it holds the tags of the last parsed list, or
     * null before one.
     */
    public ArrayList<StickerTagInfo> tags;

    public static StickerLiveData getInstance() {

        if (instance == null) {
            synchronized (StickerLiveData.class) {
                if (instance == null)
                    instance = new StickerLiveData();
            }
        }

        return instance;
    }

    private StickerLiveData() {

    }

    @Override
    protected void onActive() {
        // Non-null after the first activation, so the fetch runs only once per process.
        if (disposable == null) {
            final String stickerUrl = StickerResourceManager.getInstance().getUrlFormat();
            // Fills the format with 0 for the scale flag plus version, language, channel and OS
            // release, with no limit or scale values.
            String url = String.format(stickerUrl, 0, DialogUtils.getAppVersion(), DialogUtils.getLanguage(), DialogUtils.getChannel(TheApplication.getAppContext
                            ()),
                    Build.VERSION.RELEASE);
            disposable =
                    new UrlFetcher().setUrl(url).fetch()
                            .map(new Function() {
                                @Override
                                public Object apply(Object o) throws Exception {
                                    return readBody((Response) o);
                                }

                                public String readBody(Response response) {

                                    InputStream inputStream = response.body().byteStream();
                                    String responseStr = "";
                                    if (inputStream != null) {
                                        try {
                                            // An IOException yields an empty string, which
                                            // parseList sends down the null path.
                                            responseStr = StoragePaths.readStream(inputStream, "UTF-8");
                                        } catch (IOException e) {
                                            Exceptions.throwIfFatal(e);
                                            return "";
                                        }
                                    }
                                    return responseStr;
                                }
                            })
                            .map(new Function() {
                                @Override
                                public Object apply(Object o) throws Exception {
                                    return parseList((String) o);
                                }

                                public StickerInfoList parseList(String response) {

                                    if (TextUtils.isEmpty(response)) {
                                        // throwIfFatal rethrows only fatal errors, so this plain
                                        // Exception does not stop the method; an empty string then
                                        // fails in the JSONObject constructor and reaches the null
                                        // return.
                                        Exceptions.throwIfFatal(new Exception("no data"));
                                    }
                                    try {
                                        JSONObject object = new JSONObject(response);

                                        // Only a response with "data" replaces the cache, so an
                                        // error object leaves the last good list in place.
                                        if (object.has("data")) {
                                            cacheResponse(response);
                                            // build a parser
                                            StickerResponseParser parser = new StickerResponseParser();
                                            parser.parseJson(object, true, false, 1);
                                            tags = parser.tags;
                                            return parser.stickers;
                                        }
                                    } catch (JSONException e) {
                                        Exceptions.throwIfFatal(e);
                                    }
                                    // map does not pass a null on: it fails the stream, so a null
                                    // here takes the cache fallback in onFailed.
                                    return null;
                                }
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe(new Consumer() {
                                @Override
                                public void accept(Object o) throws Exception {
                                    onLoaded((StickerInfoList) o);
                                }

                                public void onLoaded(StickerInfoList result) {
                                    StickerLiveData.this.postValue(result);
                                }
                            }, new Consumer() {
                                @Override
                                public void accept(Object o) throws Exception {
                                    onFailed((Throwable) o);
                                }

                                public void onFailed(Throwable throwable) {
                                    // cached list
                                    StickerInfoList cached = null;
                                    String json = null;
                                    // Fallback order: the type-1 cache file if it has content,
                                    // then the bundled asset named by getDefaultUrl.
                                    File cacheFile = StickerResourceManager.getInstance().getFileForType(1);
                                    if(cacheFile.exists() && cacheFile.length() > 0){
                                        try {
                                            json = StoragePaths.readFile(cacheFile, "UTF-8");
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    // cached from assets
                                    if (TextUtils.isEmpty(json)) {
                                        json = ResourceUtils.readAsset(StickerResourceManager.getInstance().getDefaultUrl());
                                        // The asset copy is written to the cache, so the next
                                        // failure reads it from there.
                                        StoragePaths.writeFile(json, cacheFile, "UTF-8");
                                    }

                                    try {
                                        JSONObject object = new JSONObject(json);

                                        StickerResponseParser parser = new StickerResponseParser();
                                        // Parsed with the same arguments as a live response, so
                                        // cached and fresh lists get the same filtering.
                                        parser.parseJson(object, true, false, 1);

                                        tags = parser.tags;
                                        cached = parser.stickers;
                                        StickerLiveData.this.postValue(cached);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // Posting null tells observers that neither the network
                                        // nor the fallback produced a list.
                                        StickerLiveData.this.postValue(null);
                                    }
                                }
                            });
        }
    }

    private void cacheResponse(String response) {
        // Empty text is not cached, so a blank response cannot erase the last good list; write
        // errors below are swallowed and the parsed list is still returned.
        if(TextUtils.isEmpty(response)){
            return;
        }
        try {
            StoragePaths.writeFile(response, StickerResourceManager.getInstance().getFileForType(1), "UTF-8");

            // Saves the fetch time under the manager's prefix plus "_1", matching the type-1 cache
            // slot; commit writes synchronously on this IO thread.
            PreferenceManager.getDefaultSharedPreferences(TheApplication.getApplication()).edit()
                    .putLong(StickerResourceManager.getInstance().getPrefKeyPrefix() + "_" + 1, System
                            .currentTimeMillis()).commit();
        } catch (Exception e) {

        }
    }
}
