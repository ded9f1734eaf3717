/*
 * Binds tracks from a MusicDataSource to list rows showing title, artist, a thumbnail and a status
 * area, and lets the user pick a track through each row's get button. The row at selectedPosition
 * takes the look chosen by state: 0 idle, 1 loading, 3 and 4 a get button with one of two status
 * labels; all other rows look idle. A tap on a get button goes through onClick to
 * handleTrackClick. That either hands a downloaded track's local path to the
 * MusicSelectorActivity, or reports an online track and asks the MusicManager for it.
 */
package com.bravonex.app.video;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.app.common.ErrorDialog;
import com.bravonex.app.video.onlinemusic.LocalTrack;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ViewHolderUtils;
import com.bravonex.baselib.image.PlaceholderImages;

import java.io.File;

public class MusicTrackAdapter extends BaseAdapter implements View.OnClickListener {

    private final LayoutInflater inflater;
    private final Context context;
    private final Activity activity;
    private MusicDataSource dataSource;

    private MusicManager musicManager;
    private boolean inflateFailed = false;
    /**
     * Taken from the data source when one is given; it stays null otherwise, and handleTrackClick
     * then sends no message.
     */
    private Handler handler = null;
    public MusicTrackAdapter(Activity activity, MusicDataSource dataSource, MusicManager musicManager) {
        this.context = activity;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.dataSource = dataSource;
        this.musicManager = musicManager;
        if(dataSource != null)
          handler = dataSource.getHandler();
    }

    /**
     * -1 means no row shows a state; being public, it can be set directly and then redrawn through
     * setState or notifyDataSetChanged.
     */
    public int selectedPosition = -1;
    private int state = 0;

    /**
     * Setting a state redraws the list so the selected row takes the new look at once.
     */
    public void setState(int state) {
        this.state = state;
        notifyDataSetChanged();
    }

    public int getState() {
        return state;
    }

    public int getCount() {
        return dataSource.getTrackCount();
    }

