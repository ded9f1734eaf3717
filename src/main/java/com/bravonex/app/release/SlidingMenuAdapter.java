/*
 * Feeds a RecyclerView side menu of photo folders with titles.length + 3 rows. Row 0 is a cloud
 * header, rows 1..n show one folder each, row n+1 is a "my folders" entry, and the last row is a
 * footer text. getItemViewType maps a position to types 1–4, createHolder builds the matching
 * holder, and bindItem calls the holder's bind and then attaches a click listener for that type.
 * titles, counts and paths are parallel arrays read at position - 1, and selectedPosition picks
 * the highlighted row.
 */
package com.bravonex.app.release;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.baselib.view.IconFontTextView;

import kotlin.Pair;

public class SlidingMenuAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Fixed at construction, so later changes to the arrays do not change the row count.
     */
    private int itemCount;
    /**
     * Indexed by position - 1; counts and paths must be at least as long as titles, or binding a
     * folder row throws.
     */
    String[] titles;
    private Integer[] counts;
    private String[] paths;
    private OnItemClickListener listener;

    /**
     * Starts at 1, the first folder row, and is compared with the bound position in
     * ItemHolder.bind.
     */
    private int selectedPosition = 1;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public SlidingMenuAdapter(Context context, String[] titles, Integer[] counts, String[] paths, OnItemClickListener listener) {
        this.context = context;
        this.titles = titles;
        this.counts = counts;
        this.paths = paths;
        // The extra 3 are the header, the "my folders" row and the footer; for example, 5 titles
        // give 8 rows: 0 header, 1–5 folders, 6 "my folders", 7 footer.
        this.itemCount = titles.length + 3;
        this.listener = listener;
    }

    /**
     * Uses the text after the last slash, so "a/b/download" gives "download", which is swapped for
     * a string resource; a title with no slash gives -1 + 1 = 0 and is used whole.
     */
    private String getItemName(int position) {
        String result = "";
        if (position != 0) {
            String pathName = titles[position - 1];
            int startIndex = pathName.lastIndexOf("/") + 1;
            result = pathName.substring(startIndex);
            if ("download".equals(result)) {
                result = context.getResources().getString(R.string.photo_dedaolnwod_duolc);
            }
        }
        return result;
    }

    /**
     * Pads the count with a space on each side; a null entry would print as "null".
     */
    private String getItemCountLabel(int position) {
        if (position == 0)
            return "";

        return  " " + counts[position - 1] + " ";
    }

    /**
     * With refresh false, only the field changes and the highlight updates on the next rebind.
     */
    protected void setSelectedPosition(int selectedPosition, boolean refresh) {
        this.selectedPosition = selectedPosition;
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Records the selection without notifying the list; position must be 1..titles.length, since
     * position 0 would read index -1.
     */
    public Object selectItem(int position) {
        this.selectedPosition = position;
        return titles[position - 1];
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each holder from createHolder is a SlidingMenuHolder, so the cast holds and the subclass
        // decides how the row is filled.
        bindItem((SlidingMenuHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class ItemHolder extends SlidingMenuHolder {
        public TextView nameText;
        public TextView stateText;
        public ImageView thumbView;
        private String currentPath;

        public ItemHolder(View view) {
            super(view);
            this.nameText = view.findViewById(R.id.slidingmenu_content);
            this.stateText = view.findViewById(R.id.slidingmenu_state);
            this.thumbView = view.findViewById(R.id.slidingmenu_icon);
            SlidingMenuAdapter.this.context.getResources().getDimensionPixelSize(R.dimen.photo_thgieh_meti_tsil_rotceles_egami);
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.thumbView.setVisibility(View.VISIBLE);
        }

        @Override
        public void bind(SlidingMenuHolder holder, SlidingMenuAdapter adapter, int position) {
            this.nameText.setText(getItemName(position));

            // Only type 2 rows reach this method, because SourceHolder overrides bind without
            // calling it, so here position is 1..n.
            String imagePath = position == 0 ? "" : paths[position - 1];
            this.thumbView.setTag(imagePath);
            this.currentPath = imagePath;
            BitmapLoader.preload(imagePath);
            if (imagePath != null) {
                // The thumbnail is decoded at the screen size divided by CACHE_LIMIT; for example,
                // a 1080×2340 screen with a divisor of 4 would load at 270×585.
                Pair<Integer, Integer> size = VideoInfoCache.Companion.getInfoCache().getScreenSize(SlidingMenuAdapter.this.context);
                int width = size.getFirst() / VideoInfoCache.CACHE_LIMIT;
                int height = size.getSecond() / VideoInfoCache.CACHE_LIMIT;
                // RESOURCE disk caching keeps the cropped, resized result, so a rebind can reuse
                // it instead of decoding the full image again.
                com.bumptech.glide.Glide.with(SlidingMenuAdapter.this.context)
                        .load(imagePath)
                        .centerCrop()
                        .override(width, height)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(thumbView);
            }

            stateText.setVisibility(View.VISIBLE);
            stateText.setText(getItemCountLabel(position));
            // Any row not equal to selectedPosition gets the default ripple background, so
            // recycled views don't keep an old highlight.
            if (position == selectedPosition) {
                itemView.setBackgroundResource(R.color.photo_001_yerg_gp);
            } else {
                itemView.setBackgroundResource(R.drawable.photo_duolc_elppir_etihw_rotceles);
            }
        }
    }

    /**
     * Reuses the folder-row layout but hides the thumbnail and shows an icon-font view; its bind
     * replaces the parent's completely, so no count, thumbnail or selection background is set. A
     * key other than the two handled leaves the name empty.
     */
    class SourceHolder extends ItemHolder {
        private String sourceKey = new String();
        private IconFontTextView iconView;

        public SourceHolder(View view, String sourceKey) {
            super(view);
            this.sourceKey = sourceKey;
            if (thumbView != null) {
                thumbView.setVisibility(View.GONE);
            }
            iconView = itemView.findViewById(R.id.slidingmenu_iconfont);
            iconView.setVisibility(View.VISIBLE);
        }

        @Override
        public void bind(SlidingMenuHolder holder, SlidingMenuAdapter adapter, int position) {
            String text = new String();
            switch (this.sourceKey) {
                case "_Cloud":
                    text = context.getString(R.string.photo_mubladuolc);
                    if (iconView != null) {
                        iconView.setText(R.string.photo_duolc_tnofnoci);
                        iconView.setTextColor(context.getResources().getColor(R.color.photo_etihw_gp));
                        // Colors are ARGB ints, so 0xff1a9eff is fully opaque and 0x71646464 is
                        // partly transparent.
                        iconView.setBackgroundColor(0xff1a9eff);
                    }
                    break;
                case "_MyFolders":
                    text = SlidingMenuAdapter.this.context.getString(R.string.photo_redlof_eltit);
                    if (iconView != null) {
                        iconView.setText(R.string.photo_redlof_tnofnoci);
                        iconView.setTextColor(0x80ffffff);
                        iconView.setBackgroundColor(0x71646464);
                    }
                    break;
            }
            nameText.setText(text);
        }
    }

    /**
     * The footer is a plain text view with fixed content, so there is nothing to bind.
     */
    class EndHolder extends SlidingMenuHolder {
        public EndHolder(View view) {
            super(view);
        }

        @Override
        public void bind(SlidingMenuHolder holder, SlidingMenuAdapter adapter, int position) {

        }
    }

    /**
     * Types 1 and 3 inflate the same layout as type 2 and differ only in the SourceHolder key;
     * type 4 builds its view in code; any other type returns null.
     */
    public SlidingMenuHolder createHolder(ViewGroup parent, int viewType) {//此方法在onCreateViewHolder中调用
        switch (viewType) {
            case 1:
                View cloudItemView = LayoutInflater.from(context).inflate(R.layout.photo_etihw_meti_tsil_rotceles_egami, parent, false);
                return new SourceHolder(cloudItemView, "_Cloud");
            case 2:
                View itemView = LayoutInflater.from(context).inflate(R.layout.photo_etihw_meti_tsil_rotceles_egami, parent, false);
                return new ItemHolder(itemView);
            case 3:
                View myspaceItemView = LayoutInflater.from(context).inflate(R.layout.photo_etihw_meti_tsil_rotceles_egami, parent, false);
                return new SourceHolder(myspaceItemView, "_MyFolders");
            case 4:
                TextView nomoreText = new TextView(context);
                nomoreText.setTextAppearance(context, R.style.image_selector_list_item_no_more_text);
                // Set after setTextAppearance, so this color overrides whatever color the style
                // gives.
                nomoreText.setTextColor(Color.parseColor("#8e8e8e"));

                // Fills the width, with its height taken from a dimension resource.
                nomoreText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.photo_06pd_bilduolc)));
                nomoreText.setGravity(Gravity.CENTER);
                nomoreText.setText(R.string.photo_spit_unemgnidils);
                return new EndHolder(nomoreText);
            default:
                return null;
        }
    }

    /**
     * If listener is null, no click handlers are attached at all; the footer (type 4) never gets
     * one.
     */
    public void bindItem(SlidingMenuHolder holder, int position) {//此方法在onBindViewHolder中调用
        holder.bind(holder, SlidingMenuAdapter.this, position);

        if (listener != null) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 1:
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                // position is the value captured when the row was bound, not read
                                // again at click time.
                                listener.onItemClick(v, position);
                            }
                        }
                    });
                    break;
                case 2:
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemClick(v, position);
                        }
                    });
                    break;
                case 3:
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                // The "my folders" row reports -2 instead of its position, so the
                                // listener can tell it apart from folder rows.
                                listener.onItemClick(v, -2);
                            }
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * With 8 rows, position 0 gives 1, 6 gives 3, 7 gives 4 and 1–5 give 2; with no titles, rows
     * 0, 1 and 2 map to types 1, 3 and 4.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 1;
        } else if (position == (getItemCount() - 2)) {
            return 3;
        } else if (position == (getItemCount() - 1)) {
            return 4;
        }
        return 2;
    }
}
