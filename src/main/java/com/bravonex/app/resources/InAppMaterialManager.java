/*
 * Fetches the in-app material store list through a single shared instance. requestInfoList hands
 * the request to a ResourceFetcher that parses the response with ResourceJsonParser and passes the
 * parsed bundle on to the caller's listener. The protected getters supply the URL, cache file,
 * fallback and preference keys the fetcher is configured with. observeInfoList wraps one such
 * request as an RxJava Observable that either emits every resource once and completes, or fails
 * with an error.
 */
package com.bravonex.app.resources;

import android.os.Build;
import android.util.Log;

import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceFetcher;
import com.bravonex.baselib.resources.ResourceListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.List;

/**
 * 管理获取最新资源信息的类
 */

public class InAppMaterialManager {

    /**
     * Class initialization of the holder creates the one instance the first time getInstance is
     * called.
     */
    private static class InstanceHolder {
        final static InAppMaterialManager INSTANCE = new InAppMaterialManager();
    }

    public static InAppMaterialManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    protected String getCheckCycleKey() {
        return "inappmaterial_check_cycle";
    }
    /**
     * The file name ends in the index, which sendInfoRequest sets to 1 or 2 from the notify flag.
     */
    protected File getInfoFile(int index) {
        return TheApplication.getApplication().getFileStreamPath("inappmaterial_info" + index);
    }
    protected String getInfoUrl() {
        return StoreUrls.STORE_URL;
    }
    protected String getCategoryKey() {
        return "inappmaterial";
    }


    /**
     * flags go straight to the fetcher's start call; a null listener is allowed, because each
     * forwarding callback returns early.
     */
    public void requestInfoList(int flags,boolean notify, ResourceListener<ResourceBundle> listener) {
        sendInfoRequest(flags,notify,ResourceJsonParser.class,new ResourceListener<ResourceJsonParser>() {
            @Override
            public void onSuccess(ResourceJsonParser parser) {
                if (listener == null) return;
                listener.onSuccess(parser.bundle);
            }

            @Override
            public void onError(int code,Exception e) {
                if (listener == null) return;
                listener.onError(code,e);
            }

            @Override
            public void onFinish() {
                if (listener == null) return;
                listener.onFinish();
            }
        });
    }

    private void sendInfoRequest(int flags,boolean notify,Class<ResourceJsonParser> clazz,ResourceListener<ResourceJsonParser> fetcherListener) {
        ResourceFetcher fetcher = new ResourceFetcher<>(clazz);
        // The template's four %s placeholders are filled in order with country, locale, app
        // version name and Android release.
        final String url = String.format(getInfoUrl(), DialogUtils.getCountry(),
                DialogUtils.getLocale(), DialogUtils.getVersionName(TheApplication.getAppContext()), Build.VERSION.RELEASE);
        if (AppConfig.isDebugMode()) {
            Log.d("", "inapp getInfoList: url : " + url);
        }
        // notify picks index 2 and its own cache file, otherwise 1, so the two kinds of request do
        // not share a cache.
        fetcher.withListener(fetcherListener)
                .withCacheFile(getInfoFile(notify ? 2 : 1))
                .withFallbackUrl(getCategoryKey())
                .withPrefKeyPrefix(getCheckCycleKey())
                .withIndex(notify ? 2 : 1)
                .start(url, flags);
    }

    /**
     * Observable.create runs emitInfoList on every subscription, so each subscriber starts a new
     * request.
     */
    public static Observable<List<BaseResourcesInfo>> observeInfoList() {
        return Observable.create(
                (ObservableOnSubscribe<List<BaseResourcesInfo>>) emitter ->
                        emitInfoList(emitter)
        );
    }

    private static void emitInfoList(ObservableEmitter emitter) throws Exception {
        // Always uses flags 3 with notify true, and therefore cache file 2.
        getInstance().requestInfoList(3,true, new ResourceListener<ResourceBundle>() {
            @Override
            public void onSuccess(ResourceBundle bundle) {
                // A null bundle returns without signalling anything; an empty resource list ends
                // the stream with an error.
                if (emitter == null || bundle == null) return;
                if (emitter.isDisposed()) return;
                List<BaseResourcesInfo> resources = bundle.getAllResources();
                if (resources != null && resources.size() != 0) {
                    emitter.onNext(resources);
                    emitter.onComplete();
                    return;
                }
                emitter.onError(new Exception("no info..."));
            }

            @Override
            public void onError(int code, Exception e) {
                if (emitter == null) return;
                if (emitter.isDisposed()) return;
                emitter.onError(new Exception("no info...getFailed"));
            }

            @Override
            public void onFinish() {
                if (emitter == null) return;
                if (emitter.isDisposed()) return;
                // RxJava's create emitter reports itself disposed after onComplete or onError, so
                // an onFinish that arrives after either of them is ignored.
                emitter.onError(new Exception("no info...getCancel"));
            }
        });
    }
}
