/*
 * Runs one HTTP request on whatever thread calls run() and reports the outcome to a Callback on
 * that same thread. The constructor form-encodes the name/value arrays into a body and picks GET
 * when there is none, POST otherwise. run() then sends a GET through the shared OkHttp client and
 * any other method through a plain HttpURLConnection. Subclasses turn the response stream into T
 * in parseResponse and may add headers and hooks around the call. cancel() may be called from
 * another thread: it sets a shared flag that both paths check between steps, and on the POST path
 * it also disconnects the stored connection.
 */
package com.bravonex.baselib.network;

import android.os.Process;
import android.text.TextUtils;

import com.bravonex.baselib.common.Pair;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.http.HttpClient;
import com.bravonex.baselib.storage.StoragePaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A task is meant to run once: finished is set at the end of run() and never cleared, after which
 * cancel() does nothing.
 */
public abstract class HttpRequestTask<T> implements Runnable {

    public enum HttpMethod {
        GET, POST, DELETE;

        @Override
        public String toString() {
            // The names are already upper case, and the fixed locale keeps the result the same
            // under any default locale; the string is used as the request verb on both paths.
            return super.toString().toUpperCase(Locale.ENGLISH);
        }
    }

    /**
     * Both methods are invoked on the thread running the task. onError gets -1 as the code when no
     * HTTP status was read.
     */
    public interface Callback<T> {
        void onSuccess(final T response);
        void onError(int httpCode, Exception e);
    }

    /**
     * Extra pairs sent as request headers on both paths; on the POST path, when body is null, it
     * also writes the request body itself.
     */
    private RequestParams params;

    protected String url;
    /**
     * Set on the POST path just before connect() so that cancel() can disconnect it; it is held
     * weakly, so it does not keep the connection reachable.
     */
    protected WeakReference<HttpURLConnection> connectionRef;
    /**
     * Written by cancel() on any thread and read by the worker between steps; once it is set, each
     * later check returns before any callback.
     */
    protected AtomicBoolean cancelled;
    protected AtomicBoolean finished;

    private Callback<T> callback;
    private HttpMethod method;
    /**
     * Form-encoded query from the constructor, or null. Any non-null value, even an empty one,
     * makes the request a POST and is written as UTF-8 bytes.
     */
    private String body;
    /**
     * Timeouts in milliseconds, used only on the POST path; the GET path uses the shared OkHttp
     * client's own settings.
     */
    private int connectTimeout = 60000;
    private int readTimeout = 60000;
    /**
     * Chunk size passed to setChunkedStreamingMode whenever it is not -1.
     */
    private int chunkedStreamingMode = -1;//default is off.
    /**
     * Parsed from the content-length header of a 200 or 304 GET response. It is set to 0 when the
     * header is absent and keeps its old value when the header cannot be parsed.
     */
    private long contentLength = 0;
    /**
     * Defaults to 0 and is read only on the GET path.
     */
    private int cachePolicy ;

    public HttpRequestTask(String url, String[] names, String[] values, Callback<T> callback) {
        this.url = url;
        this.callback = callback;
        // Example: names {"a", "b c"} with values {"1", "x&y"} give "a=1&b+c=x%26y", so the method
        // becomes POST; two null arrays give null and a GET.
        body = buildQuery(names, values);
        method = body == null ? HttpMethod.GET : HttpMethod.POST;
        cancelled = new AtomicBoolean(false);
        finished = new AtomicBoolean(false);
    }

    public HttpRequestTask(String url, Callback<T> callback) {
        this(url, null, null, callback);
    }

    @Override
    public void run() {
        // Lowers the priority of the calling thread, and it is not restored when run() returns.
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        if (cancelled.get())
            return;

        // With no callback or an empty url, nothing is sent and onStart and onFinish are not
        // called, but the task is still marked finished.
        if (callback != null && !TextUtils.isEmpty(url)) {
            if (method == HttpMethod.GET) {
                executeGet();
            } else {
                executePost();
            }
        }

        finished.set(true);
    }

