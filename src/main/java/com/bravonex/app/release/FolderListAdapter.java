/*
 * Shows one row per folder from three parallel arrays indexed by position: name, media count and
 * folder path. Each row's thumbnail comes first from the shared soft-reference cache keyed by
 * folder path. On a miss, the adapter decodes the folder's first photo through the hosting
 * ImageSelectorBase. The adapter registers itself as the list's click listener, and a tap hands
 * the row's path back to that same selector.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.baselib.bitmap.BitmapUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of "my folders": each shows the folder's first photo, its name and its media count; a tap
 * shows the folder in the picker. Thumbnails are kept in the
 * fragment's soft-reference cache.
 */
public class FolderListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private final Context context;
    private final String[] names;
    private final Integer[] counts;
    private final String[] paths;
    /**
     * Keyed by folder path and filled here; soft references can be cleared under memory pressure,
     * so a present key may still yield no bitmap.
     */
    private final HashMap<String, SoftReference<Bitmap>> bitmapCache;

    public FolderListAdapter(Context context, String[] names, Integer[] counts, String[] paths,
            ListView listView, HashMap<String, SoftReference<Bitmap>> bitmapCache) {
        this.context = context;
        this.names = names;
        this.counts = counts;
        this.paths = paths;
        this.bitmapCache = bitmapCache;
        listView.setOnItemClickListener(this);
    }

    @Override
    public int getCount() {
        // Row count follows names; counts and paths are read at the same index, so they must be at
        // least as long.
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return paths[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.picker_item_folder, parent, false);
        ((TextView) view.findViewById(R.id.picker_folder_name)).setText(names[position]);
        ((TextView) view.findViewById(R.id.picker_folder_count)).setText(String.valueOf(counts[position]));
        ImageView thumb = view.findViewById(R.id.picker_folder_thumb);
        // A null result still clears the bitmap a reused row showed for another folder.
        thumb.setImageBitmap(thumbnail(paths[position]));
        return view;
    }

    private Bitmap thumbnail(String folder) {
        SoftReference<Bitmap> ref = bitmapCache.get(folder);
        Bitmap bitmap = ref == null ? null : ref.get();
        // A recycled bitmap counts as a miss and is decoded again.
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        // Only the selector can list a folder's media, so any other context gets no thumbnail.
        if (!(context instanceof ImageSelectorBase)) {
            return null;
        }
        List<AbstractItemHolder.ItemData> media = ((ImageSelectorBase) context).mediaOf(folder);
        // Videos are skipped, and a file that fails to decode falls through to the next item; the
        // first photo that decodes wins.
        for (AbstractItemHolder.ItemData item : media) {
            if (!BitmapLoader.isVideo(item.path)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at one eighth of each side, e.g. 4000x3000 becomes 500x375.
                options.inSampleSize = 8;
                bitmap = BitmapUtils.getInstance().correctOrientation(BitmapFactory.decodeFile(item.path, options), item.path);
                if (bitmap != null) {
                    bitmapCache.put(folder, new SoftReference<>(bitmap));
                    return bitmap;
                }
            }
        }
        // Nothing is cached here, so a folder with no decodable photo is scanned again on every
        // bind.
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (context instanceof ImageSelectorBase) {
            ImageSelectorBase selector = (ImageSelectorBase) context;
            // The panel closes before the chosen folder's media is shown.
            selector.closePanel();
            selector.showFolder(paths[position]);
        }
    }
}
