/*
 * Shows a list of resolved activities as clickable rows, each with the activity's label and icon
 * loaded through the package manager. The adapter is also the click listener for every row.
 * onBindViewHolder stores the row position in the item view's tag, and onClick reads that tag back
 * to report the position to a single optional external listener. The list passed to the
 * constructor is used directly as the data source, so its size and order are what the RecyclerView
 * shows.
 */
package com.bravonex.app.cloud.share.newshare.sharecards;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;

import java.util.List;

class AppShareAdapter extends RecyclerView.Adapter<AppShareAdapter.AppViewHolder> implements View.OnClickListener {

    /**
     * Read on every bind and count call, so any change to this list shows up on the next layout
     * pass.
     */
    private List<ResolveInfo> apps;
    private OnItemClickListener listener = null;
    private final LayoutInflater inflater;
    private final Context context;

    public AppShareAdapter(Context context, List<ResolveInfo> apps) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.apps = apps;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Inflated with no parent, so the root layout params from the XML are not resolved against
        // the RecyclerView.
        View view = inflater.inflate(R.layout.photo_meti_no_erahs_duolc, null);
        // One listener instance serves all rows; the position comes from the view tag, not from
        // the holder.
        view.setOnClickListener(this);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        ResolveInfo resolveInfo = apps.get(position);
        // Rebinding overwrites the tag, so a recycled view reports the position it currently
        // shows.
        holder.itemView.setTag(position);

        // Label and icon are loaded on each bind, with no caching between binds.
        PackageManager pm = context.getPackageManager();
        holder.labelView.setText(resolveInfo.activityInfo.loadLabel(pm).toString());
        holder.iconView.setImageDrawable(resolveInfo.loadIcon(pm));
    }

    @Override
    public int getItemCount() {
        return this.apps.size();
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped until setOnItemClickListener has been called.
        if (listener != null) {
            listener.onItemClick(v, (Integer) v.getTag());
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * Looks up both child views once, so later binds avoid repeated findViewById calls.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {

        TextView labelView;
        ImageView iconView;

        public AppViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.iv_share_on_item_txt);
            iconView = itemView.findViewById(R.id.iv_share_on_item_img);
        }
    }
}