    public Object getItem(int position) {
        return dataSource.getTrack(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // After both inflate attempts have failed once, every row is a blank text view and no more
        // inflation is tried.
        if(inflateFailed){
            TextView tv = new TextView(context);
            tv.setText(" ");
            return tv;
        }

        if (convertView == null) {
            View rowView = null;
            try{
                rowView = inflater.inflate(R.layout.photo_meti_tsil_rotceles_cisum, parent,
                        false);
            }catch(InflateException e){
                e.printStackTrace();
                rowView = null;
            }
            // Second try after requesting garbage collection; if it also fails, the error dialog
            // is shown and inflateFailed is set for good.
            if(rowView == null){
                System.gc();
                System.gc();
                try{
                    rowView = inflater.inflate(R.layout.photo_meti_tsil_rotceles_cisum, parent,
                            false);
                }catch(InflateException e){
                    e.printStackTrace();
                    inflateFailed = true;
                    new ErrorDialog(context).show();
                    TextView tv = new TextView(context);
                    tv.setText(" ");
                    return tv;
                }
            }
            convertView = rowView;
        }

        TextView nameText = (TextView) ViewHolderUtils
                .get(convertView, R.id.slidingmenu_music_name);
        TextView artistText = (TextView) ViewHolderUtils
                .get(convertView, R.id.slidingmenu_music_auther);

        ImageView stateIcon = (ImageView) ViewHolderUtils
                .get(convertView, R.id.slidingmenu_music_state);
        ProgressBar loadingProgress = (ProgressBar) ViewHolderUtils
                .get(convertView, R.id.slidingmenu_music_state_loading);
        TextView getBtn = (TextView) ViewHolderUtils
                .get(convertView, R.id.slidingmenu_music_state_get_btn);

        TextView statusTag = (TextView) ViewHolderUtils
                .get(convertView, R.id.icon_status);

        ImageView soundIcon = (ImageView) ViewHolderUtils
                .get(convertView, R.id.slidingmenu_icon);

        // The position is stored on the button so onClick can find the track; it is set on every
        // bind because recycled rows move between positions.
        getBtn.setTag(position);
        getBtn.setOnClickListener(this);
        if (selectedPosition == position) {
            switch (state) {
                case 0:
                    loadingProgress.setVisibility(View.GONE);
                    stateIcon.setVisibility(View.VISIBLE);
                    getBtn.setVisibility(View.GONE);
                    statusTag.setVisibility(View.GONE);
                    // State 0 clears the selection after drawing it, so the next redraw shows this
                    // row idle until a new selection is set.
                    selectedPosition = -1;
                    break;
                case 1:
                    loadingProgress.setVisibility(View.VISIBLE);
                    stateIcon.setVisibility(View.INVISIBLE);
                    getBtn.setVisibility(View.GONE);
                    statusTag.setVisibility(View.GONE);
                    break;
                case 3:
                    loadingProgress.setVisibility(View.GONE);
                    stateIcon.setVisibility(View.INVISIBLE);
                    getBtn.setVisibility(View.VISIBLE);
                    statusTag.setText(R.string.photo_esuap_div_tnofnoci);
                    statusTag.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    loadingProgress.setVisibility(View.GONE);
                    stateIcon.setVisibility(View.INVISIBLE);
                    getBtn.setVisibility(View.VISIBLE);
                    statusTag.setText(R.string.photo_yalp_div_tnofnoci);
                    statusTag.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            // Each row that is not selected is reset to the idle look, which also undoes a
            // recycled row's earlier state.
            loadingProgress.setVisibility(View.GONE);
            stateIcon.setVisibility(View.VISIBLE);
            getBtn.setVisibility(View.GONE);
            statusTag.setVisibility(View.GONE);
        }


        // When the data source returns null, the texts and icon stay as the recycled row had them.
        LocalTrack track = dataSource.getTrack(position);
        if (track != null) {
            artistText.setText("By " + track.getTrack().artist_name);
            nameText.setText(track.getTrack().track_title);

            String iconUrl = track.getTrack().thumb_url;
            soundIcon.setTag(iconUrl);
            // An empty URL uses the default bitmap and the literal "Photo Grid" (any case) uses a
            // bundled drawable. Any other value is loaded through Glide, with the source data
            // cached on disk and the default placeholder shown while loading.
            if (TextUtils.isEmpty(iconUrl)) {
                soundIcon.setImageBitmap(PlaceholderImages.getDefaultBitmap());
            } else if ("Photo Grid".equalsIgnoreCase(iconUrl)) {
                soundIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.photo_rabnoitca_noci));
            } else {
                Glide.with(TheApplication.getAppContext()).load(iconUrl)
                        .diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate().placeholder(PlaceholderImages.getDefaultPlaceholder()).into(soundIcon);
            }

        }

        return convertView;
    }

    /**
     * Drops the selection and redraws, so every row returns to the idle look.
     */
    protected void clearSelection() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void onClick(View v) {
        int position = (Integer) v.getTag();
        LocalTrack track = dataSource.getTrack(position);
        if (track != null) {
            String uri = null;
            // Prefers the track's local file when its path exists on disk, else its mp3_url. When
            // neither gives a value the tap does nothing; the value itself is used only for this
            // check.
            if(track.getTrackPath()!=null && (new File(track.getTrackPath())).exists()){
                uri=track.getTrackPath();
            }else{
                uri=track.getTrack().mp3_url;
            }
            if (uri == null) {
                return;
            }
            handleTrackClick(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Sends message 12290 to the data source's handler first, then checks the position against the
     * current track count before reading the track.
     */
    private void handleTrackClick(int position) {
        if(handler != null)
            handler.sendMessage(handler.obtainMessage(12290));
        if(dataSource != null && position < dataSource.getTrackCount()){
            LocalTrack track = dataSource.getTrack(position);
            if(track != null && track.getTrack() != null){
                // A downloaded track is selected in the manager and passed to the activity with
                // the downloaded copy's path. Otherwise the activity is told of the online track
                // and the manager is asked for it by id. Both branches need activity to be a
                // MusicSelectorActivity, or the cast throws ClassCastException.
                if(musicManager.isTrackDownloaded(track.getTrack().track_id)){
                    LocalTrack localTrack = musicManager.getDownloadedTrack(track.getTrack().track_id);
                    String path = localTrack.getTrackPath();
                    String name = track.track.track_title;
                    musicManager.selectTrack(track);
                    ((MusicSelectorActivity)activity).onLocalTrackSelected(track.getTrack().track_id, path, name);
                }else{
                    ((MusicSelectorActivity)activity).onOnlineTrackSelected(track);
                    musicManager.requestTrack(track.getTrack().track_id);
                }
            }
        }
    }
}
