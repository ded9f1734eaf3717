package com.bravonex.baselib.search;

import d.a.n;

import retrofit2.c.f_2;
import retrofit2.c.s;

public interface SearchRetrofitService {

    /**
     * The path segment spelling "autocompelete" must match the server route exactly.
     */
    @f_2(a = "v1/sticker/autocompelete/{keyword}")
    n<AutoCompleteResponse> getAutoComplete(
            @s(a = "keyword") String keyword);
    @f_2(a = "v1/sticker/labels")
    n<SearchLabelsResponse> getSearchLabels();
    /**
     * The keyword is placed in the URL path rather than sent as a query parameter.
     */
    @f_2(a = "v1/sticker/search/{keyword}")
    n<SearchResultResponse> getSearchResult(
            @s(a = "keyword") String keyword);
}
