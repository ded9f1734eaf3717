/*
 * Displays one StickerCategory's items in a four-column RecyclerView and turns taps into editor
 * actions through an EditorViewProvider taken from the hosting fragment. StickerPageAdapter
 * chooses each cell's image source from sourceType, and it dims or marks cells while the
 * provider's isBusy() is true. A tap goes to handleStickerTap, which does one of three things: it
 * runs a free-crop command, it sends the item to confirmDelete while busy, or it builds a
 * StickerItem and adds it to the item host. In pattern mode the new StickerItem instead replaces
 * the single pattern sticker held by ImageContainer. Deletion flows from confirmDelete through
 * removeSticker or applySticker to deleteStickerFile.
 */
package com.bravonex.app.release.sticker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.infoc.report.CutoutReport;
import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.CustomStickerCache;
import com.bravonex.app.release.EditorViewProvider;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ResourceItem;
import com.bravonex.app.release.ResultCallback;
import com.bravonex.app.release.StickerItem;
import com.bravonex.baselib.common.FooterViewHolder;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.RemoteConfigUtils;

import java.io.File;
import java.util.List;

public class StickerViewPage extends LinearLayout {

  private RecyclerView recyclerView;

  private EditorViewProvider editorProvider;

  private StickerCategory category;

  /**
   * Only this constructor calls setup; pages built by the two XML constructors have no inflated
   * grid, provider or category, so getRecyclerView returns null for them.
   */
  public StickerViewPage(StickerCategory category, Fragment fragment, Context context) {
    super(context);
    setup(fragment, category);
  }

  public StickerViewPage(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public StickerViewPage(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
  }

  private void setup(Fragment fragment, StickerCategory category) {
    // Class.cast throws ClassCastException unless the fragment implements EditorViewProvider. The
    // provider's editor view must already exist, because its context is used to inflate the
    // layout.
    this.editorProvider = EditorViewProvider.class.cast(fragment);
    this.category = category;
    // Inflates with attachToRoot true, so the returned view is this page itself and the
    // RecyclerView is found inside it.
    this.recyclerView = (RecyclerView) ((LayoutInflater) this.editorProvider.getEditorView().getContext().getSystemService("layout_inflater")).inflate(R.layout.photo_egap_weiv_rekcits, this, true).findViewById(R.id.sticker_view_page_recycle_view);
    GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);
    this.recyclerView.setLayoutManager(gridLayoutManager);
    // The adapter reads category.items directly, so later changes to that list appear only after
    // the adapter is notified.
    this.recyclerView.setAdapter(new StickerPageAdapter(this.category.items));
  }

  public RecyclerView getRecyclerView() {
    return this.recyclerView;
  }

