/*
 * Loads template lists or grouped templates on a background executor and posts each outcome to a
 * TemplateHandler as a TemplateResult message. executeRequest checks network, storage and the
 * request type, then either loads one category page (type 163) or loads the full list, reading a
 * disk cache when the last network load was under 15 seconds ago and the network otherwise.
 * Network responses are written to a file named after the hashed URL, which the cached path reads
 * back and which fetchTemplates and fetchGroups share because they build the same URL. On the list
 * and group paths, templates get billing state applied unless the request type is 160.
 */
package com.bravonex.cloudlib.template.download;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bravonex.app.iab.PurchaseInventory;
import com.bravonex.baselib.common.BaseAsyncTask;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.http.HttpClient;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.cloudlib.CloudLibConfig;
import com.bravonex.cloudlib.template.TemplateGroup;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class TemplateLoadTask extends TemplateTask<TemplateRequest, Void> {

    /**
     * Shared by all instances; set each time fetchContent returns inside fetchTemplates or
     * fetchGroups, and starting at -1 so the first request in the process treats the cache as
     * stale.
     */
    private static long lastLoadTime = -1;
    private WeakReference<Context> contextRef;
    private WeakReference<TemplateHandler> handlerRef;
    private HttpURLConnection connection;

    public TemplateLoadTask(WeakReference<Context> context, WeakReference<TemplateHandler> handler) {
        contextRef = context;
        handlerRef = handler;
    }

    /**
     * Runs a blocking OkHttp call and joins the body's lines with no separators, since readLine
     * strips line breaks. A non-2xx status throws, and cancellation stops reading and returns null
     * instead of partial text.
     */
    private String fetchContent(String url) throws Exception {
        Response response = null;
        BufferedReader reader = null;

        try {

            Request.Builder builder = new Request.Builder();
            builder.url(url);
            Request request = builder.build();

            response = HttpClient.getInstance().getClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new Exception("HTTP " + response.code());
            }

            reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
            StringBuilder sb = new StringBuilder();
            String content;
            while ((content = reader.readLine()) != null && !isCancelled()) {
                sb.append(content);
            }

            if (isCancelled()) {
                return null;
            }
            return sb.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }

            // The response and reader are closed on every exit path, including the throw for a
            // failed status.
            if (response != null) {
                response.close();
            }
            StoragePaths.closeQuietly(reader);
        }
    }

    private boolean parseIsEnd(JSONObject jsonObject) {
        return jsonObject.optBoolean("isend", false);
    }

    /**
     * Reads and parses the cached file; with preload set, a null or empty result falls back to the
     * template info bundled in the app's assets.
     */
    private List<TemplateInfo> loadTemplates(Context context, String path, boolean preload, int requestType) {
        String content = TemplateUtils.readFileText(path);
        List<TemplateInfo> templateInfos = TemplateUtils.parseTemplatePackages(content, false, requestType);

        if ((templateInfos == null || templateInfos.isEmpty()) && preload) {
            content = TemplateUtils.readAssetTemplateInfo(context);
            templateInfos = TemplateUtils.parseTemplatePackages(content, false, requestType);
        }

        return templateInfos;
    }

    /**
     * Same fallback as loadTemplates but parses group data; requestType is not used.
     */
    private List<TemplateGroup> loadGroups(Context context, String path, boolean preload, int requestType) {

        String content = TemplateUtils.readFileText(path);
        List<TemplateGroup> groups = TemplateUtils.parseTagData(content);

        if ((groups == null || groups.isEmpty()) && preload) {
            content = TemplateUtils.readAssetTemplateInfo(context);
            groups = TemplateUtils.parseTagData(content);
        }

        return groups;
    }

    /**
     * Cache files live in templateDir, named by StoragePaths.hashName of the request URL.
     */
    private String getCachePath(String url) {
        return templateDir + File.separator + StoragePaths.hashName(url);
    }

    /**
     * Paged category load: unless forceRefresh is set, the cached page is posted first, and the
     * network page follows as a second 8961 message.
     */
    private void loadRemoteTemplates(Context context, TemplateHandler handler, TemplateRequest request) {

        // The page URL format is filled with category id, page index and page size, in that order.
        String url = String.format(CloudLibConfig.delegate.getTemplatePageUrl(), request.categoryId, request.pageIndex, request.pageSize);

        String path = templateDir + File.separator + StoragePaths.hashName(url);

        if (!request.forceRefresh) {
            List<TemplateInfo> localTemplateInfos = loadTemplates(context, path, false, -1);

            if (localTemplateInfos != null) {
                // TemplateResult.create takes hasMore, fromCache, success and notify in that
                // order, so this cached page goes out with hasMore false and success true.
                sendMessage(handler, 8961, TemplateResult.create(localTemplateInfos, request.requestType, false, true, true, request.useCache));
            }
        }

        try {
            String content = fetchContent(url);

            // The same content is parsed twice, once for templates and once as JSON for the isend
            // flag, which becomes hasMore.
            List<TemplateInfo> templateInfos = TemplateUtils.parseTemplatesFiltered(content, true, -1);
            JSONObject jsonObject = new JSONObject(content);
            boolean isEnd = parseIsEnd(jsonObject);
            sendMessage(handler, 8961, TemplateResult.create(templateInfos, request.requestType, isEnd, true, false, request.useCache));
        } catch (Exception e) {
            // Any failure here, such as an HTTP error status or JSON that does not parse, is
            // posted as a result whose data is the exception.
            sendMessage(handler, 8961, TemplateResult.create(e, request.requestType, false, false, false, request.useCache));
        }
    }

    /**
     * Fetches the full list over the network and records the load time for isCacheFresh; errors
     * are printed and turn into a null return.
     */
    private List<TemplateInfo> fetchTemplates(TemplateRequest request, int requestType) {
        String url = String.format(CloudLibConfig.delegate.getTemplateListUrl(), 1, DialogUtils.getLanguage(),
                DialogUtils.getCountry(), DialogUtils.getVersionName(TheApplication.getAppContext()), Build.VERSION.RELEASE);
        String content = null;
        try {
            content = fetchContent(url);
            lastLoadTime = System.currentTimeMillis();
            return TemplateUtils.parseTemplatePackages(content, false, requestType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {

            // Cache the response on a background thread
            if (!TextUtils.isEmpty(content)) {
                // A separate variable is needed because content is reassigned and cannot be
                // captured by the anonymous observer; the file is written whenever some content
                // arrived, even if parsing then threw.
                String fetchedContent = content;
                // Completable.complete() finishes at once, and observeOn(Schedulers.io()) moves
                // the onComplete call, and so the file write, onto an IO thread.
                Completable.complete().observeOn(Schedulers.io())
                        .subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable disposable) {

                            }

                            @Override
                            public void onComplete() {
                                StoragePaths.writeString(fetchedContent, new File(getCachePath(url)), "utf-8");
                            }

                            @Override
                            public void onError(Throwable throwable) {

                            }
                        });
            }
        }
    }

    /**
     * Maps request types 160, 161 and 162 to 0, 1 and 2; any other type, and a null request, gives
     * -1.
     */
    private int mapRequestType(TemplateRequest req) {
        if (req == null) {
            return -1;
        }
        switch (req.requestType) {
            case 160:
                return 0;
            case 161:
                return 1;
            case 162:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Null or empty input is returned unchanged without running a billing query.
     */
    private List<TemplateInfo> resolveResources(List<TemplateInfo> items) {
        if (items == null || items.size() == 0) {
            return items;
        }
        // Apply the billing state from the queried SKU details
        return ResourceStateUtils.applyIabState(querySkuDetails(ResourceStateUtils.collectProductIds(items), null), null, items);
    }

    /**
     * Needs a live handler with an activity set through TemplateHandler.setActivity; without one
     * it returns null, which resolveResources passes on to applyIabState.
     */
    protected PurchaseInventory querySkuDetails(List<String> requestSkuList, List<String> requestSkuUpgradeList) {
        TemplateHandler handler = handlerRef.get();
        if (handler == null) {
            return null;
        }
        if (handler.getActivity() == null) {
            return null;
        }

        return CloudLibConfig.delegate.getBillingHelper().querySkuDetailSync(handler.getActivity(), requestSkuList, requestSkuUpgradeList);
    }

    @Override
    protected Void doInBackground(TemplateRequest... params) {
        return executeRequest(params);
    }

    /**
     * Fresh means under 15 seconds since lastLoadTime: a load at 100000 ms checked at 110000 ms
     * gives 10000 < 15000, so the cached file is used.
     */
    private static boolean isCacheFresh() {
        return (System.currentTimeMillis() - lastLoadTime) < TimeUnit.SECONDS.toMillis(15);
    }

    /**
     * Only the first parameter is used. Without network, 4354 is sent with a failed result and
     * nothing loads. Low storage sends 4352 but the load still goes ahead.
     */
    protected Void executeRequest(TemplateRequest... parameters) {
        TemplateRequest request = null;
        if (parameters != null) {
            request = parameters[0];
        }

        // Both references are weak; if either target is gone, nothing is loaded and no message is
        // sent.
        Context context = contextRef.get();
        TemplateHandler handler = handlerRef.get();
        if (context == null || handler == null) {
            return null;
        }

        if (request == null) {
            return null;
        }

        if (!isNetworkAvailable()) {
            sendMessage(handler, 4354, TemplateResult.create(new Exception(), request.requestType, false, false, false, request.useCache));
            return null;
        }
        if (!hasEnoughStorage()) {
            sendMessage(handler, 4352, null);
        }

        // Type 162 loads groups, 163 loads one category page, and every other type loads the flat
        // template list.
        if (request.requestType == 162) {
            loadGroupsAndDeliver(context, handler, request);
        } else if (request.requestType == 163) {
            loadRemoteTemplates(context, handler, request);
        } else {
            loadTemplatesAndDeliver(context, handler, request);
        }
        return null;
    }

    /**
     * The cache path comes from the same URL fetchTemplates writes under, so the cached branch
     * reads the last stored network response.
     */
    private void loadTemplatesAndDeliver(Context context, TemplateHandler handler, TemplateRequest request) {

        List<TemplateInfo> templateInfos = null;

        String url = String.format(CloudLibConfig.delegate.getTemplateListUrl(), 1, DialogUtils.getLanguage(),
                DialogUtils.getCountry(), DialogUtils.getVersionName(TheApplication.getAppContext()), Build.VERSION.RELEASE);

        String path = getCachePath(url);

        int requestType = mapRequestType(request);
        // A stale cache or forceRefresh goes straight to the network; otherwise the cached file is
        // tried first, and the network only when that yields null.
        if (!isCacheFresh() || request.forceRefresh) {
            templateInfos = fetchTemplates(request, requestType);
        } else {
            // preload is true here, so an empty cached list is replaced by the bundled asset data.
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                templateInfos = loadTemplates(context, path, true, requestType);
            }

            if (templateInfos == null) {
                templateInfos = fetchTemplates(request, requestType);
            }
        }

        if (templateInfos != null) {
            // Only mapped type 0, from request type 160, skips the billing lookup, because every
            // other mapped value is -1, 1 or 2.
            if (requestType == -1 || requestType == 1 || requestType == 2) {
                templateInfos = resolveResources(templateInfos);
            }

            // Loaded data is posted with hasMore and fromCache true and success false; on null, a
            // new Exception goes out as data with all three flags false.
            sendMessage(handler, 8961, TemplateResult.create(templateInfos, request.requestType, true, true, false, request.useCache));
        } else {
            sendMessage(handler, 8961, TemplateResult.create(new Exception(), request.requestType, false, false, false, request.useCache));
        }

    }

    /**
     * Mirrors loadTemplatesAndDeliver for groups, reading and writing the same cache file, and
     * applies the billing lookup to each group's template list in place.
     */
    private void loadGroupsAndDeliver(Context context, TemplateHandler handler, TemplateRequest request) {

        String url = String.format(CloudLibConfig.delegate.getTemplateListUrl(), 1, DialogUtils.getLanguage(),
                DialogUtils.getCountry(), DialogUtils.getVersionName(TheApplication.getAppContext()), Build.VERSION.RELEASE);
        String path = getCachePath(url);

        List<TemplateGroup> groups = null;

        int requestType = mapRequestType(request);

        if (!isCacheFresh() || request.forceRefresh) {
            groups = fetchGroups(request, requestType);
        } else {
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                groups = loadGroups(context, path, true, requestType);
            }

            if (groups == null) {
                groups = fetchGroups(request, requestType);
            }
        }

        if (groups != null) {
            if (requestType == -1 || requestType == 1 || requestType == 2) {

                for (int i = 0; i < groups.size(); i++) {
                    List<TemplateInfo> resultList = groups.get(i).getTemplates();
                    resultList = resolveResources(resultList);
                    groups.get(i).setTemplates(resultList);
                }
            }
            sendMessage(handler, 8961, TemplateResult.create(groups, request.requestType, true, true, false, request.useCache));

        } else {
            sendMessage(handler, 8961, TemplateResult.create(new Exception(), request.requestType, false, false, false, request.useCache));
        }
    }

    /**
     * cancel(true) sets the cancelled flag that fetchContent polls between lines, so a read in
     * progress stops at the next line and returns null.
     */
    public void cancelFetch() {
        if (!isCancelled()) {
            cancel(true);
        }

        if (connection != null) {
            final WeakReference<HttpURLConnection> connectionRef = new WeakReference<HttpURLConnection>(connection);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    if (connectionRef != null) {
                        HttpURLConnection connection = connectionRef.get();
                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Runs on the shared BaseAsyncTask pool and wraps the request in a one-element array, whose
     * single element is the one executeRequest reads.
     */
    public void startLoad(TemplateRequest request) {
        executeOnExecutor(BaseAsyncTask.THREAD_POOL_EXECUTOR, new TemplateRequest[]{request});
    }


    /**
     * Group counterpart of fetchTemplates: same URL, same timestamp update and same background
     * cache write, but the content is parsed as tag data.
     */
    private List<TemplateGroup> fetchGroups(TemplateRequest request, int requestType) {
        String url = String.format(CloudLibConfig.delegate.getTemplateListUrl(), 1, DialogUtils.getLanguage(),
                DialogUtils.getCountry(), DialogUtils.getVersionName(TheApplication.getAppContext()), Build.VERSION.RELEASE);
        String content = null;
        try {
            content = fetchContent(url);
            lastLoadTime = System.currentTimeMillis();
            return TemplateUtils.parseTagData(content);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {

            // Cache the response on a background thread
            if (!TextUtils.isEmpty(content)) {
                String fetchedContent = content;
                Completable.complete().observeOn(Schedulers.io())
                        .subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable disposable) {

                            }

                            @Override
                            public void onComplete() {
                                StoragePaths.writeString(fetchedContent, new File(getCachePath(url)), "utf-8");
                            }

                            @Override
                            public void onError(Throwable throwable) {

                            }
                        });
            }
        }
    }
}
