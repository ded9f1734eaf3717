package com.bravonex.amf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stand-in for the app's native FFmpeg library (libamf with the av* libraries), which can't be had:
 * it hands the command to the machine's own `ffmpeg` program (Debian's ffmpeg package) and passes
 * its log to the callback line by line, progress lines ("frame=", "size=") included. argv[0] is
 * the program name, as in a C main.
 */
public class AmfEngine {

    public interface OutputCallback {
        void onOutput(String message);
    }

    /** Runs the first argc arguments of argv; returns ffmpeg's exit code. */
    public int run(int argc, String[] argv, OutputCallback callback) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(Arrays.asList(argv).subList(0, argc));
        builder.redirectErrorStream(true);
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        Process process = builder.start();
        try {
            InputStream in = process.getInputStream();
            StringBuilder line = new StringBuilder();
            int c;
            // ffmpeg ends its progress lines with '\r', the other lines with '\n'
            while ((c = in.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    emit(line, callback);
                } else {
                    line.append((char) c);
                }
            }
            emit(line, callback);
            return process.waitFor();
        } finally {
            process.destroy();
        }
    }

    private static void emit(StringBuilder line, OutputCallback callback) {
        if (line.length() > 0 && callback != null) {
            callback.onOutput(line.toString().trim());
        }
        line.setLength(0);
    }
}
