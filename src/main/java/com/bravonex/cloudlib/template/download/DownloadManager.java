/*
 * Keeps at most one task per template action and one per template request, cancelling any earlier
 * task for the same key before starting a new one. Download tasks are held in taskMap and bundle
 * loads in bundleTaskMap, keyed by the keys' equals and hashCode. An entry leaves its map only
 * when it is replaced or when the matching cancel method clears the map. For action code 178, a
 * second start is refused with a toast while the earlier task is unfinished, and a fresh start
 * fades in the template's progress bar.
 */
package com.bravonex.cloudlib.template.download;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import android.os.AsyncTask;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.cloudlib.R;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {

    private Map<TemplateAction, DownloadTask> taskMap = new HashMap<TemplateAction, DownloadTask>();
    private Map<TemplateRequest, TemplateLoadTask> bundleTaskMap = new HashMap<TemplateRequest, TemplateLoadTask>();

    public DownloadManager() {

    }

    /**
     * True while taskMap holds any entry, including a finished task that has not yet been replaced
     * or cleared; bundle loads are not counted.
     */
    public boolean hasActiveTasks() {
        return (taskMap != null && taskMap.size() != 0);
    }

    public void startBundleDownload(WeakReference<Context> context,
                              WeakReference<TemplateHandler> handler, TemplateRequest req) {
        // Removing first means a repeated request cancels its earlier load before the new load is
        // stored under the same key.
        TemplateLoadTask task = bundleTaskMap.remove(req);
        if (task != null) {
            task.cancelFetch();
        }

        task = new TemplateLoadTask(context, handler);
        task.startLoad(req);
        bundleTaskMap.put(req, task);
    }

    public void startDownload(WeakReference<Context> context,
                              WeakReference<TemplateHandler> handler, TemplateAction action) {
        DownloadTask task = taskMap.get(action);
        // 同一个模板下载任务只允许一条在运行，并且如果处于下载中
        if (action.code == 178 && task != null
                && task.getStatus() != AsyncTask.Status.FINISHED) {
            ToastUtils.showResource(TheApplication.getApplication(), R.string.photo_gnidaolnwod_etalpmet_duolc);
        } else {
            // Any other code, or a finished task, is replaced: the old task is cancelled and
            // dropped, so the map ends up holding only the new task.
            if (task != null) {
                task.cancelFetch();
            }
            taskMap.remove(action);

            task = new DownloadTask(context, handler);
            task.start(action);
            taskMap.put(action, task);

            // The progress container is shown only when the template has a bar; the bar starts at
            // 1 and the template's download state is set to 1 before the parent becomes visible.
            if (action.code == 178 && action.template != null) {
                ProgressBar bar = action.template.getProgressBar();
                if (bar != null) {
                    // The bar's parent is cast to RelativeLayout, so the bar must sit directly
                    // inside one or this cast throws.
                    RelativeLayout parent = (RelativeLayout) bar.getParent();
                    AlphaAnimation anim = new AlphaAnimation(0, 1);
                    anim.setDuration(200);
                    parent.startAnimation(anim);
                    bar.setProgress(1);
                    action.template.setDownloadState(1);
                    parent.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Cancels each bundle load that is not already cancelled, then empties the map so a later
     * start for the same request begins fresh.
     */
    public void cancelBundleTasks() {
        if (bundleTaskMap != null) {
            Collection<TemplateLoadTask> tasks = bundleTaskMap.values();
            for (TemplateLoadTask task : tasks) {
                if (task != null && !task.isCancelled()) {
                    task.cancelFetch();
                }
            }
            bundleTaskMap.clear();
        }
    }

    /**
     * Cancels each unfinished download, then clears the map, so hasActiveTasks returns false
     * afterwards.
     */
    public void cancelAllTasks() {
        if (taskMap != null) {
            Collection<DownloadTask> tasks = taskMap.values();
            for (DownloadTask task : tasks) {
                if (task != null && !task.isCancelled()) {
                    task.cancelFetch();
                }
            }
            taskMap.clear();
        }
    }

}
