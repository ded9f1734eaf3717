/*
 * Shows a detail dialog for one sticker package, listing its images in a three-column grid built
 * from the package's archive entry names. bindDataViews sets the title and count text, rebuilds
 * previewItems from the resource, then wraps that same list in StickerPreviewAdapter. Each getView
 * calls back into loadPreview, which picks the downloaded file or the remote preview URL for that
 * cell. The base class supplies resource, the views and the download state. This subclass
 * dismisses itself on two download states and unlocks the package when it is marked free.
 */
package com.bravonex.app.release.sticker;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.R;
import com.bravonex.app.release.ResourceItem;
import com.bravonex.app.resources.DownloadableResource;
import com.bravonex.app.resources.ResourceUtils;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.store.ui.BaseDetailDialog;
import com.bravonex.app.store.ui.BasePGDetailDialog;
import com.bravonex.util.holder.InstanceHolder;

import java.util.ArrayList;
import java.util.List;

public class StickerPreViewDialogFragment extends BasePGDetailDialog<StickerInfo> {

  /**
   * Reads the same ArrayList object as previewItems, so buildPreviewItems' clear-and-refill
   * changes what it shows; a row id is just its position.
   */
  private class StickerPreviewAdapter extends BaseAdapter {

    ArrayList<ResourceItem> items;

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public Object getItem(int position) {
      return this.items.get(position);
    }

    @Override
    public int getCount() {
      return this.items.size();
    }

    public StickerPreviewAdapter(ArrayList<ResourceItem> items) {
      this.items = items;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
      // Reuses the holder stored as the view's tag when a recycled view is passed, and inflates
      // and tags a new one only for a null view.
      PreviewViewHolder previewViewHolder;
      if (view != null) {
        previewViewHolder = (PreviewViewHolder) view.getTag();
      } else {
        view = LayoutInflater.from(getContext()).inflate(R.layout.photo_meti_dlihc_weiverp, viewGroup, false);
        previewViewHolder = new PreviewViewHolder();
        previewViewHolder.icon = view.findViewById(R.id.icon_item);
        previewViewHolder.label = view.findViewById(R.id.default_icon_item);
        view.setTag(previewViewHolder);
      }
      // Made visible again on every bind because a recycled cell may have had its label hidden by
      // an earlier successful load.
      previewViewHolder.label.setVisibility(View.VISIBLE);
      loadPreview(position, previewViewHolder);
      return view;
    }
  }

  static class PreviewViewHolder {

    public ImageView icon;

    public TextView label;

    PreviewViewHolder() {
    }
  }

  /**
   * Filled only by buildPreviewItems; the adapter keeps a reference to this list, not a copy of
   * it.
   */
  private ArrayList<ResourceItem> previewItems = new ArrayList();

  private StickerPreviewAdapter previewAdapter;

  @Override
  protected int getResourceType() {
    return 1;
  }

  @Override
  protected String getProductId() {
    return "sticker";
  }

  /**
   * The StickerInfo, source and banner flag go into the argument Bundle, so they are restored with
   * the fragment; the listener and holder are only set on this instance. A null or empty detailTag
   * leaves the extra_detail_tag key out.
   */
  public static StickerPreViewDialogFragment newInstance(StickerInfo stickerInfo, byte source, InstanceHolder instanceHolder, BaseDetailDialog.ResourceListener resourceListener, String detailTag, boolean isHomeBanner) {
    StickerPreViewDialogFragment stickerPreViewDialogFragment = new StickerPreViewDialogFragment();
    stickerPreViewDialogFragment.setDialogListener(resourceListener);
    stickerPreViewDialogFragment.setHolder(instanceHolder);
    Bundle bundle = new Bundle();
    bundle.putParcelable("resourceInfo", stickerInfo);
    bundle.putByte("source", source);
    bundle.putBoolean("is_home_banner", isHomeBanner);
    if (!TextUtils.isEmpty(detailTag)) {
      bundle.putString("extra_detail_tag", detailTag);
    }
    stickerPreViewDialogFragment.setArguments(bundle);
    return stickerPreViewDialogFragment;
  }

