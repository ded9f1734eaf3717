/*
 * Hosts one tab of the media picker, reading layout style and column count from its arguments.
 * Once its view exists, it fills a vertical GridLayoutManager grid from the pics list through an
 * ImageSelectorAdapter, or shows an empty-state panel when there is nothing to show. setupGrid is
 * the single path that builds or refreshes the adapter, and it needs both an attached activity and
 * a created view. Item and camera clicks are forwarded to the Callback with the tab key, and
 * reaching the bottom of the list is reported to PhotoSelectorWithLayoutActivity. Detaching and
 * destroying the view drop the activity and adapter, so a later view starts fresh.
 */
package com.bravonex.app.release.imageselector;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravonex.app.R;
import com.bravonex.app.release.AbstractItemHolder;
import com.bravonex.app.release.PhotoSelectorWithLayoutActivity;
import com.bravonex.baselib.common.AbstractFragment;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.view.IconFontTextView;

import java.util.ArrayList;

public class ImageSelectorCardFragmentLegacy extends AbstractFragment {

    /**
     * Tab key that picks the adapter class, the empty-state texts and the tab passed to callbacks.
     */
    private String currentTab = "tab_all";

    private int layoutStyle = ImageSelectorAdapter.ORIGINAL_STYLE;
    private int rowItemCount = 3;
    private int spaceSize;

    private ImageSelectorAdapter adapter;
    private Activity activity;
    /**
     * Handed to the adapter by reference, so adding to it and calling setupGrid again updates the
     * grid.
     */
    public ArrayList<AbstractItemHolder.ItemData> pics = new ArrayList<>(); // 显示的图片

    private boolean clipPadding = false;
    private int paddingBottom = 0;

    private boolean showOops;

    private Callback listener;

    private ImageSelectorRecycleView recyclerView;
    private View emptyView;
    private IconFontTextView emptyIcon;
    private TextView emptyTitle;
    private TextView emptyDetail;
    private View oopsMask;

    public interface Callback {
        void onCameraClick();
        void onItemSelected(AbstractItemHolder.ItemData picture, String tabLabel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // An unrecognised style name keeps ORIGINAL_STYLE, and a missing row_item_count keeps
            // 3 columns.
            String layoutStyleName = args.getString("layout_style", "ImageSelector");
            if (TextUtils.equals(layoutStyleName, "ImageSelector")) {
                layoutStyle = ImageSelectorAdapter.ORIGINAL_STYLE;
            } else if (TextUtils.equals(layoutStyleName, "ImageSelectorWithLayout")) {
                layoutStyle = ImageSelectorAdapter.LAYOUT_STYLE;
            }
            rowItemCount = args.getInt("row_item_count", 3);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_etihw_regap_weiv_rotceles_egami_meti, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.pic_grid);
        emptyView = view.findViewById(R.id.empty_view);
        emptyIcon = view.findViewById(R.id.empty_icontext);
        emptyTitle = view.findViewById(R.id.empty_title);
        emptyDetail = view.findViewById(R.id.empty_detail);
        oopsMask = view.findViewById(R.id.oops_mask);
        // The mask consumes clicks, so the grid beneath it gets none while it is visible.
        oopsMask.setOnClickListener(v -> onOopsClick(v));
        if (showOops) {
            oopsMask.setVisibility(View.VISIBLE);
        } else {
            oopsMask.setVisibility(View.GONE);
        }
        // With no items, only the unsplash tab without network goes straight to the empty state;
        // other tabs keep the layout's initial visibility until setupGrid runs.
        if (pics != null && pics.size() > 0) {
            // 如果有图片数据，就先展示
            setupGrid();
        } else {
            // 没有图片的话，判断失败的原因
            // unsplash有可能因为网络失败
            if ("tab_unsplash".equals(currentTab)) {
                if (!NetworkUtils.isNetworkAvailable()) {
                    updateEmptyState();
                }
            }
        }

        if (clipPadding) {
            // Turning off clipping lets items scroll through the bottom padding instead of being
            // cut off above it.
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(0, 0, 0, paddingBottom);
        }
    }

