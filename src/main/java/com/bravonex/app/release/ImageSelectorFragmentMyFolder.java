/*
 * Shows the user's chosen photo folders as a list, or an empty-state tip when there are none, and
 * lets the user add folders through ChooseFolderActivity. setFolders stores the folder arrays and
 * the hasFolders flag, and bindViews reads them when the view is built, so setFolders must be
 * called before onCreateView for the list to appear. A successful add result asks the host
 * ImageSelectorBase to refresh its items. The bitmap cache is shared with FolderListAdapter and
 * released in onDestroy.
 */
package com.bravonex.app.release;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.bravonex.app.R;
import com.bravonex.baselib.common.CommonBaseFragment;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ImageSelectorFragmentMyFolder extends CommonBaseFragment {
    private LinearLayout addLayout;
    private LinearLayout tipsLayout;
    private ListView folderList;

    /**
     * The same map is passed to FolderListAdapter, so both use one cache; this fragment recycles
     * its bitmaps in onDestroy and then sets it to null.
     */
    private HashMap<String, SoftReference<Bitmap>> bitmapCache;
    private FolderListAdapter adapter;
    /**
     * Parallel arrays stored by setFolders and handed together to the adapter; folderNames also
     * decides hasFolders.
     */
    private String[] folderNames;
    private String[] folderPaths;
    private Integer[] folderCounts;
    /**
     * Read only in bindViews, so it takes effect on the next view creation, not on a view that
     * already exists.
     */
    private boolean hasFolders = false;

    public ImageSelectorFragmentMyFolder() {
        bitmapCache = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        View view = inflater
            .inflate(R.layout.photo_redlofym_tnemgarf, null);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        addLayout = view.findViewById(R.id.myfloders_add);
        tipsLayout = view.findViewById(R.id.myfolders_tips);
        folderList = view.findViewById(R.id.myfloders_list);

        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChooseFolder();
            }
        });

        // The list or the tip is chosen once per view build; a later setFolders call does not
        // switch an existing view.
        if (hasFolders) {
            tipsLayout.setVisibility(View.GONE);
            folderList.setVisibility(View.VISIBLE);
            adapter = new FolderListAdapter(getActivity(), folderNames, folderCounts, folderPaths,
                folderList, bitmapCache);
            folderList.setAdapter(adapter);
        } else {
            ImageView tipsIcon = view.findViewById(R.id.myfolders_tips_icon);
            try {
                tipsIcon.setImageResource(R.drawable.photo_redlofdda_ngis);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // In the empty state both the add row and the tip icon open the folder chooser.
            tipsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openChooseFolder();
                }
            });
            folderList.setVisibility(View.GONE);
        }
    }

    /**
     * An empty folderNames array sets hasFolders to false, so the tip is shown and the arrays are
     * not used by the view.
     */
    protected void setFolders(String[] folderNames, String[] folderPaths, Integer[] counts) {
        if (folderNames.length == 0) {
            hasFolders = false;
        } else {
            hasFolders = true;
        }
        this.folderNames = folderNames;
        this.folderPaths = folderPaths;
        this.folderCounts = counts;
    }

    private void openChooseFolder() {
        Intent i = new Intent(getActivity(), ChooseFolderActivity.class);
        // The result comes back in onActivityResult, which decides by resultCode and the "added"
        // extra alone.
        startActivityForResult(i, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes only when the chooser returns RESULT_ADDED and sets "added" to true; the host
        // activity reloads only if it is an ImageSelectorBase.
        if (ChooseFolderActivity.RESULT_ADDED == resultCode
            && data.getBooleanExtra("added", false)) {

            if (getActivity() instanceof ImageSelectorBase) {
                ((ImageSelectorBase) getActivity()).refreshItems();
            }
        }
    }

    @Override
    public void onDestroy() {
        // A second onDestroy finds the cache already null and goes straight to super.
        if (bitmapCache == null) {
            super.onDestroy();
            return;
        }
        Set<String> keys = bitmapCache.keySet();
        Iterator<String> iter = keys.iterator();
        // An explicit Iterator lets entries be removed while walking the key set; entries with a
        // cleared or already recycled bitmap stay until clear() below.
        while (iter.hasNext()) {
            String key = iter.next();
            SoftReference<Bitmap> ref = bitmapCache.get(key);
            if (ref != null) {
                Bitmap bm = ref.get();
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                    ref.clear();
                    iter.remove();
                }
            }
        }
        bitmapCache.clear();
        // Null marks the cache as released.
        bitmapCache = null;
        super.onDestroy();
    }
}