  @Override
  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
  }

  @Override
  protected void initViews() {
    // The grid container gets a different bottom margin only when bePremiumLink is visible;
    // otherwise its layout params stay unchanged.
    if (bePremiumLink.getVisibility() == View.VISIBLE) {
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridViewParent.getLayoutParams();
      layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.photo_9pd_bilduolc);
      gridViewParent.setLayoutParams(layoutParams);
    }
  }

  @Override
  protected void bindDataViews() {
    titleView.setText(getDisplayTitle());
    // The count shown comes from previewUrl, while the grid size comes from non-empty
    // archivesContent entries, so the two numbers can differ.
    descriptionView.setText(String.format(getResources().getString(R.string.photo_rekcits_golaid_liated), new Object[]{Integer.valueOf(getPreviewCount())}));
    // Runs before the adapter is built and set, so the grid's first layout already sees the filled
    // list.
    buildPreviewItems((StickerInfo) resource);
    this.previewAdapter = new StickerPreviewAdapter(this.previewItems);
    gridView.setNumColumns(3);
    gridView.setAdapter(this.previewAdapter);
    if (gridViewParent != null) {
      gridViewParent.setBackgroundColor(((StickerInfo) resource).stickerBg);
    }
  }

  /**
   * Returns 0 for a missing resource or a null previewUrl; a previewUrl of five entries gives 5.
   */
  private int getPreviewCount() {
    if (resource == null || ((StickerInfo) resource).previewUrl == null) {
      return 0;
    }
    return ((StickerInfo) resource).previewUrl.length;
  }

  private String getDisplayTitle() {
    if (resource != null) {
      return resource.getDisplayName();
    }
    return "";
  }

  /**
   * After the base handling, gives the resource lock state 4 and unlocks its package by
   * packageName in StickerResourceManager.
   */
  @Override
  protected void setFreeStatus() {
    super.setFreeStatus();
    resource.setLockState(4);
    StickerResourceManager.unlockPackage(((StickerInfo) resource).packageName);
  }

  @Override
  protected String getFilePath() {
    if (resource == null) {
      return null;
    }
    return ResourceUtils.getDownloadPath((DownloadableResource) resource);
  }

  @Override
  public List<StickerInfo> getResourceList() {
    return StickerResourceManager.getInstance().getItems();
  }

  /**
   * Clears first, so repeated binds do not append duplicates. Null and empty names are skipped and
   * i counts only added items, so index always equals list position: entries a.png, empty, b.png
   * give two items, with b.png at index 1. imageUrl is downloadPath and the name joined with no
   * separator added.
   */
  private void buildPreviewItems(StickerInfo stickerInfo) {
    this.previewItems.clear();
    String[] entryNames = stickerInfo.archivesContent;
    if (entryNames != null && entryNames.length > 0) {
      String downloadPath = ResourceUtils.getDownloadPath(stickerInfo);
      int i = 0;
      for (String entryName : entryNames) {
        if (!(entryName == null || "".equals(entryName))) {
          ResourceItem resourceItem = new ResourceItem();
          resourceItem.packageName = stickerInfo.packageName;
          resourceItem.imageUrl = downloadPath + entryName;
          resourceItem.stickerInfo = stickerInfo;
          resourceItem.index = i;
          resourceItem.hasStickerInfo = true;
          resourceItem.sourceType = 3;
          resourceItem.isOnline = true;
          this.previewItems.add(resourceItem);
          i++;
        }
      }
    }
  }

  // Loads the local file once downloaded, otherwise the remote preview at the same position.
  public void loadPreview(int position, final PreviewViewHolder previewViewHolder) {
    // previewAdapter is set in bindDataViews, which must run before the grid asks for any cell.
    ResourceItem resourceItem = (ResourceItem) this.previewAdapter.getItem(position);
    String url;
    // Before download the grid position is used to index previewUrl; it is skipped when out of
    // range, and the icon is cleared.
    if (containsResource(resource)) {
      url = resourceItem.imageUrl;
    } else {
      if (!isValidPreviewIndex(resourceItem.stickerInfo, position)) {
        Glide.with(this).clear(previewViewHolder.icon);
        return;
      }
      // Example: with three previewUrl entries, positions 0 to 2 load remotely and position 3 is
      // cleared above.
      url = resourceItem.stickerInfo.previewUrl[position];
    }
    Glide.with(this).load(url)
        .listener(new RequestListener<Drawable>() {
          @Override
          public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // When isInvalid() is true the label is left as it is; returning false from both
            // callbacks lets Glide go on to update the ImageView itself.
            if (isInvalid()) {
              return false;
            }
            previewViewHolder.label.setVisibility(View.GONE);
            return false;
          }

          @Override
          public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return false;
          }
        }).diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate().centerCrop().into(previewViewHolder.icon);
  }

  /**
   * Returns false for a null info, a null previewUrl or an index outside 0..length-1; with length
   * 5, index 5 returns false.
   */
  private boolean isValidPreviewIndex(StickerInfo stickerInfo, int index) {
    if (stickerInfo == null || stickerInfo.previewUrl == null || index < 0 || index >= stickerInfo.previewUrl.length) {
      return false;
    }
    return true;
  }

  @Override
  public void onMessage(Message message) {
    super.onMessage(message);
    // This check runs after super.onMessage has handled the message, and the dialog dismisses
    // itself for downloadState 21 or 22.
    if (downloadState == 21 || downloadState == 22) {
      dismiss();
    }
  }
}
