/*
 * Retrofit endpoints for sticker search, each returning an RxJava Observable of its Gson reply
 * model; keyword goes into the URL path, which Retrofit URL-encodes.
 */
package com.bravonex.baselib.search;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Path;

public interface SearchRetrofitService {

    @GET("v1/sticker/autocompelete/{keyword}")
    Observable<AutoCompleteResponse> getAutoComplete(
            @Path("keyword") String keyword);
    @GET("v1/sticker/labels")
    Observable<SearchLabelsResponse> getSearchLabels();
    @GET("v1/sticker/search/{keyword}")
    Observable<SearchResultResponse> getSearchResult(
            @Path("keyword") String keyword);
}
