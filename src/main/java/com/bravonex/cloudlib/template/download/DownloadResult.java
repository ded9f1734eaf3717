/*
 * Plain holder for a download outcome: the payload, a code that TemplateHandler.handleDownload
 * switches on, and a success flag, all set by create.
 */
package com.bravonex.cloudlib.template.download;

public class DownloadResult {
    public Object payload;
    public int code;
    public boolean success;

    public static DownloadResult create(Object payload, int code, boolean success) {
        DownloadResult result = new DownloadResult();
        result.payload = payload;
        result.code = code;
        result.success = success;
        return result;
    }
}
