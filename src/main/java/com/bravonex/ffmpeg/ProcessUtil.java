package com.bravonex.ffmpeg;

/**
 * Helpers for the ffmpeg process a ProcessHandle tracks.
 */
class ProcessUtil {

    /** True when there is no process or it has exited. */
    static boolean isCompleted(Process process) {
        return process == null || !process.isAlive();
    }

    static void killProcess(Process process) {
        if (process != null) {
            process.destroy();
        }
    }
}