    /**
     * Only the first call on an unfinished task does anything. The GET path never stores a
     * connection, so there cancelling only stops the task at its next flag check, and an OkHttp
     * call already in progress runs to completion.
     */
    public void cancel() {
        if (cancelled.get() || finished.get())
            return;

        cancelled.set(true);

        if (connectionRef != null && connectionRef.get() != null) {
            // The disconnect runs on its own named thread, so cancel() returns without waiting for
            // it; errors from disconnect are swallowed.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (connectionRef != null) {
                        HttpURLConnection conn = connectionRef.get();
                        if (conn != null) {
                            try {
                                conn.disconnect();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
            thread.setName(getClass().getName() + "-cancel");
            thread.start();
        }
    }

    public void setConnectTimeout(int timeout) {
        // Values outside 10 000 to 180 000 ms are ignored silently and the previous timeout stays.
        if (timeout >= 10 * 1000 && timeout <= 180 * 1000)
            connectTimeout = timeout;
    }

    public void setReadTimeout(int timeout) {
        // Accepts 10 000 to 600 000 ms; any other value is ignored.
        if (timeout >= 10 * 1000 && timeout <= 10 * 60 * 1000)
            readTimeout = timeout;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setCachePolicy(int policy){
        cachePolicy = policy;
    }

    /**
     * Called on the worker thread with the body of a 200 response, or of a 304 response on the GET
     * path. The stream is closed after it returns, so it must read everything it needs first. Any
     * exception it throws becomes the onError exception.
     */
    protected abstract T parseResponse(InputStream in) throws Exception;

    /**
     * Called again at each use, up to three times per GET, so overrides should return the same
     * pairs each time; null means no extra headers.
     */
    protected Pair<String, String>[] getHeaders() {
        return null;
    }

    /**
     * Runs on the worker thread before anything is sent.
     */
    protected void onStart() {
    }
    /**
     * Runs once the call itself has succeeded (GET: execute returned; POST: connect returned) and
     * before the response is read. It is skipped when that step failed, when the URL was rejected,
     * or when the task was cancelled before it.
     */
    protected void onFinish() {
    }

    /**
     * Receives each non-success status with the error body stream, which may be null on the POST
     * path. The stream is closed after this returns, and onError still follows.
     */
    protected void handleErrorResponse(int httpCode, InputStream errStream) {
    }

    /**
     * setRequestProperty replaces an earlier value of the same name, so on the POST path the
     * params pairs, applied second, win over getHeaders().
     */
    private static void applyHeaders(URLConnection conn, Pair<String, String>[] headers) {
        if (headers != null) {
            for (Pair<String, String> header: headers) {
                conn.setRequestProperty(header.first, header.second);
            }
        }
    }

    private void executeGet() {
        onStart();
        Exception exception = null;

        Request.Builder builder;
        try {
            // A malformed or non-HTTP url makes OkHttp throw IllegalArgumentException here; it is
            // reported as onError(-1) and onFinish is not called.
            builder = new Request.Builder()
                    .url(url)
                    .method(method.toString(), null);
        } catch (IllegalArgumentException e) {
            if (!cancelled.get() && callback != null) {
                callback.onError(-1, e);
            }
            return;
        }

        Headers.Builder headerBuilder = new Headers.Builder();

        if(getHeaders() != null && getHeaders().length > 0){
            for(Pair<String, String>  pair : getHeaders()){
                headerBuilder.add(pair.first, pair.second);
            }
        }

        // Headers.Builder.add keeps duplicates, so a name given by both getHeaders() and params is
        // sent twice on the GET path.
        if(params != null && params.getPairs()!= null){
            Pair<String, String>[] pairs = params.getPairs();
            for(Pair<String, String> pair : pairs){
                headerBuilder.add(pair.first, pair.second);
            }
        }

        // 1 means the cached response is bypassed
        if(cachePolicy == 1){
            headerBuilder.add("Cache-Control", "no-cache");
        }

        Headers headers = headerBuilder.build();
        builder.headers(headers);

        // This is the last point at which the network call can be skipped; after it, cancellation
        // can only discard the result.
        if(cancelled.get()){
            return;
        }

        Response response = null;
        try {
            response = HttpClient.getInstance().getClient().newCall(builder.build()).execute();
        }catch (IOException e){
            exception = e;
        }
        // onFinish is called here after a completed call, as on the POST path.
        if(null == exception){
            onFinish();
        }

        // The response is closed here to release its connection when the result is discarded.
        if(cancelled.get()){
            if (response != null) {
                response.close();
            }
            return;
        }

        int httpCode = -1;
        T result = null;
        // The network code is preferred over the merged one. Example: when the server revalidates
        // a cached entry, the network response says 304 while the merged response says 200, so
        // httpCode is 304. A response with neither part falls to the else branch with code -1.
        if (response != null && (response.networkResponse() != null || response.cacheResponse() != null)) {
            if (response.networkResponse() != null) {
                httpCode = response.networkResponse().code();
            } else if (response.cacheResponse() != null) {
                httpCode = response.code();
            }

            try {
                // 304 counts as success along with 200; every other status goes to
                // handleErrorResponse.
                if (httpCode == HttpURLConnection.HTTP_OK || httpCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    try {
                        contentLength = Long.parseLong(response.header("content-length", "0"));
                    }catch (Exception ignore){}

                    InputStream in = response.body().byteStream();
                    result = parseResponse(in);
                } else {
                    InputStream inputStream = response.body().byteStream();
                    handleErrorResponse(httpCode, inputStream);
                }
            } catch (Exception e) {
                exception = e;
            }finally {
                // Closing the response also closes the stream handed to parseResponse or
                // handleErrorResponse.
                if(response != null){
                    response.close();
                }
            }

            if(exception == null) {
                if (cancelled.get()) {
                    return;
                }

                if (callback != null) {
                    if (httpCode == HttpURLConnection.HTTP_OK || httpCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        callback.onSuccess(result);
                    } else {
                        // Example: a 404 ends here as onError(404, "server response code:404")
                        // after handleErrorResponse has seen the body.
                        callback.onError(httpCode, new Exception("server response code:" + httpCode));
                    }
                }
                return;
            }
        } else {
            if (response != null) {
                response.close();
            }
        }

        // Reached after an IOException, a parse or handler exception, or a response with no
        // network or cache part; the code is -1 unless a status was read.
        if (cancelled.get()) {
            return;
        }

        if (callback != null) {
            if (exception == null) {
                exception = new Exception("server response code:" + httpCode);
            }
            callback.onError(httpCode, exception);
        }
    }

    private void executePost() {
        onStart();

        HttpURLConnection conn = null;
        Exception exception = null;
        try {
            conn = (HttpURLConnection) (new URL(url)).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod(method.toString());
            conn.setDoInput(true);
            if(chunkedStreamingMode!= -1){
                conn.setChunkedStreamingMode(chunkedStreamingMode);
            }
            // Only POST opens the output stream; setDoOutput has to be called before connect().
            if (HttpMethod.POST.equals(method)) {
                conn.setDoOutput(true);
            }

            applyHeaders(conn, getHeaders());
            if (params != null) {
                applyHeaders(conn, params.getPairs());
            }

            // Returning here skips onFinish and every callback, and connectionRef is still unset,
            // so cancel() has nothing to disconnect.
            if (cancelled.get()) {
                return;
            }

            // Stored before connect() so that a cancel() during a slow connect can disconnect it.
            connectionRef = new WeakReference<>(conn);

            conn.connect();
        } catch (Exception e) {
            exception = e;
            e.printStackTrace();
        }
        if(null == exception){
            onFinish();
        }

        if (cancelled.get()) {
            return;
        }

        // The UTF-8 body takes priority, and params.writeBody is used only when there is no body.
        // A write failure becomes the onError exception.
        if (conn != null && (body != null || params != null)) {
            OutputStream requestStream = null;
            try {
                requestStream = conn.getOutputStream();
                if (body != null) {
                    requestStream.write(body.getBytes("UTF-8"));
                } else if (params != null) {
                    params.writeBody(requestStream);
                }
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
            } finally {
                if (requestStream != null) {
                    try {
                        requestStream.close();
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                    }
                }
            }
        }

        int httpCode = -1;
        if (exception == null && conn != null) {
            try {
                // If reading the status throws, httpCode stays -1 and the else branch below still
                // hands the error stream to handleErrorResponse before onError(-1, e).
                httpCode = conn.getResponseCode();
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
            }

            // Only 200 is success here; unlike the GET path, 304 goes to the error branch.
            if (httpCode == HttpURLConnection.HTTP_OK) {
                if (cancelled.get()) {
                    return;
                }
                T result = null;
                InputStream in = null;
                try {
                    in = conn.getInputStream();
                    result = parseResponse(in);
                } catch (Exception e) {
                    exception = e;
                    e.printStackTrace();
                } finally {
                    StoragePaths.closeQuietly(in);
                }

                if (exception == null) {
                    if (cancelled.get()) {
                        return;
                    }

                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                    return;
                }
            } else {
                InputStream inputStream = null;
                try {
                    inputStream = conn.getErrorStream();
                    handleErrorResponse(httpCode, inputStream);
                } catch (Exception e) {
                    // Handler failures are reported to CrashReporter and not passed to the
                    // callback; onError then carries the status message built below.
                    CrashReporter.reportException(e);
                } finally {
                    StoragePaths.closeQuietly(inputStream);
                }
            }
        }

        if (cancelled.get()) {
            return;
        }

        if (callback != null) {
            if (exception == null) {
                exception = new Exception("server response code:" + httpCode);
            }
            callback.onError(httpCode, exception);
        }
    }

    /**
     * Pairs names and values up to the shorter array's length and drops the extras. Two empty
     * arrays give "", which still makes a POST. Null is returned when either array is null or the
     * encoding fails.
     */
    protected static String buildQuery(String[] names, String[] values) {
        if (names != null && values != null) {
            StringBuilder buffer = new StringBuilder();
            try {
                final int length = Math.min(names.length, values.length);
                for (int i = 0; i < length; i++) {
                    if (i > 0) {
                        buffer.append('&');
                    }
                    buffer.append(URLEncoder.encode(names[i], "UTF-8"));
                    buffer.append('=');
                    buffer.append(URLEncoder.encode(values[i], "UTF-8"));
                }
                return buffer.toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
