/*
 * Turns a list of MediaClip cells, a base source input, an optional overlay input and an optional
 * second audio track into ffmpeg argument arrays for a video grid. toPreviewCommand renders video
 * and mixed audio in one pass straight to outputPath. The full build has three steps:
 * toVideoCommand writes a silent grid to silentOutputPath, toConcatAudioCommand writes the clips'
 * audio back to back to audioOutputPath, and toMuxCommand joins those two files into outputPath,
 * so both earlier outputs must exist first. Filter labels refer to inputs by position, so the
 * input order each command emits must match the indices the filter builders assume.
 */
package com.bravonex.ffmpeg;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoCommandBuilder {
    /**
     * Order matters: clip i becomes input i+1 in the preview and video commands and input i in the
     * audio command, and its filter labels use those numbers.
     */
    private List<MediaClip> clips = new ArrayList<>();
    private String sourcePath;
    private float duration;
    private String outputPath;
    private String silentOutputPath;
    private String audioOutputPath;

    /**
     * Null or empty leaves the overlay input out of the preview and video commands;
     * TextUtils.isEmpty treats both cases the same.
     */
    private String overlayPath = null;
    private int overlayX;
    private int overlayY;
    private String secondAudioPath;

    /**
     * Duplicates are kept, and each entry becomes its own input.
     */
    public void addClip(MediaClip mediaClip) {
        if (clips != null)
            clips.add(mediaClip);
    }

    public void setSourcePath(String path) {
        this.sourcePath = path;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public float getDuration() {
        return duration;
    }

    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    public String getOutputPath() {
        return this.outputPath;
    }

    public void setSilentOutputPath(String silentOutputPath) {
        this.silentOutputPath = silentOutputPath;
    }

    public void setAudioOutputPath(String audioOutputPath) {
        this.audioOutputPath = audioOutputPath;
    }

    public void setOverlay(String overlayPath, int overlayX, int overlayY) {
        this.overlayPath = overlayPath;
        this.overlayX = overlayX;
        this.overlayY = overlayY;
    }

    public void setSecondAudioPath(String path) {
        this.secondAudioPath = path;
    }

    /**
     * Joins one filter per clip, each ending with ';'; buildFilterComplex removes a separator left
     * at the end of the whole graph.
     */
    private String buildClipFilters(boolean addPad) {
        String filter = "";
        for (int i = 0; i < clips.size(); i++) {
            filter += buildClipFilter(i, addPad) + ";";
        }
        return filter;
    }

    private String buildClipFilter(int index, boolean addPad) {
        String filter;

        // Video mode leaves out setpts so the -itsoffset delays on the inputs survive, while
        // preview mode resets each looping clip to start at zero. Example: clip 0 in preview gives
        // [1:v]setpts=PTS-STARTPTS,scale=...[inner1].
        if (addPad)
            filter = "[" + (index + 1) + ":v]" + clips.get(index).buildScaleFilter() + "[inner" + (index + 1) + "]";
        else
            filter = "[" + (index + 1) + ":v]setpts=PTS-STARTPTS," + clips.get(index).buildScaleFilter() + "[inner" + (index + 1) + "]";

        return filter;
    }

    /**
     * Video mode only: paints one still frame of every clip after the first into its cell on top
     * of input [0], so a cell whose clip is delayed by -itsoffset already holds a frame of it.
     * Each pass builds on the previous result, [0], then [bg1], [bg2] and so on, and
     * buildOverlayChain starts from the last label, [bg n-1].
     */
    private String buildOverlayFilters() {
        String filters = "";
        final int maskStartIndex = clips.size();
        // Starts at 1 because clip 0 has no delay and no duplicate input. The duplicates sit at
        // n+1..2n-1; for example, with 3 clips, clips 1 and 2 read inputs 4 and 5.
        for (int i = 1; i < clips.size(); i++) {
            final int copyInput = i + maskStartIndex;
            // select='eq(n\,1)' keeps only the frame at index 1, counting from 0; the backslash
            // escapes the comma inside the filtergraph.
            filters += "[" + copyInput + "]select='eq(n\\,1)'," + clips.get(i).buildScaleFilter() + "[ov" + i + "];";

            filters += (i == 1 ? "[0]" : "[bg" + (i - 1) + "]") + "[ov" + i + "]" + clips.get(i).buildOverlayFilter() + "[bg" + i + "];";
        }
        return filters;
    }

    /**
     * Chains one overlay per clip: [0], or [bg n-1] in video mode with more than one clip, takes
     * [inner1] to [tmp1], then [tmp1] takes [inner2] to [tmp2], and so on. The last clip's output
     * stays unlabelled unless an overlay input follows; in that case it becomes [tmp n] and is
     * overlaid with that input.
     */
    private String buildOverlayChain(boolean addPad) {
        String overlay = "";

        boolean hasOverlayInput = !TextUtils.isEmpty(overlayPath);

        for (int i = 0; i < clips.size(); i++) {
            String input;

            if (i != 0)
                input = "[tmp" + (i) + "]";
            else if (addPad && clips.size() > 1)
                input = "[bg" + (clips.size() - 1) + "]";
            else
                input = "[0]";

            String output;
            if (i != clips.size() - 1)
                output = "[tmp" + (i + 1) + "];";
            else if (hasOverlayInput)
                output = "[tmp" + (i + 1) + "];";
            else
                output = ";";

            overlay += input + "[inner" + (i + 1) + "]" + clips.get(i).buildOverlayFilter() + output;
        }

        if (hasOverlayInput) {
            String input = "[tmp" + clips.size() + "][";

            // Overlay input index: 2n in video mode, after the source, n clips and n-1 duplicates;
            // n+1 in preview, after the source and the clips. With 3 clips that gives 6 or 4.
            if (addPad)
                input += (clips.size() - 1) * 2 + 2;
            else
                input += clips.size() + 1;

            input += "]overlay=" + overlayX + ":" + overlayY + ";";
            overlay += input;
        }

        return overlay;
    }

    /**
     * Returns nothing in video mode, whose output is written with -an. Otherwise each clip with
     * audio gets a volume filter on its [i+1:a] stream, the second track gets volume 1.0, and all
     * those labels feed one amix. Example: 3 clips where clips 0 and 2 have audio, no overlay, and
     * a second track give [a1][a3][a4]amix=inputs=3.
     */
    private String buildAudioMix(boolean addOverlay) {

        if (addOverlay)
            return "";

        boolean hasOverlayInput = !TextUtils.isEmpty(overlayPath);
        boolean addSecondaryAudio = !TextUtils.isEmpty(secondAudioPath);
        String filter = "";

        for (int i = 0; i < clips.size(); i++) {
            if (clips.get(i).hasAudio()) {
                filter += "[" + (i + 1) + ":a]volume=" + clips.get(i).getVolume() + "[a" + (i + 1) + "];";
            }
        }

        // the secondary audio input follows the clips and, if present, the overlay input
        int secondaryAudioOffset = hasOverlayInput ? 2 : 1;

        if (addSecondaryAudio)
            filter += "[" + (clips.size() + secondaryAudioOffset) + ":a]volume=" + 1.0 + "[a" + (clips.size() + secondaryAudioOffset) + "];";

        int count = 0;
        for (int i = 0; i < clips.size(); i++) {
            if (clips.get(i).hasAudio()) {
                filter += ("[a" + (i + 1) + "]"); //[aindex]
                count++;
            }
        }

        if (addSecondaryAudio) {
            filter += "[a" + (clips.size() + secondaryAudioOffset) + "]";
            count++;
        }

        // With no audio streams at all, no volume filters were added either, so the graph ends
        // with the overlay chain.
        if (count == 0)
            return "";

        // The mix output has no label and no trailing ';', so ffmpeg maps it as an unlabelled
        // output.
        filter += "amix=inputs=" + (count) + ":duration=longest:dropout_transition=3";

        return filter;
    }

    /**
     * addOverlay is true for the video command and false for the preview; the background still
     * frames come first because the chain reads [bg n-1].
     */
    private String buildFilterComplex(boolean addOverlay) {
        String filterComplex = (addOverlay ? buildOverlayFilters() : "") +
                buildClipFilters(addOverlay) +
                buildOverlayChain(addOverlay) +
                buildAudioMix(addOverlay);

        // Drops a final ';' left by the chain or clip filters when no audio mix follows, so the
        // graph does not end with an empty segment.
        if (!TextUtils.isEmpty(filterComplex) && filterComplex.endsWith(";")) {
            filterComplex = filterComplex.substring(0, filterComplex.length() - 1);
        }
        return filterComplex;
    }

    public String[] toPreviewCommand() {
        List<String> commands = new ArrayList<String>();
        // -loop 1 keeps re-reading the source, input 0, which forms the grid background for the
        // length set by -t.
        commands.add("-loop");
        commands.add("1");
        commands.add("-i");
        commands.add(sourcePath);

        for (int i = 0; i < clips.size(); i++) {
            commands.add("-stream_loop"); // a clip shorter than -t repeats, as it loops in its cell
            commands.add("-1");
            commands.add("-i");
            commands.add(clips.get(i).getPath());
        }

        if (!TextUtils.isEmpty(overlayPath)) {
            commands.add("-i");
            commands.add(overlayPath);
        }

        if (!TextUtils.isEmpty(secondAudioPath)) {
            commands.add("-i");
            commands.add(secondAudioPath);
        }

        commands.add("-filter_complex");
        commands.add(buildFilterComplex(false));
        commands.add("-c:v");
        commands.add("libx264");
        commands.add("-preset");
        commands.add("ultrafast");
        // The builder duration goes to -t unchanged, and ffmpeg reads it as seconds, unlike
        // MediaClip durations, which are divided by 1000.
        commands.add("-t");
        commands.add(String.valueOf(duration));
        commands.add("-y");
        commands.add(outputPath);

        return commands.toArray(new String[0]);
    }

    /**
     * Delays clip i by the sum of the earlier clips' durations, converted from ms to seconds, so
     * the clips start one after another. Example: durations of 3000, 4500 and 2000 give no offset,
     * then 3.0, then 7.5.
     */
    private List<String> buildInputArgsWithOffsets() {
        List<String> commands = new ArrayList<>();
        float time = 0;
        for (int i = 0; i < clips.size(); i++) {
            // -itsoffset applies to the -i that follows it, so it must come first.
            if (i != 0) {
                commands.add("-itsoffset");
                commands.add(String.valueOf(time));
            }
            commands.add("-i");
            commands.add(clips.get(i).getPath());

            time += clips.get(i).getDuration() / 1000f;
        }

        // Undelayed second copies of clips 1..n-1, which buildOverlayFilters reads for its still
        // frames; they must come after the first n clips.
        for (int i = 1; i < clips.size(); i++) {
            commands.add("-i");
            commands.add(clips.get(i).getPath());
        }

        return commands;
    }

    /**
     * Input layout: 0 is the source, 1..n the clips, n+1..2n-1 the duplicates, then the overlay at
     * 2n. No second audio input is added, and -an drops all audio, leaving the sound to the concat
     * command.
     */
    public String[] toVideoCommand() {
        List<String> commands = new ArrayList<String>();
        commands.add("-i");
        commands.add(sourcePath);

        commands.addAll(buildInputArgsWithOffsets());

        if (!TextUtils.isEmpty(overlayPath)) {
            commands.add("-i");
            commands.add(overlayPath);
        }

        commands.add("-filter_complex");
        commands.add(buildFilterComplex(true));
        commands.add("-c:v");
        commands.add("libx264");
        commands.add("-preset");
        commands.add("ultrafast");
        commands.add("-threads");
        commands.add("0");
        commands.add("-t");
        commands.add(String.valueOf(duration));
        commands.add("-an");
        commands.add("-y");
        commands.add(silentOutputPath);

        return commands.toArray(new String[0]);
    }

    /**
     * Concatenates one audio segment per clip, in order, into [out]: the clip's own [i:a] when it
     * has audio and a positive volume, otherwise its silence label [s i]. Inputs start at 0 here
     * because this command has no background input. Example: 3 clips where clip 1 has no audio and
     * lasts 2000 ms give aevalsrc=0:d=2.0[s1];[0:a][s1][2:a]concat=n=3:v=0:a=1[out].
     */
    private String buildAudioFilter() {
        String filter = buildSilenceFilter();

        for (int i = 0; i < clips.size(); i++) {
            if (!clips.get(i).hasAudio() || clips.get(i).getVolume() <= 0.0f) {
                filter += "[s" + i + "]";
            } else {
                filter += "[" + i + ":a]";
            }
        }
        filter += "concat=n=" + clips.size() + ":v=0:a=1[out]";

        // With a second track, input n is mixed with the concatenated result into [out2], which
        // toConcatAudioCommand then maps instead of [out].
        if (!TextUtils.isEmpty(secondAudioPath))
            filter += ";[" + clips.size() + ":a][out]amix=inputs=2:duration=longest:dropout_transition=3[out2]";

        return filter;
    }

    /**
     * Builds the [s i] sources that buildAudioFilter refers to: a silent generator as long as the
     * clip when the clip has no audio, or the clip's own track muted when its volume is exactly 0.
     */
    private String buildSilenceFilter() {
        String filter = "";

        for (int i = 0; i < clips.size(); i++) {
            if (!clips.get(i).hasAudio()) {
                // aevalsrc d is in seconds; the clip duration is stored in ms.
                filter += "aevalsrc=0:d=" + clips.get(i).getDuration() / 1000f + "[s" + i + "];";
            } else if (clips.get(i).getVolume() == 0) {
                filter += "[" + i + ":a]volume=0.0[s" + i + "];";
            }
        }
        return filter;
    }

    /**
     * Inputs are the clips at 0..n-1, followed by the second track at n when one is set.
     */
    public String[] toConcatAudioCommand() {
        List<String> commands = new ArrayList<String>();
        for (int i = 0; i < clips.size(); i++) {
            commands.add("-i");
            commands.add(clips.get(i).getPath());
        }

        if (!TextUtils.isEmpty(secondAudioPath)) {
            commands.add("-i");
            commands.add(secondAudioPath);
        }

        commands.add("-filter_complex");
        commands.add(buildAudioFilter());
        commands.add("-map");
        // Only the final audio label is mapped, so nothing else from the inputs is written.
        commands.add("[out" + (TextUtils.isEmpty(secondAudioPath) ? "" : "2") + "]");
        commands.add("-c:v");
        commands.add("libx264");
        commands.add("-preset");
        commands.add("ultrafast");
        commands.add("-t");
        commands.add(String.valueOf(duration));
        commands.add("-y");
        commands.add(audioOutputPath);

        return commands.toArray(new String[0]);
    }

    /**
     * Takes video from the silent grid and audio from the concat result, so both files must
     * already exist. -map 1:0 and 0:0 pick the first stream of each file, so the audio file's
     * first stream must be audio and the grid's first stream must be video.
     */
    public String[] toMuxCommand() {
        List<String> commands = new ArrayList<String>();
        commands.add("-i");
        commands.add(silentOutputPath);

        commands.add("-i");
        commands.add(audioOutputPath);

        commands.add("-map");
        commands.add("1:0");

        commands.add("-map");
        commands.add("0:0");

        commands.add("-b:a");
        commands.add("256k");

        commands.add("-preset");
        commands.add("ultrafast");

        commands.add("-y");
        commands.add(outputPath);

        return commands.toArray(new String[0]);
    }

    /**
     * -ss before -i seeks in the input, so the cut starts near startS and runs for lengthS,
     * re-encoded with libx264; both times are passed on exactly as given.
     */
    public String[] buildTrimVideoArgs(String srcPath, String startS, String lengthS, String
            dstPath) {
        List<String> commands = new ArrayList<String>();

        commands.add("-ss");
        commands.add(startS);
        commands.add("-i");
        commands.add(srcPath);
        commands.add("-t");
        commands.add(lengthS);
        commands.add("-c:v");
        commands.add("libx264");
        commands.add("-preset");
        commands.add("ultrafast");

        commands.add("-y");
        commands.add(dstPath);

        return commands.toArray(new String[0]);
    }

    /**
     * The parameter order differs from buildTrimVideoArgs: start, source, destination, then
     * length.
     */
    public String[] buildTrimAudioArgs(String startS, String srcPath, String dstPath, String
            lengthS) {
        List<String> commands = new ArrayList<String>();
        commands.add("-stream_loop"); // a track shorter than lengthS repeats to fill it
        commands.add("-1");
        commands.add("-i");
        commands.add(srcPath);
        // -ss after -i applies to the looped stream, so the start and length may reach past the
        // end of the source file.
        commands.add("-ss");
        commands.add(startS);
        commands.add("-t");
        commands.add(lengthS);
        // Copies the audio stream without re-encoding it.
        commands.add("-acodec");
        commands.add("copy");

        commands.add("-y");
        commands.add(dstPath);

        return commands.toArray(new String[0]);
    }
}
