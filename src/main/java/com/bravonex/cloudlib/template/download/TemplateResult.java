/*
 * Outcome of a template load posted to TemplateHandler; data holds a template list, a group list
 * or, on failure, an exception, and create sets the flags in declaration order.
 */
package com.bravonex.cloudlib.template.download;

public class TemplateResult {

    public Object data;
    public int requestType;

    public boolean hasMore;
    public boolean fromCache;
    public boolean success;
    /**
     * TemplateLoadTask fills this from the request's useCache.
     */
    public boolean notify;

    public static TemplateResult create(Object data, int requestType, boolean hasMore, boolean fromCache, boolean success, boolean notify) {
        TemplateResult result = new TemplateResult();
        result.data = data;
        result.requestType = requestType;
        result.hasMore = hasMore;
        result.fromCache = fromCache;
        result.success = success;
        result.notify = notify;
        return result;
    }
}
