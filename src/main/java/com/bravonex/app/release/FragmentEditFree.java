/*
 * Shows the image path of the photo selected on the editor's PhotoView in a plain TextView, and
 * asks that view to redraw. Both public methods reach the PhotoView through the hosting
 * EditorActivity and do nothing under any other host.
 */
package com.bravonex.app.release;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The panel of the free layout's selected photo; it follows the selection on the canvas.
 */
public class FragmentEditFree extends Fragment {
    private TextView title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = new TextView(inflater.getContext());
        refreshToolbar();
        return title;
    }

    private PhotoView photoView() {
        return getActivity() instanceof EditorActivity ? ((EditorActivity) getActivity()).getPhotoView() : null;
    }

    /** Shows the selected photo's name. */
    public void refreshToolbar() {
        PhotoView photoView = photoView();
        // Calls made before onCreateView are ignored, because title is still null.
        if (title == null || photoView == null) {
            return;
        }
        BaseItem item = photoView.getSelectedItem();
        // With no selection, or a selected item that is not a photo, the text is cleared.
        title.setText(item instanceof PicItem ? ((PicItem) item).getImagePath() : null);
    }

    public void refreshLayout() {
        PhotoView photoView = photoView();
        if (photoView != null) {
            photoView.invalidate();
        }
    }
}
