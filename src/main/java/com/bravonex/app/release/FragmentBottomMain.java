package com.bravonex.app.release;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.bravonex.app.R;

/**
 * The editor's bottom tool bar as a panel, with no view of its own: the editor's music tool shows
 * whether music is on.
 */
public class FragmentBottomMain extends Fragment {

    public void updateMusicState(boolean musicOn) {
        View root = getActivity() == null ? null : getActivity().findViewById(R.id.editor_menu);
        View music = root == null ? null : root.findViewWithTag("music");
        if (music != null) {
            music.setSelected(musicOn);
        }
    }
}
