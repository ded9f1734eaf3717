/*
 * Shows a progress dialog as soon as it is constructed, with a bar and a percent label that
 * updateProgress sets. Its single button calls the SaveCancelListener, if one is set, and then
 * dismisses the dialog. The dialog is not cancelable, so the button or dismissDialog must close
 * it.
 */
package com.bravonex.app.video;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravonex.app.R;

public class SaveProgressDialog {

    private androidx.appcompat.app.AlertDialog dialog;
    private Context context;
    private ProgressBar progressBar;
    private TextView progressText;
    private SaveCancelListener listener;

    public SaveProgressDialog(Context mContext) {
        this.context = mContext;
        View view = LayoutInflater.from(context).inflate(R.layout.photo_golaid_evas_oediv, null);
        bindViews(view);
        dialog = new androidx.appcompat.app.AlertDialog.Builder(context).setTitle(R.string.photo_gnissecorp).setView(view)
                .setPositiveButton(R.string.photo_lecnac_daolnwod_esab, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSaveCancelled();
                        }
                        SaveProgressDialog.this.dialog.dismiss();
                    }
                }).setCancelable(false).create();
        dialog.show();
    }

    /**
     * The dialog is already showing, so a button tap before this call dismisses it without any
     * notification.
     */
    public void setListener(SaveCancelListener listener) {
        this.listener = listener;
    }

    private void bindViews(View content) {
        progressBar = (ProgressBar) content.findViewById(R.id.video_saving_progress);
        progressText = (TextView) content.findViewById(R.id.video_save_text_progress);
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Expects a percent value: 42 shows as "42%", and the bar takes the same number against its
     * own maximum.
     */
    public void updateProgress(int progress) {
        progressText.setText(progress + "%");
        progressBar.setProgress(progress);
    }

    public interface SaveCancelListener {
        void onSaveCancelled();
    }
}
