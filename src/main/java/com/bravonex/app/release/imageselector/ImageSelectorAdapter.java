/*
 * Feeds a RecyclerView grid of media items and picks each position's view type from the class of
 * its ItemData. Placeholder items become search cells, empty items become fixed-size camera cells,
 * and every other item becomes a square media cell whose side is computed once from the screen
 * width in the constructor. Binding gives each holder its item, its position and this adapter as
 * click listener, so clicks from cells come back to onClick. onClick then sends them, by view id,
 * to the hosting activity or to the registered OnItemClickListener. The item list is shared by
 * reference with whoever called setData.
 */
package com.bravonex.app.release.imageselector;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bravonex.app.R;
import com.bravonex.app.release.AbstractItemHolder;
import com.bravonex.app.release.BitmapLoader;
import com.bravonex.app.release.ImageGridHolder;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.PhotoSelectorWithLayoutActivity;
import com.bravonex.app.release.SearchItemHolder;
import com.bravonex.app.release.VideoGridHolder;
import com.bravonex.baselib.common.TheApplication;

import java.util.ArrayList;
import java.util.List;

public class ImageSelectorAdapter extends RecyclerView.Adapter<AbstractItemHolder>  implements View.OnClickListener {
    public final static int TYPE_CAMERA = 0;
    public final static int TYPE_IMGS = 1;
    public final static int TYPE_SEARCH = 2;

    public final static int ORIGINAL_STYLE = 0;
    public final static int LAYOUT_STYLE = 1;

    protected boolean hideCamera;
    protected int spaceWidth;

    private Context mCtx;
    private RequestManager mGlideRequestManager;

    /**
     * Starts as an empty list so counts and type lookups work before setData; after setData it is
     * the caller's own list, not a copy.
     */
    protected List<? extends AbstractItemHolder.ItemData> mPics = new ArrayList<>();
    private OnItemClickListener mOnitemClickListener;
    private int gridWidth;// 每个Grid的宽度
    private String mCurTab;
    private int layoutStyle;

    public interface OnItemClickListener {
        void onCameraClick();
        void onItemClick(View v);
    }

    public ImageSelectorAdapter(Context ctx, String tab, RequestManager requestManager, int rowItemCount, int layoutStyle) {
        mCtx = ctx;
        spaceWidth = mCtx.getResources().getDimensionPixelSize(R.dimen.photo_gnicapSlatnoziroh_weivdirg_rotceles_egami);
        // Cell side in pixels is the screen width minus twice the spacing, plus 9, divided by the
        // column count with integer division; with a 1080 px screen, 4 px spacing and 3 columns
        // this is (1080 - 8 + 9) / 3 = 360. rowItemCount must not be zero.
        gridWidth = (TheApplication.getAppContext().getResources().getDisplayMetrics().widthPixels - spaceWidth * 2 + 9) / rowItemCount;
        mCurTab = tab;
        mGlideRequestManager = requestManager;
        this.layoutStyle = layoutStyle;
    }


