/*
 * Shows a dialog that downloads a file on a background thread, shows its percent progress and
 * reports the result to a listener. newInstance stores the URL, save path, decompress path and
 * retry flag in the arguments. onCreateDialog reads them, builds the view and starts a
 * DownloadTask. The task's callbacks pass through DownloadProgressForwarder as messages to
 * DownloadHandler, which applies them on the thread that created it. Both helpers hold weak
 * references, so the dialog can be collected while the task still runs. Detaching, dismissing,
 * cancelling or pressing the button stops the task and clears downloadTask.
 */
package com.bravonex.baselib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bravonex.baselib.R;
import com.bravonex.baselib.network.DownloadTask;
import com.bravonex.baselib.network.NetworkUtils;

import java.lang.ref.WeakReference;

public class FileDownloadDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Set only by newInstance and not kept in the arguments, so a dialog the framework re-creates
     * has no listener, and the null checks skip the calls.
     */
    private DownloadListener listener;
    /**
     * Created in onCreateDialog. The forwarder holds it only weakly, so this field is what keeps
     * it reachable while the task runs.
     */
    FileDownloadDialog.DownloadHandler handler = null;
    /**
     * Null before the dialog is built and after stopDownload. retryDownload replaces it with a
     * task built from the previous one.
     */
    private DownloadTask downloadTask;
    private View refreshView;
    private ProgressBar progressBar;
    private TextView progressText;

    public interface DownloadListener {
        void onDownloaded(String parentPath);

        void onDismissed();
    }

    public FileDownloadDialog() {
    }

    /**
     * Use this rather than the constructor, since it sets the listener and the argument keys
     * onCreateDialog reads. A null url or savePath makes onCreateDialog show no dialog.
     */
    public static FileDownloadDialog newInstance(String url, String savePath, String decompressPath,
                                                 boolean showRetry, DownloadListener listener) {
        FileDownloadDialog dialog = new FileDownloadDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("savePath", savePath);
        args.putString("decompressPath", decompressPath);
        args.putBoolean("showRetry", showRetry);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the task once the fragment leaves its activity, so the background thread is not
        // left running for a gone UI.
        stopDownload();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        Activity activity = getActivity();
        // Made on the thread running onCreateDialog, the UI thread, so messages sent from the
        // download thread are handled there.
        handler = new FileDownloadDialog.DownloadHandler(this);
        Bundle args = getArguments();
        // Any failed check falls through to the end, where the fragment stops showing a dialog.
        if (activity != null && !activity.isFinishing() && args != null) {
            String url = args.getString("url");
            if (url != null) {
                String filepath = args.getString("savePath");
                if (filepath != null) {
                    String decompressPath = args.getString("decompressPath");
                    View content = LayoutInflater.from(activity).inflate(R.layout.photo_golaid_daolnwod_esab, null);
                    this.refreshView = content.findViewById(R.id.download_refresh);
                    // With retry enabled, the refresh view restarts the download on click;
                    // otherwise it is removed from the layout.
                    if (args.getBoolean("showRetry", false)) {
                        this.refreshView.setOnClickListener(this);
                    } else {
                        this.refreshView.setVisibility(View.GONE);
                    }

                    this.progressBar = content.findViewById(R.id.download_progress);
                    this.progressBar.setProgress(0);
                    // The bar runs from 0 to 100 and progressText appends "%", so progress values
                    // are shown as percentages.
                    this.progressBar.setMax(100);
                    this.progressText = content.findViewById(R.id.download_text_progress);
                    // The only button stops the task before dismissing. onDismiss would stop it
                    // too; the second stop finds no task.
                    dialog = (new AlertDialog.Builder(activity))
                            .setView(content)
                            .setTitle(R.string.photo_txet_daolnwod_esab)
                            .setPositiveButton(R.string.photo_lecnac_daolnwod_esab, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    FileDownloadDialog.this.stopDownload();
                                    FileDownloadDialog.this.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .create();
                    dialog.setCanceledOnTouchOutside(false);
                    this.refreshView.setVisibility(View.GONE);
                    // The forwarder holds the handler weakly, so callbacks that arrive after the
                    // handler is collected are dropped.
                    this.downloadTask = new DownloadTask(url, filepath, decompressPath, new DownloadProgressForwarder(this.handler));
                    // Both timeouts are set before the thread starts, since the task runs as soon
                    // as start is called.
                    this.downloadTask.setConnectTimeout(20000);
                    this.downloadTask.setReadTimeout(20000);
                    (new Thread(this.downloadTask, "DownLoader")).start();
                    return dialog;
                }
            }
        }

        // Tells the fragment not to show a dialog, so the null returned below is never shown as
        // one.
        this.setShowsDialog(false);
        return null;
    }

    public void dismiss() {
        // Allowing state loss lets handler messages that arrive after the activity saved its state
        // dismiss without throwing.
        this.dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onClick(View v) {
        Activity activity = getActivity();
        // Ignores clicks once the activity is gone or finishing. Only the refresh view is
        // registered with this listener.
        if (activity != null && !activity.isFinishing()) {
            if (v.getId() == R.id.download_refresh) {
                this.retryDownload();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reports every dismissal, whether from the button, a successful download or the host, and
        // then stops the task.
        super.onDismiss(dialog);
        if (this.listener != null) {
            this.listener.onDismissed();
        }

        this.stopDownload();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        this.stopDownload();
    }

    /**
     * Can be called more than once; later calls find downloadTask null and only clear it again.
     */
    private void stopDownload() {
        if (this.downloadTask != null) {
            this.downloadTask.cancel();
        }

        this.downloadTask = null;
    }

    /**
     * False, used by showRetryState, sets a different title. True, used by retryDownload, restores
     * the title the dialog was created with.
     */
    private void updateTitle(boolean retry) {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            if (!retry) {
                dialog.setTitle(R.string.photo_deliaf_daolnwod_esab);
            } else {
                dialog.setTitle(R.string.photo_txet_daolnwod_esab);
            }
        }
    }

    /**
     * Without a network it shows the no-network dialog instead. Otherwise it copies the previous
     * task, resets the bar and text to zero, shows the progress area again and starts a new
     * thread. With no task, nothing happens.
     */
    private void retryDownload() {
        if (!NetworkUtils.isNetworkConnected(this.getActivity())) {
            NetworkUtils.showNoNetworkDialog(this.getActivity());
        } else {
            if (this.downloadTask != null) {
                this.downloadTask = new DownloadTask(this.downloadTask);
                this.refreshView.setVisibility(View.GONE);
                this.progressText.setText("");
                this.progressBar.setProgress(0);
                ((View) this.progressBar.getParent()).setVisibility(View.VISIBLE);
                this.updateTitle(true);
                (new Thread(this.downloadTask, "DownLoader")).start();
            }

        }
    }

    /**
     * Runs on the handler's thread after an error is reported. It shows the refresh view only when
     * retry was requested, and it also hides the progress area.
     */
    private void showRetryState() {
        this.updateTitle(false);
        Bundle args = getArguments();
        if (this.refreshView != null && args != null && args.getBoolean("showRetry", false)) {
            this.refreshView.setVisibility(View.VISIBLE);
        }

        if (this.progressBar != null) {
            ((View) this.progressBar.getParent()).setVisibility(View.GONE);
        }

    }

    /**
     * Turns task results into UI changes on the thread that created it. isAdded drops messages
     * once the fragment is no longer added.
     */
    private static class DownloadHandler extends Handler {
        private final WeakReference<FileDownloadDialog> dialogRef;

        private DownloadHandler(FileDownloadDialog dialog) {
            this.dialogRef = new WeakReference(dialog);
        }

        private FileDownloadDialog getOwner() {
            return this.dialogRef != null ? this.dialogRef.get() : null;
        }

        public void handleMessage(Message msg) {
            FileDownloadDialog dialog = this.getOwner();
            if (dialog != null) {
                if (dialog.isAdded()) {
                    switch (msg.what) {
                        // This is the code sent by onSuccess. The dialog is dismissed first, and
                        // then the path in msg.obj goes to the listener.
                        case 52161:
                            dialog.dismiss();
                            if (dialog.listener != null) {
                                dialog.listener.onDownloaded((String) msg.obj);
                            }
                            break;
                        // This is the code sent by onError. The error code and exception carried
                        // in the message are not read here.
                        case 52162:
                            dialog.showRetryState();
                            break;
                        // This is the code sent by onProgress, with the value in arg1. For
                        // example, 42 sets the bar to 42 and the text to "42%".
                        case 52163:
                            if (dialog.progressBar != null) {
                                dialog.progressBar.setProgress(msg.arg1);
                            }

                            if (dialog.progressText != null) {
                                dialog.progressText.setText(msg.arg1 + "%");
                            }
                    }

                }
            }
        }
    }

    /**
     * Turns the task's callbacks into messages, so that every UI change happens through
     * DownloadHandler.
     */
    private static class DownloadProgressForwarder implements DownloadTask.Callback {
        private WeakReference<FileDownloadDialog.DownloadHandler> handlerRef;

        private DownloadProgressForwarder(DownloadHandler handler) {
            this.handlerRef = new WeakReference(handler);
        }

        private void forwardMessage(Message msg) {
            FileDownloadDialog.DownloadHandler handler =
                    this.handlerRef == null ? null : this.handlerRef.get();
            // Drops the message once the handler has been collected.
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }

        public void onSuccess(String path) {
            // The target starts out null; sendMessage sets it to the handler that sends it.
            Message message = Message.obtain((Handler) null, 52161, path);
            this.forwardMessage(message);
        }

        public void onError(int errCode, Exception e) {
            // arg1 carries the error code and obj carries the exception.
            Message message = Message.obtain((Handler) null, 52162, errCode, 0, e);
            this.forwardMessage(message);
        }

        public void onProgress(int progress) {
            Message message = Message.obtain((Handler) null, 52163, progress, 0);
            this.forwardMessage(message);
        }
    }
}
