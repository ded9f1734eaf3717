/*
 * Turns an argument array into a running FFmpegTask. runCommand forwards to runCommandWithEnv,
 * which refuses to start while the current process handle is unfinished, rejects an empty array,
 * prefixes the program name and starts the task. isIdle and cancel let FFmpegManager replace a
 * command in progress; cancel disposes the subscription holder and stops the process handle when
 * each is present.
 */
package com.bravonex.ffmpeg;

import android.content.Context;

import com.bravonex.baselib.ResourceObserver;
import com.bravonex.baselib.common.TheApplication;

import java.lang.reflect.Array;
import java.util.Map;

public class FFmpegRunner {
    private long timeoutMillis = 60 * 1000;
    private ProcessHandle processHandle;
    private final Context context;

    private DisposableHolder subscriptionHolder;


    public FFmpegRunner(Context context) {
        this.context = context.getApplicationContext();
    }

    public FFmpegTask runCommandWithEnv(Map<String, String> environmentVars, String[] command, ResourceObserver<String> callback, int timeoutS) throws FFmpegException {
        // This FFmpegException is caught by FFmpegManager.runArgs and passed to the listener.
        if (processHandle != null && !processHandle.isFinished()) {
            throw new FFmpegException("FFmpeg command is already running, you are only allowed to run single command at a time");
        }

        if (command.length == 0) {
            throw new IllegalArgumentException("shell command cannot be empty");
        }

        // The program name goes first, as argv[0] of the command line the task runs.
        String[] fullCommand = this.<String>concatArrays(new String[]{"ffmpeg"}, command);

        FFmpegTask task = new FFmpegTask(TheApplication.getApplication());
        task.start(fullCommand, callback,timeoutS);
        return task;
    }

    public FFmpegTask runCommand(String[] command, ResourceObserver<String> callback, int timeoutS) throws FFmpegException {
        return runCommandWithEnv(null, command, callback, timeoutS);
    }

    /**
     * The result array takes the runtime component type of a, so String arrays in give a String
     * array out; for example, {ffmpeg} plus {-i, in.mp4} gives three elements in that order.
     */
    public <T> T[] concatArrays(T[] a, T[] b) {
        final int alen = a.length;
        final int blen = b.length;

        final T[] result = (T[]) Array.
                newInstance(a.getClass().getComponentType(), alen + blen);

        System.arraycopy(a, 0, result, 0, alen);
        System.arraycopy(b, 0, result, alen, blen);

        return result;
    }

    public boolean isIdle() {
        // No handle at all counts as idle.
        return processHandle != null ? processHandle.isFinished() : true;
    }

    public void cancel() {
        if (subscriptionHolder != null) {
            subscriptionHolder.dispose();
        }

        if (processHandle != null) {
            processHandle.stop();
        }
    }
}