    /**
     * Null or empty lists are ignored, so the previous items stay shown and clearDataByUser is the
     * way to empty the grid. No notify call is made here, so the caller must refresh the view.
     */
    public void setData(ArrayList<AbstractItemHolder.ItemData> picList) {
        if (picList != null && picList.size() != 0) {
            mPics = picList;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Search is tested before camera; a position outside the list falls through to TYPE_IMGS.
        if(isSearchItem(position))
            return TYPE_SEARCH;

        if (isCameraItem(position)) {
            return TYPE_CAMERA;
        }

        return TYPE_IMGS;
    }

    /**
     * True only for an in-range position whose item is a PlaceholderItem; out-of-range positions
     * give false instead of throwing.
     */
    public boolean isSearchItem(int position){


        boolean isSearch = false;

        if(position >= 0 && position < mPics.size())
        {
            isSearch = mPics.get(position) instanceof AbstractItemHolder.PlaceholderItem;

        }
        return isSearch;
    }

    /**
     * Same bounds rule as isSearchItem, but matching EmptyItem.
     */
    public boolean isCameraItem(int position) {
        boolean isCamera = false;

        if(position >= 0 && position < mPics.size())
        {
            isCamera = mPics.get(position) instanceof AbstractItemHolder.EmptyItem;
        }
        return isCamera;
    }

    /**
     * Unlike the type checks, this does no bounds check and throws for a position outside the
     * list.
     */
    public Object getItem(int pos) {
        return mPics.get(pos);
    }

    @Override
    public AbstractItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_CAMERA) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.photo_etihw_meti_aremac_tceles_egami, parent, false);

            return new CameraHolder(v, gridWidth);
        } else if (viewType == TYPE_IMGS) {
            // Media cells use ImageGridHolder when layoutStyle equals the value from
            // ImageSelectorCardFragment.getWithLayoutType(), and VideoGridHolder otherwise; both
            // are sized to gridWidth.
            if(layoutStyle == ImageSelectorCardFragment.getWithLayoutType()){
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_elytstuoyal_etihw_meti_dirg, parent, false);
                ImageGridHolder imageGridHolder = new ImageGridHolder(v);
                imageGridHolder.applySize(gridWidth);
                return imageGridHolder;
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_etihw_meti_dirg, parent, false);
                VideoGridHolder holder = new VideoGridHolder(v);
                holder.applySize(gridWidth);
                return holder;
            }
        }else if(viewType == TYPE_SEARCH){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_hcraes_meti_dirg, parent, false);
            return new SearchItemHolder(v);
        }
        // Reached only for a view type other than the three returned by getItemViewType.
        return null;
    }

    @Override
    public void onBindViewHolder(AbstractItemHolder holder, int position) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }

        // Tells the holder whether the hosting ImageSelectorBase is showing this adapter's tab, or
        // is in SELECT_FOR_VIDEO_ITEMS mode whatever the tab; any other context gives false.
        final boolean isRootActivity = (mCtx != null && mCtx instanceof ImageSelectorBase
                && (((ImageSelectorBase)mCtx).getCurrentTab().equals(mCurTab) || ((ImageSelectorBase)mCtx).getSelectMode() == ImageSelectorBase.SelectMode.SELECT_FOR_VIDEO_ITEMS));

        holder.bind(mGlideRequestManager, mPics.get(position), this, position,isRootActivity);

    }

    @Override
    public int getItemCount() {
        return mPics.size();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_preview:
                // The clicked view must carry the item position as an Integer tag, or the cast
                // fails.
                int position = (Integer) view.getTag();
                if (null != mPics && position >= 0 && position < mPics.size()) {
                    if (mCtx instanceof PhotoSelectorWithLayoutActivity) {
                        // The preview id is the item name when it is non-empty and the path
                        // otherwise, while the media type is always worked out from the path.
                        String mediaId = mPics.get(position).path;
                        if (!TextUtils.isEmpty(mPics.get(position).name)) {
                            mediaId = mPics.get(position).name;
                        }
                        PhotoSelectorWithLayoutActivity activity = (PhotoSelectorWithLayoutActivity) mCtx;

                        activity.loadMedia(mediaId,
                                position,
                                mPics,
                                BitmapLoader.getMediaType(mPics.get(position).path), mCurTab);
                    } else if (mCtx instanceof ImageSelectorBase){
                        ((ImageSelectorBase)mCtx).loadMedia(
                                mPics.get(position).path,
                                position,
                                mPics,
                                BitmapLoader.getMediaType(mPics.get(position).path),
                                mCurTab);
                    }
                }
                break;
            case R.id.remove_icon:
                // Removal is only routed to PhotoSelectorWithLayoutActivity; other hosts ignore
                // this click.
                int index = (int)view.getTag();
                if (mPics != null && index >= 0 && index < mPics.size()) {
                    if (mCtx instanceof PhotoSelectorWithLayoutActivity) {
                        ((PhotoSelectorWithLayoutActivity) mCtx).removePhoto(mPics.get(index).path);
                    }
                }
                break;
            case R.id.camera_root_layout:
                if(mOnitemClickListener != null) {
                    mOnitemClickListener.onCameraClick();
                }

                break;
            default:
                // Any other id, such as a whole cell, goes to onItemClick with the raw view,
                // leaving the listener to find its position.
                if(mOnitemClickListener != null)
                    mOnitemClickListener.onItemClick(view);
        }
    }

    /**
     * Empties the list in place, which also empties a list passed to setData, since it is the same
     * object.
     */
    public void clearDataByUser() {
        if (mPics != null) {
            mPics.clear();
        }
    }

    /**
     * Camera cell whose root is forced to a size-by-size square in the constructor. Its bind does
     * nothing, so it holds no item, and its click is wired by ImageSelectorGridFullAdapter.
     */
    public static class CameraHolder extends AbstractItemHolder {
        public RelativeLayout cameraRoot;
        public CameraHolder(View itemView, int size) {
            super(itemView);
            cameraRoot = itemView.findViewById(R.id.camera_root_layout);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
            cameraRoot.setLayoutParams(lp);
        }

        @Override
        public void bind(RequestManager glideRequestManager, AbstractItemHolder.ItemData item, View.OnClickListener clickListener, int pos,boolean isRootActivity) {

        }


    }

    public  void setOnItemClickListener(OnItemClickListener listener) {
        mOnitemClickListener = listener;
    }
}
