/*
 * Runs an ImageSearchClient search for a fixed query and page inside doInBackground and hands the
 * list to a SearchPhotoFragment in onPostExecute, or null on cancellation. The fragment is held
 * through a WeakReference, so a fragment that is gone simply receives nothing; setPageIndex must
 * be called before execution, as pageIndex otherwise stays 0.
 */
package com.bravonex.cloudlib.google;

import com.bravonex.baselib.common.BaseAsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchPhotoTask extends BaseAsyncTask<Void, Void, List<SearchPhotoItem>> {
    private WeakReference<SearchPhotoFragment> fragmentRef;
    private String query;
    private int pageIndex = 0;

    public SearchPhotoTask(SearchPhotoFragment fragment, String query) {
        this.fragmentRef = new WeakReference<>(fragment);
        this.query = query;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<SearchPhotoItem> doInBackground(Void... params) {
        return fetchResults(params);
    }

    @Override
    protected void onPostExecute(List<SearchPhotoItem> result) {
        deliverResults(result);
    }

    protected List<SearchPhotoItem> fetchResults(Void... voids) {
        ImageSearchClient client = new ImageSearchClient();
        List<SearchPhotoItem> results = null;
        try {
            results = client.searchImages(query, pageIndex);
        } catch (Exception e) {
            // Only exceptions escaping searchImages reach here; the fragment is told of the error
            // and results stay null, which onPostExecute still delivers.
            SearchPhotoFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onSearchError(e);
            }
            e.printStackTrace();
        }
        return results;
    }

    protected void deliverResults(List<SearchPhotoItem> results) {
        SearchPhotoFragment fragment = fragmentRef.get();
        if (fragment != null) {
            // Passing this lets the fragment tell which task produced the results.
            fragment.onSearchResult(this, results);
        }
    }

    @Override
    protected void onCancelled() {
        SearchPhotoFragment fragment = fragmentRef.get();
        if (fragment != null) {
            fragment.onSearchResult(this, null);
        }
    }

}
