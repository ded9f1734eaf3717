package com.bravonex.cloudlib.template.download;

import android.content.Context;
import android.widget.ProgressBar;

import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.TemplateUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Runs one template action off the main thread (a missing class: written from its callers,
 * DownloadManager, TemplateHandler and the listeners of its results). 176 deletes a downloaded
 * template's files; 178 (download) fetches the template's archive into its download folder and
 * installs it, unless it is already on the device; 177 (open) does the same and then reads the
 * layout ("data") of the template's unpacked part (the part itself, or a pack's first part), so
 * its result carries the TemplateDetail to edit with. The result goes back to the handler as
 * message 8978, a DownloadResult with the action's code and the template (the detail for 177).
 */
public class DownloadTask extends TemplateTask<TemplateAction, DownloadResult> {
    private final WeakReference<Context> contextRef;
    private final WeakReference<TemplateHandler> handlerRef;
    private TemplateInfo template;

    public DownloadTask(WeakReference<Context> context, WeakReference<TemplateHandler> handler) {
        contextRef = context;
        handlerRef = handler;
    }

    public void start(TemplateAction action) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, action);
    }

    public void cancelFetch() {
        if (!isCancelled()) {
            cancel(true);
        }
    }

    @Override
    protected DownloadResult doInBackground(TemplateAction... actions) {
        TemplateAction action = actions == null || actions.length == 0 ? null : actions[0];
        if (action == null) {
            return null;
        }
        template = action.template;
        if (template == null) {
            return DownloadResult.create(null, action.code, false);
        }
        String dir = TemplateUtils.getDownloadDir(template);
        if (action.code == 176) {
            TemplateUtils.removeBundleDir(template);
            StoragePaths.deleteFile(new File(dir));
            return DownloadResult.create(template, 176, true);
        }
        if (action.code == 177 && isUnpacked(template)) {
            return open(template);
        }
        if (TemplateManager.getInstance().isLocal(template)) {
            return action.code == 177 ? open(template) : DownloadResult.create(template, action.code, true);
        }
        // A template without previews has no content folder to install into (TemplateUtils.getContentDir).
        if (!isNetworkAvailable() || !ensureDirectory() || !TemplateUtils.hasPreview(template)) {
            return DownloadResult.create(template, action.code, false);
        }
        final boolean[] downloaded = new boolean[1];
        File archive = new File(dir.substring(0, dir.length() - 1) + ".zip");
        com.bravonex.baselib.network.DownloadTask task = new com.bravonex.baselib.network.DownloadTask(
                template.getArchivesUrl(), archive.getPath(), dir, new com.bravonex.baselib.network.DownloadTask.Callback() {
            @Override
            public void onSuccess(String path) {
                downloaded[0] = true;
            }

            @Override
            public void onError(int errorCode, Exception e) {
            }

            @Override
            public void onProgress(int progress) {
                publishProgress(progress);
            }
        });
        task.run();
        StoragePaths.deleteFile(archive);
        boolean success = downloaded[0] && !isCancelled() && TemplateUtils.installArchives(template, dir);
        if (success && action.code == 177) {
            return open(template);
        }
        return DownloadResult.create(template, action.code, success);
    }

    private static boolean isUnpacked(TemplateInfo info) {
        return info.archivesPath != null && new File(info.archivesPath, "data").isFile();
    }

    /** The layout of the template's part to edit with; a failure carries the template. */
    private static DownloadResult open(TemplateInfo info) {
        TemplateInfo part = isUnpacked(info) ? info
                : info.subTemplates != null && info.subTemplates.length > 0 ? info.subTemplates[0] : null;
        if (part != null && isUnpacked(part)) {
            try {
                String data = StoragePaths.readText(new File(part.archivesPath, "data"), "UTF-8");
                return DownloadResult.create(TemplateUtils.parseCollageTemplate(data, part.archivesPath), 177, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return DownloadResult.create(info, 177, false);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (template != null && values.length > 0) {
            template.setDownloadState(Math.min(99, Math.max(1, values[0]))); // 0 and 100 read as not started and done
        }
        ProgressBar bar = template == null ? null : template.getProgressBar();
        if (bar != null && values.length > 0) {
            bar.setProgress(values[0]);
        }
        TemplateInfo.ProgressListener listener = template == null ? null : template.getProgressListener();
        if (listener != null && values.length > 0) {
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result != null) {
            if (template != null && result.code != 176) {
                template.setDownloadState(result.success ? 100 : 0); // the cell's done or not-started state
            }
            sendMessage(handlerRef.get(), 8978, result);
        }
    }
}
