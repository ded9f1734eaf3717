/*
 * Describes one template load: request type, category paging fields and flags. TemplateLoadTask
 * reads requestType, categoryId, pageIndex, pageSize, forceRefresh and useCache.
 */
package com.bravonex.cloudlib.template.download;

public class TemplateRequest {
    public int requestType;
    public int categoryId;
    public int pageIndex;
    public int pageSize;
    public boolean loadMore;
    public boolean refresh;
    public boolean forceRefresh;
    public boolean useCache;

    /**
     * Private, so instances come only from create.
     */
    private TemplateRequest() {
    }

    /**
     * Mind the argument order: cache comes before forceRefresh, and cache is stored in useCache.
     */
    public static TemplateRequest create(int requestType, int categoryId, int pageIndex, int pageSize, boolean loadMore, boolean refresh, boolean cache, boolean forceRefresh) {
        TemplateRequest request = new TemplateRequest();
        request.requestType = requestType;
        request.categoryId = categoryId;
        request.pageIndex = pageIndex;
        request.pageSize = pageSize;
        request.loadMore = loadMore;
        request.refresh = refresh;
        request.useCache = cache;
        request.forceRefresh = forceRefresh;
        return request;
    }

    /**
     * refresh and forceRefresh are left out, so two requests that differ only in those flags are
     * equal; hashCode uses the same six fields to stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TemplateRequest that = (TemplateRequest) o;

        if (requestType != that.requestType) return false;
        if (categoryId != that.categoryId) return false;
        if (pageIndex != that.pageIndex) return false;
        if (pageSize != that.pageSize) return false;
        if (loadMore != that.loadMore) return false;
        return useCache == that.useCache;

    }

    @Override
    public int hashCode() {
        int result = requestType;
        result = 31 * result + categoryId;
        result = 31 * result + pageIndex;
        result = 31 * result + pageSize;
        result = 31 * result + (loadMore ? 1 : 0);
        result = 31 * result + (useCache ? 1 : 0);
        return result;
    }
}
