/*
 * Holds one source to fetch: an id, a URL or file path, cache and reload flags, and a priority;
 * SourceFetchTask reads only sourceId and url.
 */
package com.bravonex.app.video;

public class SourceRequest {
    public int sourceId;
    public String url;
    public boolean useCache;
    public boolean forceReload;
    public int priority;

    public SourceRequest(int sourceId, String url, boolean useCache, boolean forceReload,
                         int priority) {
        this.sourceId = sourceId;
        this.url = url;
        this.useCache = useCache;
        this.forceReload = forceReload;
        this.priority = priority;
    }
}
