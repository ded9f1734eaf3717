/*
 * Routes messages from the template tasks to a listener and starts downloads through its
 * DownloadManager. processMessage handles the two cancel codes first, then re-reads the listener
 * from its weak reference and drops the message if that listener is gone or release() was called;
 * otherwise it dispatches by the what code to one handle method. Those methods call the listener
 * field set in that step, so calling them outside processMessage uses whatever listener was last
 * stored there. Context, listener, activity and the handler itself are held through weak
 * references, and the loader receives only weak references.
 */
package com.bravonex.cloudlib.template.download;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.cloudlib.BaseHandler;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;

import java.lang.ref.WeakReference;

public class TemplateHandler extends BaseHandler {

    protected WeakReference<TemplateListener> listenerRef;
    private WeakReference<Context> contextRef;
    private WeakReference<TemplateHandler> handlerRef;
    /**
     * Strong copy of the listener, refreshed from listenerRef on every dispatched message and
     * cleared by release().
     */
    private TemplateListener listener;
    private DownloadManager loader;

    private boolean released = false;
    private WeakReference<Activity> activityRef;

    public TemplateHandler(TemplateListener listener) {
        super(TheApplication.getApplication());
        // Only the application context is kept, wrapped in a weak reference that is handed to the
        // loader with each request.
        contextRef = new WeakReference<Context>(TheApplication.getApplication().getApplicationContext());
        // The loader gets a weak reference to this handler to post results back through.
        handlerRef = new WeakReference<TemplateHandler>(this);
        listenerRef = new WeakReference<TemplateListener>(listener);
        loader = new DownloadManager();
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    public Activity getActivity() {
        if (activityRef != null) {
            return activityRef.get();
        }

        return null;
    }

    /**
     * Idempotent: the first call marks the handler released and drops the listener, after which
     * processMessage rejects every code except the two cancel codes.
     */
    public void release() {
        if (!released) {
            released = true;
            listener = null;
        }
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Busy while the loader reports active tasks; release() does not change this.
     */
    public boolean isBusy() {
        return loader.hasActiveTasks();
    }


    /**
     * Starts a bundle download for a TemplateRequest payload; any other payload type is ignored.
     */
    public void handleLoad(Message msg) {
        if (msg.obj instanceof TemplateRequest) {
            loader.startBundleDownload(contextRef, handlerRef, (TemplateRequest) msg.obj);
        }
    }

    public void handleResult(Message msg) {
        if (msg.obj instanceof TemplateResult) {
            listener.onResult((TemplateResult) msg.obj);
        }
    }

    /**
     * With action code 177 the template is marked selected before its download starts;
     * handleDownload clears that selection again if the 177 download fails.
     */
    public void handleRecord(Message msg) {
        if (msg.obj instanceof TemplateAction) {
            if (((TemplateAction) msg.obj).code == 177) {
                TemplateManager.getInstance().setSelectedTemplate(((TemplateAction) msg.obj).template);
            }

            loader.startDownload(contextRef, handlerRef, (TemplateAction) msg.obj);
        }
    }

    /**
     * Updates the local template store according to the result code, then always forwards the
     * result to onDownload, also for codes with no case below.
     */
    public void handleDownload(Message msg) {
        if (msg.obj instanceof DownloadResult) {
            DownloadResult result = (DownloadResult) msg.obj;
            switch (result.code) {
                // 176: on success the template is removed from local storage and the listener is
                // told loading finished.
                case 176:
                    if (result.success) {
                        if (result.payload instanceof TemplateInfo) {
                            TemplateManager.getInstance().removeLocalTemplate((TemplateInfo) result.payload);
                            listener.onLoading(true);
                        }
                    }
                    break;

                // 177: a failed download shows an error toast, removes the local copy and clears
                // the selection set in handleRecord.
                case 177:
                    if (!result.success) {
                        if (result.payload instanceof TemplateInfo) {
                            ToastUtils.showResource(TheApplication.getApplication(), R.string.photo_rorre_daol_etalpmet_duolc);
                            TemplateManager.getInstance().removeLocalTemplate((TemplateInfo) result.payload);
                            TemplateManager.getInstance().setSelectedTemplate(null);
                            listener.onLoading(true);
                        }
                    }
                    break;

                // 178: success stamps the download time before storing the template locally;
                // failure only shows a toast.
                case 178:
                    if (result.success) {
                        if (result.payload instanceof TemplateInfo) {
                            TemplateInfo templateInfo = (TemplateInfo) result.payload;
                            templateInfo.downLoadTime = System.currentTimeMillis();
                            TemplateManager.getInstance().addLocalTemplate(templateInfo);
                            listener.onLoading(true);
                        }
                    } else {
                        ToastUtils.showResource(TheApplication.getApplication(), R.string.photo_deliaf_daolnwod_esab);
                    }
                    break;
            }

            listener.onDownload((DownloadResult) msg.obj);
        }
    }

    @Override
    public void processMessage(Message msg) {

        // Cancel codes are handled before the listener check, so tasks can still be stopped after
        // release or after the listener was collected.
        if (msg.what == 8999) {
            loader.cancelAllTasks();
            return;
        }
        if (msg.what == 8998) {
            loader.cancelBundleTasks();
            return;
        }

        // Re-read on each message because the weak reference may have been cleared since the
        // previous one.
        listener = listenerRef.get();
        if (listener == null || released) {
            // A dead or released handler drops queued messages with the same what and clears the
            // payload instead of dispatching.
            removeMessages(msg.what);
            msg.obj = null;
            return;
        }

        switch (msg.what) {

            case 8960:
                handleLoad(msg);
                break;

            case 8977:
                handleRecord(msg);
                break;

            case 8978:
                handleDownload(msg);
                break;

            // A no-network failure (4354) reaches onResult the same way as a normal list result
            // (8961); codes without a case here, such as 4352, are ignored.
            case 4354:
            case 8961:
                handleResult(msg);
                break;

            // 9218 delivers a single TemplateInfo straight to onTemplate.
            case 9218:
                if (msg.obj instanceof TemplateInfo) {
                    listener.onTemplate((TemplateInfo) msg.obj);
                }
                break;
        }
    }
}
