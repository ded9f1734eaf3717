/*
 * Runs ffmpeg commands through FFmpegManager with AMFService made bindable, and records the
 * observer callbacks as a list of short events to compare. One test runs a command whose input
 * file is missing and expects start followed by an error carrying the result code. The other
 * builds a one-clip video with VideoCommandBuilder from a clip made by the machine's ffmpeg and
 * expects completion and a non-empty output file.
 */
package com.bravonex.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravonex.baselib.ResourceObserver;
import com.bravonex.testing.Media;
import com.bravonex.testing.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Commands run in AMFService (bound through FFmpegTask) and report back to the caller: a failing one its result. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegServiceTest {
    /**
     * Fresh for each test, since JUnit makes a new instance for every test method.
     */
    private final List<String> events = new ArrayList<>();
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    @Before
    public void setUp() {
        // Registers the service's binder with Robolectric so the app's bind to AMFService gets
        // connected.
        Media.hostAmfService();
    }

    private ResourceObserver<String> recorder() {
        return new ResourceObserver<String>() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onNext(String s) {
                // Consecutive progress lines collapse into one entry, so the event count does not
                // depend on how often ffmpeg reports progress.
                if (events.isEmpty() || !events.get(events.size() - 1).equals("progress")) {
                    events.add("progress");
                }
            }

            @Override
            public void onError(Throwable e) {
                events.add("error " + e.getMessage());
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }
        };
    }

    @Test
    public void aFailingCommandReportsItsResult() {
        File out = new File(dir, "out.mp4");
        FFmpegManager.getInstance().executeArgs(new String[]{"-i", new File(dir, "none.mp4").getPath(), out.getPath()}, recorder());
        StandIn.await(() -> events.size() == 2);
        assertEquals("[start, error ffmpeg result: 1]", events.toString());
    }

    @Test
    public void aGridOfOneClipMakesItsSilentVideo() {
        File clip = Media.clip(new File(dir, "one.mp4"), 1, false);
        MediaClip one = new MediaClip();
        one.setPath(clip.getPath());
        one.setDuration(1000);
        one.setSize(80, 60);
        one.setCrop(80, 60, 0, 0);
        VideoCommandBuilder builder = new VideoCommandBuilder();
        builder.addClip(one);
        builder.setSourcePath(clip.getPath());
        builder.setDuration(1);
        File out = new File(dir, "silent.mp4");
        builder.setSilentOutputPath(out.getPath());
        FFmpegManager.getInstance().executeCommand(builder, recorder(), true, 60);
        // Waits past start and any progress entry for a closing event; the next assert then tells
        // complete apart from error.
        StandIn.await(() -> events.size() > 1 && !events.get(events.size() - 1).equals("progress"));
        assertEquals("complete", events.get(events.size() - 1));
        assertTrue(out.length() > 0);
    }
}
