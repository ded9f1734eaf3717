/*
 * Groups the interfaces of a store screen. A view shows pages and download results and supplies a
 * Handler. A presenter attaches to the view, requests pages through a PageLoader and starts
 * downloads. A page loader reports results through a MainThreadListCallback. An item provider
 * exposes counts, paging and display text for a data type.
 */
package com.bravonex.app.store;

import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

public class StoreContracts {
    public interface StoreItemProvider<T> {
        public int getTotalCount();
        public List<T> getItems();
        String getSummary(Context context);
        int getPageSize();
        boolean isMatching(T data);
        String getDescription(Context context);
        CharSequence getTitle(Context context, boolean needDefaultIcon);
    }

    public interface StoreView<T> {
        void showItems(List<T> items, boolean reload);
        void onDownloaded(T resInfo, String item);
        void onLoadFailed();

        /**
         * The presenter builds its main-thread callbacks on this Handler.
         */
        Handler getHandler();
    }


    public interface PageLoader<T> {
        /**
         * Implementations report the page through the callback, which posts success to its
         * Handler.
         */
        void loadPage(int page, MainThreadListCallback<T> callback);
    }

    public interface StorePresenter<T> {
        void attach(StoreView<T> view);
        void release();

        void requestPage(int pageIndex, boolean reload, PageLoader<T> loader);
        void download(T item, String packageName, FragmentActivity activity);
    }
}
