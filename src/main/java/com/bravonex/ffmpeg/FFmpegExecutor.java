/*
 * Runs an FFmpeg command line through the native AmfEngine on an I/O thread and delivers the
 * outcome to a ResourceObserver on the main thread. Progress lines become onNext items, and the
 * native return code decides between completion and error.
 */
package com.bravonex.ffmpeg;

import android.text.TextUtils;

import com.bravonex.amf.AmfEngine;
import com.bravonex.baselib.ResourceObserver;
import com.bravonex.baselib.config.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class FFmpegExecutor {

    private Disposable disposable;
    private AmfEngine nativeExecutor;

    public FFmpegExecutor() {
        nativeExecutor = new AmfEngine();
    }

    public void execute(String[] commands, ResourceObserver<String> observer, int timeOutSecond) {
        // Disposes a run still active from an earlier execute on the same instance before starting
        // the next one.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        // If the next event does not arrive within timeOutSecond seconds, timeout disposes the run
        // and the observer gets a TimeoutException; each progress item restarts that window.
        disposable = Observable.<String>create(emitter -> runFFmpeg(commands, emitter)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).timeout(timeOutSecond, TimeUnit.SECONDS).subscribeWith(observer);
    }

    private void runFFmpeg(String[] commands, final ObservableEmitter<String> emitter) throws Exception {
        int result = -1000;
        try {
            result = nativeExecutor.run(commands.length, commands, new AmfEngine.OutputCallback() {
                @Override
                public void onOutput(String message) {
                    // Only lines starting with "frame=" or "size=" are forwarded as progress; a
                    // line starting with the audio failure text ends the stream with an error, and
                    // other output is dropped.
                    if (!TextUtils.isEmpty(message) &&
                            (message.startsWith("frame=") || message.startsWith("size="))) {
                        emitter.onNext(message);
                    } else if (!TextUtils.isEmpty(message) && (message.startsWith("Audio encoding failed"))) {
                        emitter.onError(new Exception("Audio encoding failed"));
                    }
                }
            });
        } catch (Exception e) {
            Logger.errorWithThrowable("[execute] Error running FFmpeg", e);
        } finally {
            // result stays -1000 when the run threw
            if (result != 0) {
                // tryOnError is used because the stream may already have ended, for example after
                // the audio failure error or a timeout; the extra error is then dropped instead of
                // being thrown. A return code of 1, for example, produces "ffmpeg result: 1".
                emitter.tryOnError(new RuntimeException("ffmpeg result: " + result));
            } else {
                emitter.onComplete();
            }
        }
    }
}
