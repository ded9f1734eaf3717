package com.bravonex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.bravonex.ffmpeg.AMFService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test media made with the machine's ffmpeg, read back with ffprobe; hosts AMFService for binding. */
public final class Media {
    private Media() {
    }

    /** A clip of the given seconds (testsrc 160x120, with a tone when audio). */
    public static File clip(File file, int seconds, boolean audio) {
        List<String> cmd = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + seconds));
        if (audio) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        }
        cmd.addAll(Arrays.asList("-pix_fmt", "yuv420p", "-shortest", file.getAbsolutePath()));
        return make(file, cmd);
    }

    /** A tone of the given seconds in an .m4a or .mp3 file. */
    public static File tone(File file, int seconds) {
        return make(file, Arrays.asList("-f", "lavfi", "-i", "sine=frequency=660:duration=" + seconds, file.getAbsolutePath()));
    }

    private static File make(File file, List<String> args) {
        file.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(args);
        run(cmd);
        return file;
    }

    /** The duration in ms and whether there is an audio stream, as ffprobe reports them. */
    public static long durationMs(File file) {
        return Math.round(Double.parseDouble(run(Arrays.asList("ffprobe", "-v", "error", "-show_entries",
                "format=duration", "-of", "csv=p=0", file.getAbsolutePath())).trim()) * 1000);
    }

    /** The codec types of the file's streams, e.g. "video,audio". */
    public static String streams(File file) {
        return run(Arrays.asList("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0",
                file.getAbsolutePath())).trim().replace('\n', ',');
    }

    /** The video's size, e.g. "160x120". */
    public static String size(File file) {
        return run(Arrays.asList("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
                "-of", "csv=p=0:s=x", file.getAbsolutePath())).trim();
    }

    /** The loudest level in dB of the file's sound over the given seconds from the given time, through the given filters. */
    public static double maxVolumeDb(File file, double from, double seconds, String... filters) {
        List<String> af = new ArrayList<>(Arrays.asList(filters));
        af.add("volumedetect");
        String out = run(Arrays.asList("ffmpeg", "-ss", String.valueOf(from), "-i", file.getAbsolutePath(), "-t",
                String.valueOf(seconds), "-vn", "-af", String.join(",", af), "-f", "null", "-"));
        return Double.parseDouble(out.replaceAll("(?s).*max_volume: (\\S+) dB.*", "$1"));
    }

    /** The frame shown at the given seconds, as a PNG. */
    public static File frame(File video, double at, File png) {
        return make(png, Arrays.asList("-ss", String.valueOf(at), "-i", video.getAbsolutePath(), "-frames:v", "1", png.getAbsolutePath()));
    }

    private static String run(List<String> cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            java.util.Scanner in = new java.util.Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
            String out = in.hasNext() ? in.next() : "";
            if (p.waitFor() != 0) {
                throw new AssertionError(cmd + ": " + out);
            }
            return out;
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app bind AMFService as Android would: Robolectric hands bindService the service's binder. */
    public static void hostAmfService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AMFService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AMFService.class),
                Robolectric.buildService(AMFService.class, intent).create().get().onBind(intent));
    }
}
