/*
 * Base dialog fragment that gives subclasses a Handler whose messages go to onMessage, which does
 * nothing unless overridden. The handler is created in onAttach, so it is null before the first
 * attach. isInvalid lets a subclass skip work once the activity is gone or finishing, or once the
 * fragment is not added.
 */
package com.bravonex.baselib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.DialogFragment;

public class PhotoGridDialogFragment extends DialogFragment {
    protected Handler messageHandler = null;

    public PhotoGridDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.messageHandler = new MessageForwardHandler();
    }

    protected final boolean isInvalid() {
        return getActivity() == null || this.getActivity().isFinishing() || !this.isAdded();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public void onMessage(Message msg) {
    }

    class MessageForwardHandler extends Handler {
        public void handleMessage(Message msg) {
            PhotoGridDialogFragment.this.onMessage(msg);
        }
    }
}
