package com.bravonex.app.release;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The editor's bottom tool bar as a panel: the music tool shows whether music is on.
 */
public class FragmentBottomMain extends Fragment {

    public void updateMusicState(boolean musicOn) {
        View root = getView();
        View music = root == null ? null : root.findViewWithTag("music");
        if (music != null) {
            music.setSelected(musicOn);
        }
    }
}
