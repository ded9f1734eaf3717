/*
 * Fetches one URL into a file and can then extract it as a zip. run does the work on whichever
 * thread calls it: download streams the body to disk and reports percent, then unzip writes each
 * entry under the target folder. cancel only sets a flag that the copy loop checks. A failed
 * download reaches onError with ERROR_NETWORK or ERROR_CANCELLED, a failed unzip with
 * ERROR_STORAGE, and a finished run reaches onSuccess.
 */
package com.bravonex.baselib.network;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads a resource archive to a file on its own thread, reporting progress in percent, then
 * unpacks it into the given folder (when one is given). The callback is told the unpacked folder,
 * or the file when nothing is unpacked.
 */
public class DownloadTask implements Runnable {
    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_STORAGE = 2;
    public static final int ERROR_CANCELLED = 3;

    /**
     * All three methods run on the thread running run, not necessarily the UI thread; onProgress
     * comes only when the whole percent changes.
     */
    public interface Callback {
        void onSuccess(String path);

        void onError(int errorCode, Exception e);

        void onProgress(int progress);
    }

    /** The same callback under the name the store screens use. */
    public interface DownloadCallback extends Callback {
    }

    /** The same callback under the name the layout downloads use. */
    public interface Listener extends Callback {
    }

    private final String url;
    private final String filePath;
    private final String decompressPath;
    private final Callback callback;
    /**
     * Both timeouts are in milliseconds and are read when download opens the connection, so a
     * setter only counts if it is called before run.
     */
    private int connectTimeout = 15000;
    private int readTimeout = 15000;
    /**
     * Volatile because cancel is called from a different thread than the one running run.
     */
    private volatile boolean cancelled;

    public DownloadTask(String url, String filePath, String decompressPath, Callback callback) {
        this.url = url;
        this.filePath = filePath;
        this.decompressPath = decompressPath;
        this.callback = callback;
    }

    /** A fresh task for the same download, to retry it. */
    public DownloadTask(DownloadTask other) {
        // The copy starts uncancelled, because cancelled is not copied, and it shares the paths
        // and the callback.
        this(other.url, other.filePath, other.decompressPath, other.callback);
        connectTimeout = other.connectTimeout;
        readTimeout = other.readTimeout;
    }

    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        File file = new File(filePath);
        // An archive meant to unpack in place (its path is the folder's) is fetched beside it and
        // removed once unpacked.
        boolean inPlace = decompressPath != null && file.getAbsoluteFile().equals(new File(decompressPath).getAbsoluteFile());
        if (inPlace) {
            // For example, a filePath of res/pack/ becomes res/pack.zip, so the archive does not
            // collide with the folder it unpacks into.
            file = new File(filePath.replaceAll("/+$", "") + ".zip");
        }
        try {
            download(file);
        } catch (IOException e) {
            // The partial file is removed; the code is ERROR_CANCELLED only if cancel had set the
            // flag by the time of the failure.
            file.delete();
            if (callback != null) callback.onError(cancelled ? ERROR_CANCELLED : ERROR_NETWORK, e);
            return;
        }
        try {
            if (decompressPath != null) unzip(file, new File(decompressPath));
            if (inPlace) file.delete();
        } catch (IOException e) {
            if (callback != null) callback.onError(ERROR_STORAGE, e);
            return;
        }
        // Reports the folder whenever one was given, even when the archive sat beside it and has
        // now been deleted.
        if (callback != null) callback.onSuccess(decompressPath != null ? decompressPath : filePath);
    }

    private void download(File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        try {
            // Any status outside 200 to 299 fails; for example, 404 / 100 is 4.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // This is -1 when the server sends no length; then every percent is 0, and onProgress
            // fires once with 0.
            long total = connection.getContentLength();
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                int last = -1;
                while ((n = in.read(buffer)) > 0) {
                    // Cancellation is seen only after a read returns, so a stalled read can hold
                    // on for up to readTimeout before the loop stops.
                    if (cancelled) throw new IOException("cancelled");
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: 8192 of 200000 bytes gives 819200 / 200000 = 4.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != last && callback != null) callback.onProgress(percent);
                    last = percent;
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        dir.mkdirs();
        // The trailing separator keeps a sibling folder such as res2 from passing the prefix check
        // meant for res.
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipFile archive = new ZipFile(zip)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<? extends ZipEntry> entries = archive.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                // An entry whose canonical path leaves dir, such as ../x, aborts the whole unzip;
                // entries already written stay on disk.
                if (!out.getCanonicalPath().startsWith(root)) throw new IOException("bad entry " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A file entry can come before its folder entry, so each file creates its own
                // parent folders.
                out.getParentFile().mkdirs();
                try (InputStream in = archive.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
                }
            }
        }
    }
}