    private void setupGrid() {
        // Before onAttach or after onDetach there is no activity to build the adapter or layout
        // manager with, so nothing is done.
        if (null == activity) {
            return;
        }

        // Listeners, layout manager, decoration and scroll listener are added only when the
        // adapter is first built, so repeated calls do not stack decorations. After onDestroyView
        // clears the adapter, they are added again to the new view.
        if (adapter == null) {
            adapter = createAdapter();
            adapter.setData(pics);
            adapter.setOnItemClickListener(new ImageSelectorAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view) {
                    if (recyclerView == null) {
                        return;
                    }
                    if (listener != null) {
                        // The clicked cell view is mapped back to its holder to get the bound
                        // item.
                        AbstractItemHolder holder = (AbstractItemHolder) recyclerView.getChildViewHolder(view);
                        AbstractItemHolder.ItemData picture = holder.item;
                        listener.onItemSelected(picture, currentTab);
                    }
                }

                @Override
                public void onCameraClick() {
                    if (listener != null) {
                        listener.onCameraClick();
                    }
                }
            });

            GridLayoutManager layoutManager = new GridLayoutManager(activity, rowItemCount);
            // The grid scrolls vertically.
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            spaceSize = getResources().getDimensionPixelSize(R.dimen.photo_gnicapSlatnoziroh_weivdirg_rotceles_egami);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Every cell gets spaceSize pixels to its right and below, so 4 px spacing
                    // puts a 4 px gap after each column and each row.
                    outRect.set(0, 0, spaceSize, spaceSize);
                }
            });

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // canScrollVertically(1) is false once the list cannot move further down, so
                    // every scroll state change at the bottom, not only the first, calls
                    // onScrolledToBottom.
                    if (!recyclerView.canScrollVertically(1) && activity instanceof PhotoSelectorWithLayoutActivity) {
                        ((PhotoSelectorWithLayoutActivity) activity).onScrolledToBottom();
                    }
                }
            });
        } else {
            adapter.setData(pics);
        }

        // The adapter is attached on the first call; later calls only notify it of the new data.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        updateEmptyState();
    }

    private void updateEmptyState() {
        // The all tab always shows the grid even with no items; other tabs show the grid only when
        // pics is non-empty.
        if ("tab_all".equals(currentTab)
                || pics.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            if ("tab_image".equals(currentTab)) {
                emptyIcon.setText(R.string.photo_ytapme_otohp_tnofnoci);
                emptyTitle.setText(R.string.photo_eltit_ytpme_otohp_dirg);
                emptyDetail.setText(R.string.photo_tnetnoc_ytpme_otohp_dirg);
            } else if ("tab_video".equals(currentTab)) {
                emptyIcon.setText(R.string.photo_ytapme_oediv_tnofnoci);
                emptyTitle.setText(R.string.photo_eltit_ytpme_oediv_dirg);
                emptyDetail.setText(R.string.photo_tnetnoc_ytpme_oediv_dirg);
            } else if ("tab_unsplash".equals(currentTab)) {
                // The unsplash branch sets icon and title only, so the detail text keeps its
                // previous value. An unknown tab shows the empty view with whatever texts are
                // already set.
                emptyIcon.setText(R.string.photo_ytapme_otohp_tnofnoci);
                emptyTitle.setText(R.string.photo_deliaf_daol_nommoc_duolc);
            }

            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private ImageSelectorAdapter createAdapter() {
        ImageSelectorAdapter adapter;
        // The all tab gets ImageSelectorGridFullAdapter, whose binding wires the camera cell's
        // click; other tabs use the base adapter.
        if ("tab_all".equals(currentTab)) {
            adapter = new ImageSelectorGridFullAdapter(activity, currentTab, Glide.with(this), rowItemCount, layoutStyle);
        } else {
            adapter = new ImageSelectorAdapter(activity, currentTab, Glide.with(this), rowItemCount, layoutStyle);
        }
        adapter.hideCamera = shouldHideCamera();
        return adapter;
    }

    private static void onOopsClick(View view) {
        // ignore click event of oops mask not to click item
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        if (recyclerView != null) {
            // Clears the touch listener, detaches the adapter and drops it, so the next view
            // builds a fresh one through setupGrid.
            recyclerView.setTouchListener(null);
            recyclerView.setAdapter(null);
            adapter = null;
        }
        super.onDestroyView();
    }

    private boolean shouldHideCamera() {
        return false;
    }
}
