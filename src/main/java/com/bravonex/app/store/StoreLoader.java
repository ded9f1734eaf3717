/*
 * Fetches three kinds of store content from their resource managers: filter groups, stickers and
 * backgrounds. Each loader registers a ResourceListener, optionally reshapes the raw result with a
 * ResultTransformer and then passes it to a LoadCallback. Stickers and backgrounds also report
 * their tags to a separate listener before filtering. Errors are forwarded unchanged with their
 * status code. Finish events are ignored. Every callback, transformer and listener argument may be
 * null, and each is checked before use.
 */
package com.bravonex.app.store;

import com.bravonex.app.resources.background.BackgroundResourceList;
import com.bravonex.app.resources.background.BackgroundResourceManager;
import com.bravonex.app.resources.background.BeiJingResourcesInfo;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerInfoList;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.sticker.StickerResponseParser;
import com.bravonex.app.store.ui.StoreBackgroundFragment;
import com.bravonex.app.store.ui.StoreStickerFragment;
import com.bravonex.baselib.resources.ResourceListener;
import com.bravonex.baselib.resources.ResultTransformer;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;
import com.bravonex.imagelib.resources.filter.FilterResourceManager;

import java.util.List;

public class StoreLoader {
    /**
     * Receives the final result or the error code and exception from the resource listener.
     */
    public interface LoadCallback<T> {
        void onSuccess(T result);
        void onFailure(int statusCode, Exception e);
    }

    /**
     * Only loadFilterGroups reads this, and only MV_STORE changes its behaviour.
     */
    public enum StoreType { DEFAULT, MV_STORE, CAMERA_FILTER };

    public static void loadFilterGroups(
            final StoreType type,
            int pageIndex,
            int pageSize,
            final LoadCallback<FilterGroupList> callback,
            final ResultTransformer<List<FilterGroupInfo>> transformer) {
        FilterResourceManager.getInstance().fetchRemote(
                1,
                pageIndex,
                pageSize,
                false,
                FilterGroupList.class,
                new ResourceListener<FilterGroupList>() {
                    @Override
                    public void onSuccess(final FilterGroupList data) {
                        // Without a transformer, the fetched list is forwarded as is and type has
                        // no effect.
                        FilterGroupList result = data;
                        if (transformer != null) {
                            List<FilterGroupInfo> models = transformer.transform(data);
                            // A new list is built from the transformed models, so the fetched list
                            // itself is not changed.
                            result = new FilterGroupList();
                            switch (type){
                                // Only groups whose isSupport is true are kept; for example, 5
                                // transformed groups with 2 supported give a 2-item result, and
                                // null models give an empty list.
                                case MV_STORE :
                                    if (models != null) {
                                        for (FilterGroupInfo group : models) {
                                            if (group.isSupport()) {
                                                result.add(group);
                                            }
                                        }
                                    }
                                    break;
                                // DEFAULT and CAMERA_FILTER keep every transformed group in
                                // transformer order.
                                default:
                                    result.addAll(models);
                                    break;
                            }
                        }
                        if (callback != null) callback.onSuccess(result);
                    }
                    @Override
                    public void onError(int errorId, Exception e) {
                        if (callback != null) callback.onFailure(errorId, e);
                    }
                    @Override
                    public void onFinish() { }
                });
    }

    public static void loadStickers(final LoadCallback<StickerInfoList> callback,
                                    final StoreStickerFragment.TagListCallback tagListCallback,
                                    final ResultTransformer<List<StickerInfo>> transformer) {
        StickerResourceManager.getInstance().requestStickers(
                1,
                false,
                StickerResponseParser.class,
                new ResourceListener<StickerResponseParser>() {
                    @Override
                    public void onSuccess(StickerResponseParser response) {
                        // A null response ends here: the tag callback is not called and the load
                        // callback receives an empty list.
                        if (response == null){
                            // This is the only path where the load callback is reached without a
                            // parsed response.
                            if (callback != null) callback.onSuccess(new StickerInfoList());
                            return;
                        }
                        // Tags come from the whole response, so they are reported before any
                        // sticker filtering and are not reduced by the transformer.
                        if( tagListCallback != null) tagListCallback.onTagsLoaded(response.tags);
                        if (transformer != null) {
                            // The transformer sees only the sticker list, and its output replaces
                            // response.stickers, so the response object itself ends up holding the
                            // filtered list.
                            List<StickerInfo> filteredModels = transformer.transform(response.stickers);
                            StickerInfoList filteredList = new StickerInfoList();
                            filteredList.addAll(filteredModels);
                            response.stickers = filteredList;
                        }

                        // When no transformer is given, this is the parsed list exactly as
                        // received.
                        if (callback != null) callback.onSuccess(response.stickers);
                    }
                    @Override
                    public void onError(int errorId, Exception e) {
                        if (callback != null) callback.onFailure(errorId, e);
                    }
                    @Override
                    public void onFinish() { }
                });
    }

    public static void loadBackgrounds(int pageIndex,
                                       int pageSize,
                                       final LoadCallback<BackgroundResourceList> callback,
                                       final ResultTransformer<List<BeiJingResourcesInfo>> transformer,
                                       final StoreBackgroundFragment.TagListListener listener) {

        BackgroundResourceManager.getInstance().fetchRemote(
                1,
                pageIndex,
                pageSize,
                false,
                BackgroundResourceList.class,
                new ResourceListener<BackgroundResourceList>() {
                    @Override
                    public void onSuccess(final BackgroundResourceList data) {
                        BackgroundResourceList result = data;
                        // Tags are taken from the fetched list before transformation, so filtering
                        // does not change which tags are reported.
                        if (listener != null) listener.onTagsLoaded(data.tags);
                        if (transformer != null) {
                            // The transformer receives the whole fetched list, and only its
                            // returned models go into the new result.
                            List<BeiJingResourcesInfo> models = transformer.transform(data);
                            result = new BackgroundResourceList();
                            result.addAll(models);
                        }
                        if (callback != null) callback.onSuccess(result);
                    }

                    @Override
                    public void onError(int errorId, Exception e) {
                        if (callback != null) callback.onFailure(errorId, e);
                    }

                    @Override
                    public void onFinish() { }
                });
    }
}
