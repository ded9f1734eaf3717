/*
 * Loads the native ffmpeg libraries once, when the class initializes, and exposes a single shared
 * instance that runs commands through one FFmpegRunner. Each execute method first cancels any
 * command still in progress. It then picks an argument array, either built by a
 * VideoCommandBuilder or given directly, and hands it to runArgs, which starts the task or reports
 * the failure to the listener. isDeviceSupported combines the API level with the outcome of the
 * library loading. initState is written from outside by StateSubscriber.
 */
package com.bravonex.ffmpeg;

import android.content.Context;
import android.os.Build;

import com.bravonex.baselib.ResourceObserver;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Logger;

public class FFmpegManager {
    private static boolean librariesLoaded = true;
    private static Context appContext;

    static {
        try {
            System.loadLibrary("avutil-55");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("avcodec-57");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("avformat-57");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("swscale-4");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("swresample-2");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("postproc-54");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("avfilter-6");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("avdevice-57");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("amf");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
    }

    /**
     * Created with the application context when the single instance is built, and shared by every
     * execute call.
     */
    private FFmpegRunner runner = new FFmpegRunner(TheApplication.getAppContext());
    /**
     * Stays 0 until StateSubscriber records a result: 1 for a true event, 2 for a false event or
     * an error.
     */
    int initState = 0;

    /**
     * Refreshes the static appContext on every call, while the instance itself is created only
     * once, by the holder class.
     */
    public static FFmpegManager getInstance() {
        FFmpegManager.appContext = TheApplication.getAppContext();

        return FFmpegManager.InstanceHolder.instance;
    }

    /**
     * The runner refuses to start while its handle is unfinished, so a running command is
     * cancelled first; isBuildVideoMode picks the silent full-grid command over the preview
     * command.
     */
    public FFmpegTask executeCommand(VideoCommandBuilder commandBuilder, ResourceObserver<String> listener, boolean isBuildVideoMode, int timeout) {
        if (!runner.isIdle()) {
            runner.cancel();
        }

        return (isBuildVideoMode) ? runArgs(commandBuilder.toVideoCommand(), listener, timeout) : runArgs(commandBuilder.toPreviewCommand(), listener, timeout);
    }

    public FFmpegTask executeAudioMix(VideoCommandBuilder commandBuilder, ResourceObserver<String> listener, int timeout) {
        if (!runner.isIdle()) {
            runner.cancel();
        }
        return runArgs(commandBuilder.toConcatAudioCommand(), listener, timeout);
    }

    public FFmpegTask executeMux(VideoCommandBuilder commandBuilder, ResourceObserver<String> listener, int timeout) {
        if (!runner.isIdle()) {
            runner.cancel();
        }
        return runArgs(commandBuilder.toMuxCommand(), listener, timeout);
    }

    /**
     * Uses a fixed timeout of 5, passed straight through to the runner as timeoutS.
     */
    public FFmpegTask executeArgs(String[] args, ResourceObserver<String> listener) {
        if (!runner.isIdle()) {
            runner.cancel();
        }
        return runArgs(args, listener, 5);
    }

    public FFmpegTask executeArgsWithTimeout(String[] args, ResourceObserver<String> listener, int timeout) {
        if (!runner.isIdle()) {
            runner.cancel();
        }
        return runArgs(args, listener, timeout);
    }

    public void cancel() {
        if (runner != null)
            runner.cancel();
    }

    /**
     * Returns null when the runner refuses to start; the listener has by then received the
     * FFmpegException through onError, so callers must check for null.
     */
    private FFmpegTask runArgs(String[] args, ResourceObserver<String> listener, int timeout) {
        try {
            return runner.runCommand(args, listener, timeout);
        } catch (FFmpegException e) {
            listener.onError(e);
            return null;
        }
    }

    public boolean isDeviceSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // We force 4.1 as min
            Logger.error("[isDeviceSupportFFmpeg] API level is too low, not support Video Grid!");
            return false;
        }
        return librariesLoaded;
    }

    private FFmpegManager() {
    }

    /**
     * The JVM initializes this class on first access from getInstance, so the instance is created
     * lazily and only once, even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final FFmpegManager instance = new FFmpegManager();
    }
}
