/*
 * Fetches the contents of one or more SourceRequests in the background and reports them to a
 * RequestListener. onPreExecute reports onStarted with the task's requestId, doInBackground runs
 * fetchSources, and onPostExecute goes through notifyResult to onFinished. fetchSources reads each
 * request in order, over HTTP when the URL starts with "http" in any case and from a local file
 * otherwise. It calls onContentLoaded with the request's sourceId and the whole content as text.
 * The listener should be set before execution, since onStarted comes from onPreExecute.
 */
package com.bravonex.app.video;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import com.bravonex.baselib.common.BaseAsyncTask;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.videolib.util.LogUtils;

public class SourceFetchTask extends BaseAsyncTask<SourceRequest, Void, Boolean> {

    private RequestListener listener;
    private int requestId;

    public SourceFetchTask(int requestId) {
        this.requestId = requestId;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStarted(requestId);
        }
    }

    @Override
    protected Boolean doInBackground(SourceRequest... params) {
        return fetchSources(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }
    
    protected Boolean fetchSources(SourceRequest... requests) {
        LogUtils.log("ServerRequest", "doInBackground in");
        // Stays true across skipped entries; only a read error clears it, while a failed open or a
        // cancel returns false at once.
        Boolean succeeded = true;
        if (isCancelled()) {
            return false;
        }
        // A null or empty array counts as failure, not as an empty success.
        if ((requests == null) || (requests.length <= 0)) {
            return false;
        }

        for (int i = 0; i < requests.length; i++) {
            if (isCancelled()) {
                return false;
            }

            // Null entries and blank URLs are skipped without changing the result; for [valid,
            // null, valid] both valid ones are loaded and true is returned.
            if ((requests[i] == null) || (requests[i].url == null)
                    || (requests[i].url.length() == 0)) {
                continue;
            }

            String result = null;
            LogUtils.log("ServerRequest", "doInBackground url[" + i + "]" + requests[i].url);
            InputStream is = null;
            HttpURLConnection conn = null;

            // Milliseconds, used for both the connect and the read timeout.
            int timeout = 15000;

            try {
                if (requests[i].url.toLowerCase(Locale.ENGLISH).startsWith("http")) {
                    URL url = new URL(requests[i].url);
                    conn = (HttpURLConnection) new URL(requests[i].url).openConnection();
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    conn.setDoInput(true);
                    conn.setDoOutput(false);
                    conn.connect();
                    // Retry once with a fresh connection on a 400 response.
                    if (conn.getResponseCode() == 400) {
                        conn.disconnect();
                        conn = null;
                        conn = (HttpURLConnection) new URL(requests[i].url).openConnection();
                        conn.setConnectTimeout(timeout);
                        conn.setReadTimeout(timeout);
                        conn.setDoInput(true);
                        conn.setDoOutput(false);
                        conn.connect();
                    }
                    is = conn.getInputStream();
                } else {
                    File file = new File(requests[i].url);
                    is = new FileInputStream(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.log("ServerRequest", "connect failed");
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
            }
            // Opening failed, so the task returns false here and later requests in the array are
            // never tried.
            if (is == null) {
                return false;
            }

            // Cancelled after opening: the stream and connection are released before giving up.
            if (isCancelled()) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
                return false;
            }
            // Read from the data.
            BufferedInputStream bis = new BufferedInputStream(is);

            byte[] buffer = new byte[8192];
            int bytesRead = 0;
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            try {
                // All bytes are collected first and decoded once with the platform charset.
                while ((bytesRead = bis.read(buffer)) > 0 && !isCancelled()) {
                    builder.write(buffer, 0, bytesRead);
                }
                // Only if not cancelled, we set the result.
                if (!isCancelled()) {
                    // A cancel during the read leaves result null even if every byte arrived.
                    result = builder.toString();
                }
            } catch (Exception e) {
                LogUtils.log("ServerRequest", "read failed");
                e.printStackTrace();
                // A read error marks the whole task failed, but the loop still goes on to the next
                // request.
                succeeded = false;
            } finally {
                try {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // Closing the buffered stream also closes the underlying network or file
                    // stream.
                    bis.close();
                } catch (IOException | ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    CrashReporter.reportException(e);
                }
            }
            // result stays null after a read error or cancel, so the listener is not called then.
            if (result != null && listener != null) {
                LogUtils.log("ServerRequest", "read succeed");
                listener.onContentLoaded(requests[i].sourceId, result);
            }
        }
        return succeeded;
    }

    /**
     * onFinished is not called for a cancelled task or without a listener; result is the value
     * returned by fetchSources.
     */
    protected void notifyResult(Boolean result) {
        super.onPostExecute(result);
        if (!isCancelled() && listener != null) {
            listener.onFinished(requestId, result);
        }
    }

    public interface RequestListener {

        void onStarted(int requestId);

        void onContentLoaded(int id, String content);

        void onFinished(int requestId, boolean result);

    }
}
