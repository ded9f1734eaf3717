package com.bravonex.app.release;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravonex.app.R;

/**
 * A top bar over the canvas with a title and the reset, undo, redo and done buttons of a tool that
 * draws in steps (a missing class: written from its subclass). The buttons report to the
 * ActionCallback; the subclass enables undo and redo with updateButtons.
 */
public abstract class AbstractFragmentActionPanel extends Fragment {

    public interface ActionCallback {
        void onReset();

        void onUndo();

        void onRedo();

        /** Done: the tool lets go of its target. */
        void onDetachTarget();
    }

    private ActionCallback actionCallback;
    private TextView titleView;
    private View undoButton;
    private View redoButton;

    public void setActionCallback(ActionCallback callback) {
        actionCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.action_panel_top, container, false);
        titleView = view.findViewById(R.id.action_panel_title);
        undoButton = view.findViewById(R.id.action_panel_undo);
        redoButton = view.findViewById(R.id.action_panel_redo);
        view.findViewById(R.id.action_panel_reset).setOnClickListener(v -> {
            if (actionCallback != null) actionCallback.onReset();
        });
        undoButton.setOnClickListener(v -> {
            if (actionCallback != null) actionCallback.onUndo();
        });
        redoButton.setOnClickListener(v -> {
            if (actionCallback != null) actionCallback.onRedo();
        });
        view.findViewById(R.id.action_panel_done).setOnClickListener(v -> {
            if (actionCallback != null) actionCallback.onDetachTarget();
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewCreated(view);
    }

    /** The panel's views are bound. */
    public void onViewCreated(View view) {
    }

    public TextView titleView() {
        return titleView;
    }

    public void updateButtons(boolean redoEnabled, boolean undoEnabled) {
        if (redoButton != null) redoButton.setEnabled(redoEnabled);
        if (undoButton != null) undoButton.setEnabled(undoEnabled);
    }
}