  /**
   * Used as the fallback after a thumbnail fails to load. It loads through the application context
   * and has no listener, so a second failure just shows the error drawable instead of retrying.
   */
  private void loadImage(ImageView imageView, String url) {
    try {
      Glide.with(TheApplication.getAppContext()).asBitmap().load(url)
          .placeholder(R.drawable.photo_tluafed_rekcits_noci)
          .error(R.drawable.photo_tluafed_rekcits_noci).into(imageView);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void handleStickerTap(ResourceItem resourceItem) {
    EditorViewProvider editorViewProvider = this.editorProvider;
    // Does nothing unless the provider, its editor view, its item host and the tapped item are all
    // present; free-crop items also need a non-null imagePath for the comparisons below.
    if (editorViewProvider != null && editorViewProvider.getEditorView() != null && this.editorProvider.getItemHost() != null && resourceItem != null) {
      try {
        // Two fixed free-crop entries act as commands, not stickers: add_freecrop.png calls
        // setOverlay, and delete_freecrop.png calls setFullScreen and clearState, each only while
        // isBusy() is false.
        if (resourceItem.isFreeCrop && resourceItem.imagePath.equals("add_freecrop.png")) {
          if (!this.editorProvider.isBusy() && this.editorProvider.getEditorView() != null) {
            this.editorProvider.getEditorView().setOverlay(0, -1, CutoutReport.getEntrySource(), RemoteConfigUtils.isClipCutoutEnabled());
          }
        } else if (resourceItem.isFreeCrop && resourceItem.imagePath.equals("delete_freecrop.png")) {
          if (!this.editorProvider.isBusy()) {
            this.editorProvider.setFullScreen(!this.editorProvider.isBusy());
            this.editorProvider.clearState();
          }
        } else if (this.editorProvider.isBusy()) {
          confirmDelete(resourceItem);
        } else {
          StickerItem stickerItem = new StickerItem(this.editorProvider.getEditorView().getContext());
          stickerItem.sourceId = resourceItem.resId;
          stickerItem.stickerType = resourceItem.index;
          stickerItem.photoPath = resourceItem.imageUrl;
          stickerItem.sourceType = resourceItem.sourceType;
          if (resourceItem.packageName != null) {
            stickerItem.filePath = resourceItem.packageName;
          }
          // Free-crop stickers are marked locked and keep their imagePath; the pattern check below
          // compares locked items by imagePath and the others by stickerName and stickerType.
          if (resourceItem.isFreeCrop) {
            stickerItem.locked = true;
            stickerItem.imagePath = resourceItem.imagePath;
          }
          stickerItem.stickerInfo = resourceItem.stickerInfo;
          // This line reads stickerInfo.id only when stickerInfo is set.
          if (resourceItem.stickerInfo != null) {
            stickerItem.stickerName = resourceItem.stickerInfo.id;
          }
          if (resourceItem.hasStickerInfo) {
            stickerItem.stickerInfo = resourceItem.stickerInfo;
            stickerItem.stickerName = resourceItem.stickerInfo.id;
          }
          // The canvas size is read from the item host's LayoutParams, not from its measured size.
          stickerItem.setCanvasWidth(this.editorProvider.getItemHost().getLayoutParams().width);
          stickerItem.setCanvasHeight(this.editorProvider.getItemHost().getLayoutParams().height);
          // Pattern mode holds a single sticker, so the same one is not applied twice.
          if (EditorConfig.editMode == EditorConfig.MODE_PATTERN) {
            StickerItem patternStickerItem = ImageContainer.getInstance().getPatternStickerItem();
            if (patternStickerItem != null) {
              if (stickerItem.locked && patternStickerItem.locked && patternStickerItem.imagePath != null && patternStickerItem.imagePath.equalsIgnoreCase(stickerItem.imagePath)) {
                return;
              }
              if (!stickerItem.locked && !patternStickerItem.locked && patternStickerItem.stickerName == stickerItem.stickerName && patternStickerItem.stickerType == stickerItem.stickerType) {
                return;
              }
            }
            // Pattern mode replaces the existing decoration items with this one sticker held in
            // ImageContainer and returns, so the add path below never runs in that mode.
            this.editorProvider.getItemHost().delDecoItems();
            ImageContainer.getInstance().setPatternStickerItem(stickerItem);
            this.editorProvider.getEditorView().confirmChange(false, false);
            return;
          }
          stickerItem.reload();
          // reload() runs before getItemWidth() is read. Example: a width of 200 gives maxOffset
          // 80. The first random value scales the offset and the second picks its sign, so 0.5
          // then 0.7 gives a dx of +40, and the vertical shift is always 0.
          int maxOffset = (int) (((double) stickerItem.getItemWidth()) * 0.4d);
          stickerItem.moveBy((int) (Math.random() * (!(Math.random() > 0.5d) ? -maxOffset : maxOffset)), 0.0f);
          // The new sticker is added and raised to the top, then reported to the editor view,
          // which must implement ResultCallback, and finally the host is redrawn.
          this.editorProvider.getItemHost().addItem(stickerItem);
          this.editorProvider.getItemHost().bringItemToFront(stickerItem);
          ((ResultCallback) this.editorProvider.getEditorView()).onResult(stickerItem, new int[] {-1}, false); // the new sticker is the one selected now
          this.editorProvider.getItemHost().invalidate();
        }
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
        if (this.editorProvider.getEditorView() != null && !this.editorProvider.getEditorView().getActivity().isFinishing()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this.editorProvider.getEditorView().getActivity());
          builder.setMessage(getResources().getString(R.string.photo_soced_moo_tsaot)) /*setView(..) if arg is a View*/;
          builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
          });
          builder.create().show();
        }
      }
    }
  }

  /**
   * Deletion asks for confirmation only when the item is in use: a free-crop item whose imagePath
   * matches a decoration sticker, or in pattern mode the locked pattern sticker. Any other item is
   * handled at once by applySticker.
   */
  private void confirmDelete(final ResourceItem resourceItem) {
    if (this.editorProvider.getEditorView() != null && !this.editorProvider.getEditorView().getActivity().isFinishing() && this.editorProvider.getItemHost() != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.editorProvider.getEditorView().getActivity());
      boolean inUse = false;
      // Every decoration item is cast to StickerItem, so the host must hold only StickerItem
      // instances here; the loop stops at the first match.
      for (BaseItem baseItem : this.editorProvider.getItemHost().getDeconItems()) {
        StickerItem stickerItem = (StickerItem) baseItem;
        if (resourceItem.isFreeCrop && resourceItem.imagePath.equalsIgnoreCase(stickerItem.imagePath)) {
          inUse = true;
          break;
        }
      }
      if (EditorConfig.editMode == EditorConfig.MODE_PATTERN) {
        StickerItem patternStickerItem = ImageContainer.getInstance().getPatternStickerItem();
        // A locked pattern sticker needs a non-null imagePath for this comparison.
        if (patternStickerItem != null && patternStickerItem.locked && patternStickerItem.imagePath.equalsIgnoreCase(resourceItem.imagePath)) {
          inUse = true;
        }
      }
      if (inUse) {
        builder.setMessage(this.editorProvider.getEditorView().getContext().getResources().getString(R.string.photo_desu_meti_eteled_eerf));
        // Yes goes through removeSticker, which differs from applySticker only in pattern mode; No
        // leaves everything untouched.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            StickerViewPage.this.removeSticker(resourceItem);
          }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
          }
        });
        builder.create().show();
        return;
      }
      applySticker(resourceItem);
    }
  }

  /**
   * Deletes the file for free-crop items, redraws the host and hands the item to the provider
   * through setListener.
   */
  private void applySticker(ResourceItem resourceItem) {
    if (resourceItem.isFreeCrop) {
      deleteStickerFile(resourceItem);
    }
    this.editorProvider.getItemHost().invalidate();
    this.editorProvider.setListener(resourceItem);
  }

  /**
   * Acts only when imagePath names an existing regular file. The cache entry and the host's
   * sticker items are removed by the file's absolute path before the file itself is deleted.
   */
  private void deleteStickerFile(ResourceItem resourceItem) {
    File file = new File(resourceItem.imagePath);
    if (file.isFile()) {
      CustomStickerCache.getInstance().remove(file.getAbsolutePath());
      this.editorProvider.getItemHost().delStickerItem(file.getAbsolutePath());
      file.delete();
    }
  }

  /**
   * In pattern mode, a free-crop item's file is deleted and the pattern sticker is cleared; then
   * setListener and confirmChange run for every item. Other modes go through applySticker.
   */
  private void removeSticker(ResourceItem resourceItem) {
    if (EditorConfig.editMode == EditorConfig.MODE_PATTERN) {
      if (resourceItem.isFreeCrop) {
        deleteStickerFile(resourceItem);
        ImageContainer.getInstance().setPatternStickerItem(null);
      }
      this.editorProvider.setListener(resourceItem);
      this.editorProvider.getEditorView().confirmChange(false, false);
      return;
    }
    applySticker(resourceItem);
  }

  /**
   * Only one view type exists: viewType is ignored and every cell uses the same layout inside a
   * FooterViewHolder.
   */
  class StickerPageAdapter extends RecyclerView.Adapter {

    List<ResourceItem> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      bindItem((FooterViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      return createItemViewHolder(viewGroup, viewType);
    }

    @Override
    public int getItemCount() {
      // A null list counts as empty.
      List<ResourceItem> list = this.items;
      if (list == null) {
        return 0;
      }
      return list.size();
    }

    public StickerPageAdapter(List<ResourceItem> list) {
      this.items = list;
    }

    public FooterViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
      return new FooterViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.photo_weiv_meti_rekcits, viewGroup, false));
    }

    public void bindItem(FooterViewHolder footerViewHolder, int position) {
      // A null entry returns early, so a recycled cell keeps whatever it showed before, along with
      // its old click listener.
      if (this.items.get(position) == null) {
        return;
      }
      final ResourceItem resourceItem = this.items.get(position);
      FrameLayout frameLayout = (FrameLayout) footerViewHolder.findView(R.id.sticker_image_view_layout);
      final ImageView imageView = (ImageView) footerViewHolder.findView(R.id.sticker_image_view);
      final ImageView deleteMark = (ImageView) footerViewHolder.findView(R.id.sticker_delete_mark);
      float alpha = 1.0f;
      // While isBusy() is true, items that pass isFreeCropItem or are not free-crop are dimmed to
      // 0.2; only free-crop items that fail isFreeCropItem stay fully opaque.
      if (StickerViewPage.this.editorProvider.isBusy()) {
        if (StickerListBuilder.isFreeCropItem(resourceItem) || !resourceItem.isFreeCrop) {
          alpha = 0.2f;
        }
      }
      imageView.setAlpha(alpha);
      // sourceType picks the image source: 0 loads resId as a resource id, 2 loads an asset or a
      // local file, and any other value loads from a URL.
      if (resourceItem.sourceType == 0) {
        try {
          Glide.with(TheApplication.getAppContext()).asBitmap().load(Integer.valueOf(resourceItem.resId))
              .placeholder(R.drawable.photo_tluafed_rekcits_noci)
              .error(R.drawable.photo_tluafed_rekcits_noci).into(imageView);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (resourceItem.sourceType == 2) {
        try {
          // isFreeCropItem entries load from the app's assets and never show the delete mark;
          // other local files show it only while isBusy() is true.
          if (StickerListBuilder.isFreeCropItem(resourceItem)) {
            Glide.with(TheApplication.getAppContext()).asBitmap().load(Uri.parse("file:///android_asset/" + resourceItem.imagePath))
                .placeholder(R.drawable.photo_tluafed_rekcits_noci)
                .error(R.drawable.photo_tluafed_rekcits_noci).into(imageView);
            deleteMark.setVisibility(View.GONE);
          } else {
            Glide.with(TheApplication.getAppContext()).asBitmap().load(new File(resourceItem.imagePath))
                .placeholder(R.drawable.photo_tluafed_rekcits_noci)
                .error(R.drawable.photo_tluafed_rekcits_noci).into(imageView);
            if (StickerViewPage.this.editorProvider.isBusy()) {
              Glide.with(TheApplication.getAppContext()).asBitmap()
                  .load(Uri.parse("file:///android_asset/red_circle_cancel.png"))
                  .placeholder(R.drawable.photo_tluafed_rekcits_noci)
                  .error(R.drawable.photo_tluafed_rekcits_noci).into(deleteMark);
              deleteMark.setVisibility(View.VISIBLE);
            } else {
              deleteMark.setVisibility(View.GONE);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        try {
          // An empty thumbnailUrl falls back to imageUrl, and in that case a failure tries the
          // same imageUrl once more through loadImage.
          String url = TextUtils.isEmpty(resourceItem.thumbnailUrl) ? resourceItem.imageUrl : resourceItem.thumbnailUrl;
          Glide.with(TheApplication.getAppContext()).asBitmap().load(url).diskCacheStrategy(DiskCacheStrategy.DATA)
              .placeholder(R.drawable.photo_tluafed_rekcits_noci)
              .error(R.drawable.photo_tluafed_rekcits_noci)
              .listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                  return false;
                }

                // Falls back to the full image when the thumbnail cannot be loaded.
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                  StickerViewPage.this.loadImage(imageView, resourceItem.imageUrl);
                  return false;
                }
              }).into(imageView);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // The listener is set on every bind, so it captures the item now bound to this recycled
      // cell.
      frameLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          StickerViewPage.this.handleStickerTap(resourceItem);
        }
      });
    }
  }
}
