/*
 * Binds genres from a MusicDataSource to list rows of one layout, keeping each row's title, tips
 * and selection-marker views in a ViewHolder stored as the row's tag. The row count comes from the
 * data source. The row at selectedPosition shows its marker and the others hide it. The last row
 * is a tips row rather than a genre. If the layout cannot be inflated even on a second try, the
 * adapter shows an error dialog once and from then on returns blank text views.
 */
package com.bravonex.app.video;

import android.content.Context;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.app.common.ErrorDialog;

public class GenreListAdapter extends BaseAdapter {

    private Context context;
    private MusicDataSource dataSource;
    /**
     * Starts at 0, so the first row is marked before any selection is made; setSelectedPosition
     * changes it.
     */
    private int selectedPosition = 0;

    public GenreListAdapter(Context context, MusicDataSource source) {
        this.context = context;
        this.dataSource = source;
    }

    public int getCount() {
        return dataSource.getGenreCount();
    }

    public Object getItem(int position) {
        this.selectedPosition = position;
        return dataSource.getGenre(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Set only after both inflate attempts fail and never cleared, so the adapter stays in
     * blank-row mode for its lifetime.
     */
    private boolean inflateFailed = false;

    public View getView(int position, View convertView, ViewGroup parent){
        if(inflateFailed){
            TextView tv = new TextView(context);
            tv.setText(" ");
            return tv;
        }
        ViewHolder holder;
        if (convertView == null) {
            View rowView = null;
            try{
                rowView = LayoutInflater.from(context).inflate(
                        R.layout.photo_meti_tsil_gnidils_cisum, null);
            }catch(InflateException e){
                e.printStackTrace();
                rowView = null;
            }
            // The first attempt failed; two garbage-collection requests come before one more try,
            // and a second failure ends in the error dialog.
            if(rowView == null){
                System.gc();
                System.gc();
                try{
                    rowView = LayoutInflater.from(context).inflate(
                            R.layout.photo_meti_tsil_gnidils_cisum, null);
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
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.slidingmenu_music_name);
            holder.tipsView = (TextView) convertView.findViewById(R.id.slidingmenu_music_tips);
            holder.selectedIndicator = convertView.findViewById(R.id.slidingmenu_music_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // INVISIBLE rather than GONE keeps the marker's space, so selected and unselected rows lay
        // out the same.
        if(position == this.selectedPosition){
            holder.selectedIndicator.setVisibility(View.VISIBLE);
        }else{
            holder.selectedIndicator.setVisibility(View.INVISIBLE);
        }

        // The last row shows only the tips view; its title is cleared, as a recycled view may hold a genre's.
        if (position == getCount() - 1) {
            holder.tipsView.setVisibility(View.VISIBLE);
            holder.titleView.setText("");
        } else {
            holder.tipsView.setVisibility(View.GONE);
            if (dataSource == null || dataSource.getGenre(position)==null) {
                holder.titleView.setText("");
                return convertView;
            }
            holder.titleView.setText(dataSource.getGenre(position).genre_title);
        }
        return convertView;
    }

    /**
     * Pass false to record the position without redrawing; the marker then moves on the next
     * redraw.
     */
    protected void setSelectedPosition(int position, boolean notifyDataSetChange) {
        this.selectedPosition = position;
        if (notifyDataSetChange) {
            notifyDataSetChanged();
        }
    }

    class ViewHolder {

        public TextView titleView;
        public TextView tipsView;
        public View selectedIndicator;

    }

}
