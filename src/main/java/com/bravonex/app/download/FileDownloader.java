/*
 * Downloads a URL into a file on an IO thread and reports progress as a stream of percentages.
 * download wraps doDownload in a Flowable, so the request starts only on subscription. doDownload
 * copies the body in chunks, emits percentage steps, then 100, and completes; a non-success status
 * or any exception arrives as onError instead.
 */
package com.bravonex.app.download;

import com.bravonex.baselib.http.HttpClient;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.schedulers.Schedulers;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FileDownloader {

    /**
     * DROP discards progress values the subscriber has not requested. timeout fails the stream
     * with a TimeoutException when no value arrives within timeout seconds of subscribing or of
     * the previous value.
     */
    public Flowable<Integer> download(final String url, final String outputPath,
                                 int timeout) {
        return Flowable.<Integer>create(emitter -> doDownload(url, outputPath, emitter), BackpressureStrategy.DROP)
                .timeout(timeout, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io());
    }

    private static void doDownload(String url, String outputPath, FlowableEmitter emitter)
            throws Exception {
        OkHttpClient okHttpClient = HttpClient.getInstance().getClient();

        Request request = new Request.Builder().url(url).build();

        File file = new File(outputPath);
        // Removing any earlier file first means a request that fails before the body is opened
        // leaves nothing at the path.
        if (file.exists()) {
            file.delete();
        }

        Response response = null;
        BufferedSink sink = null;
        try {
            response = okHttpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                return;
            }

            final long totalLen = responseBody.contentLength();
            BufferedSource source = responseBody.source();
            sink = Okio.buffer(Okio.sink(file));

            long bytesRead;
            long totalBytes = 0;
            int lastDownloadProgress = 0;
            // Each read moves up to 2048 bytes into the sink's buffer, and emitCompleteSegments
            // then writes full segments to the file, so the whole body is not buffered in memory.
            while ((bytesRead = source.read(sink.buffer(), 2048)) != -1) {
                totalBytes += bytesRead;
                sink.emitCompleteSegments();

                // totalLen is -1 when the length is unknown, which makes the percentage negative,
                // so no progress is emitted then;
                // a zero length would throw here and end up as an error.
                int downloadProgress = (int) (100 * totalBytes / totalLen);
                // Emits only while totalLen is known and the percentage has either changed or is
                // still 0, and then sends the previous percentage when it is a multiple of 5 or at
                // most 5. With totalLen 10000 and full reads, the first chunk gives 20 and emits
                // 0, and the second gives 40 and emits 20.
                if (totalLen > 0 && (lastDownloadProgress == 0
                        || lastDownloadProgress != downloadProgress)) {
                    if ((lastDownloadProgress % 5) == 0
                            || (lastDownloadProgress >= 0
                            && lastDownloadProgress <= 5)) {
                        emitter.onNext(Integer.valueOf(lastDownloadProgress));
                    }

                    lastDownloadProgress = downloadProgress;
                }
            }

            sink.writeAll(source);
            sink.flush();
            sink.close();
            source.close();
            emitter.onNext(Integer.valueOf(100));
        } catch (Exception e) {
            // The return skips onComplete, which must not follow onError.
            emitter.onError(e);
            return;
        } finally {
            if (sink != null) {
                try {
                    sink.close();
                } catch (Exception e) {
                }
            }
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                }
            }
        }

        emitter.onComplete();
    }
}
