/*
 * Builds the free-form editing canvas. It sizes the canvas to the screen and the chosen
 * proportion, restores the items and doodle strokes kept in the ImageContainer singleton, makes
 * one PicItem per photo and prepares their bitmaps on a worker thread. The constructor reads
 * shared state from ImageContainer and saveState writes it back, so a canvas rebuilt by a new
 * loader picks up where the previous one stopped. load must run first, because layoutViews
 * inflates contentLayout and every later step reads its size. attachToLayout then fits the pic
 * items to their bitmaps and places the views, and release makes any later attach do nothing.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.common.ErrorReporter;
import com.bravonex.app.common.PhotoLayoutResources;
import com.bravonex.app.filter.FilterHelper;
import com.bravonex.app.iab.IabUtils;

import java.util.ArrayList;

public class FreeLayoutLoader extends BaseGridLoader{

	/**
	 * One holder per pic item, in the pic items' order, and fitItemsToLayout reads it by the same
	 * index. Its own monitor is shared by the worker thread and clearBitmaps.
	 */
	private ArrayList<FreeBitmapItem> bitmapHolders = new ArrayList<FreeBitmapItem>();

	public FreeLayoutLoader(boolean freeModeSrc, Activity activity, ImageParams[] imageParams, LoaderHandler loaderHandler, PhotoView photoView, DoodleView doodleView)
	{
		super(activity);
		
		freeMode = freeModeSrc;
		this.activity = activity;
		this.imageParams = imageParams;
		this.loaderHandler = loaderHandler;
		this.photoView = photoView;
		this.doodleView = doodleView;
		activity.getWindow().setFormat(PixelFormat.OPAQUE);

		ImageContainer imageContainer = ImageContainer.getInstance();
		// Free mode starts from a full canvas with no proportion and the default layout package,
		// then picks a scale from the screen shape.
		if (freeModeSrc) {
			imageContainer.setFreeFull(true);
			imageContainer.setProportion(0);
			imageContainer.setScale(1);
			imageContainer.setReset(false);
			imageContainer.setProportionMode(false);
			imageContainer.setLayoutPackageIndex("DEFAULT_LAYOUT_PKG");
			updateScale();
		}
		
		// Items and doodles stored by an earlier loader's saveState. applyEditorItems adds them to
		// the views and then empties these lists.
		if (imageContainer.getItems() != null)
			items = imageContainer.getItems();
		bgColor = imageContainer.getBgColor();
		pattenIndex0 = imageContainer.getBgPattenIndex0();
		pattenIndex1 = imageContainer.getBgPattenIndex1();
		doodles = imageContainer.getDoodleList();
		selectLayoutTemplate();
		
	}

	/**
	 * Picks the canvas proportion (width over height) as the smallest listed step at or above the
	 * ratio of screen width to the height left below the title and the grid strip. Width and
	 * height are swapped first, so portrait numbers are used in either orientation. Example: width
	 * 1080 over a usable height of 1440 gives 0.75, which falls in (0.714, 0.75] and sets 0.75. A
	 * ratio above 1 reaches the last branch and sets 1.
	 */
	private void updateScale() {
		screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
		screenWidth =  activity.getResources().getDisplayMetrics().widthPixels;
		if (screenHeight < screenWidth) {
			int tmp = screenHeight;
			screenHeight = screenWidth;
			screenWidth = tmp;
		}
		float marginTop = activity.getResources().getDimension(R.dimen.photo_thgieh_eltit_regrem_egami);
		float heightBelowTitle = screenHeight - marginTop;
		float usableHeight = heightBelowTitle - EditorConfig.gridSize;
		float windowRatio = screenWidth / usableHeight;
		if (0.75f < windowRatio && windowRatio <= 1.0f) {
			ImageContainer.getInstance().setScale(1.0f);
		} else if (0.714285714f < windowRatio && windowRatio <= 0.75f) {
			ImageContainer.getInstance().setScale(0.75f);
		} else if (0.666666667f < windowRatio && windowRatio <= 0.714285714f) {
			ImageContainer.getInstance().setScale(0.714285714f);
		} else if (0.6f < windowRatio && windowRatio <= 0.666666667f) {
			ImageContainer.getInstance().setScale(0.666666667f);
		} else if (0.5625f < windowRatio && windowRatio <= 0.6f) {
			ImageContainer.getInstance().setScale(0.6f);
		} else if (windowRatio <= 0.5625f) {
			ImageContainer.getInstance().setScale(0.5625f);
		} else {
			ImageContainer.getInstance().setScale(1.0f);
		}
	}

	/**
	 * Chooses the template set for the photo count. A count outside 1 to 15 leaves layoutTemplate
	 * as it was.
	 */
	private void selectLayoutTemplate() {
		switch (imageParams.length) {
		case 1:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_1;
			break;
		case 2:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_2;
			break;
		case 3:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_3;
			break;
		case 4:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_4;
			break;
		case 5:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_5;
			break;
		case 6:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_6;
			break;
		case 7:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_7;
			break;
		case 8:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_8;
			break;
		case 9:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_9;
			break;
		case 10:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_01;
			break;
		case 11:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_11;
			break;
		case 12:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_21;
			break;
		case 13:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_31;
			break;
		case 14:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_41;
			break;
		case 15:
			layoutTemplate = PhotoLayoutResources.getInstance().layout1_51;
			break;
		default:
			break;
		}
	}

	/**
	 * Works out the canvas size and inflates contentLayout at that size. The same size goes to the
	 * photo, doodle and wipe-out layers and to the merger layout, and the merger size is also
	 * published as EditorConfig.previewWidth and previewHeight.
	 */
	private void layoutViews() {
		float scale = ImageContainer.getInstance().getScale();

		screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
		screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

		if (screenHeight < screenWidth) {
			int tmp = screenHeight;
			screenHeight = screenWidth;
			screenWidth = tmp;
		}

		int width = 0;

		float marginTop = activity.getResources().getDimension(R.dimen.photo_thgieh_eltit_regrem_egami);
		float marginBottom = activity.getResources().getDimension(R.dimen.photo_pot_nigram_da);
		float adRowHeight = activity.getResources().getDimension(R.dimen.photo_thgieh_tuoyal_da);
		float selectorDockBottom = activity.getResources().getDimension(R.dimen.photo_47pd_bilduolc);

		// Full-canvas height, with nothing held back for the logo row or the bottom margin.
		int height = (int)(screenHeight - marginTop - EditorConfig.gridSize - selectorDockBottom);


			View adContainer = activity.findViewById(R.id.logo_layout);
			// A full canvas hides the logo row and spans the screen width.
			if (ImageContainer.getInstance().isFreeFull()) {
				if (adContainer != null) {
					adContainer.setVisibility(View.GONE);
				}
				width = screenWidth;
			} else {
				if (adContainer != null) {
					if (!IabUtils.isPremiumUser()) {
						adContainer.setVisibility(View.VISIBLE);
						if (activity instanceof EditorActivity &&
								((EditorActivity) activity).logoPending) {
							((EditorActivity) activity).logoPending = false;
							((EditorActivity) activity).refreshLogo();
						}
					} else {
						adContainer.setVisibility(View.GONE);
					}
				}
				// The logo row takes space only while it is visible. Its height then comes from
				// the logo view plus padding, and otherwise the dimension read above is kept.
				if (adContainer == null || adContainer.getVisibility() != View.VISIBLE) {
					adRowHeight = 0;
				} else {
					View logoObj = adContainer.findViewById(R.id.logo_lo);
					if (logoObj != null) {
						// height is borrowed here for the logo height and is recomputed just
						// below.
						height = logoObj.getLayoutParams().height;
						if (height > 0) {
							adRowHeight = height + getLogoPadding();
						}
					}
				}

				height = (int) (this.screenHeight - marginTop - marginBottom - adRowHeight - selectorDockBottom - EditorConfig.gridSize); 
				float windowRatio = (float)screenWidth/(float)height;
				// Fits a box of proportion scale into the free area: a wider area limits the box
				// by height, a narrower one by width. Example: an area of 1080 x 1600 gives a
				// ratio of 0.675, so with scale 0.75 the else branch keeps width 1080 and sets
				// height 1440.
				if (scale < windowRatio) {
					width = (int)(height*scale);
				} else {
					width = screenWidth;
					height = (int)(width/scale);
				}
			}

			contentLayout = (ViewGroup)LayoutInflater.from(activity).inflate(R.layout.photo_eerf_savnac, null); 
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.width = width;
			lp.height = height;
			contentLayout.setLayoutParams(lp);

			// One params object is shared by all three layers, so they all match the canvas size.
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.width = width;
			lp.height = height;
			if(photoView != null){
				photoView.setLayoutParams(lp);
			}
			if(doodleView != null){
				doodleView.setLayoutParams(lp);
				doodleView.setViewWidth(lp.width);
				doodleView.setViewHeight(lp.height);
			}
			if (wipeOutDelegate != null) {
				wipeOutDelegate.setLayoutParams(lp);
			}

			mergerLayout = contentLayout.findViewById(R.id.merger_lo);
			ViewGroup.LayoutParams mergerRect = mergerLayout.getLayoutParams();
			mergerRect.width = width;
			mergerRect.height = height;
			EditorConfig.previewHeight = mergerRect.height;
			EditorConfig.previewWidth = mergerRect.width;
			mergerLayout.setLayoutParams(mergerRect);
			// Both containers are emptied so a relayout does not keep views from the previous
			// pass.
			mergerLayout.removeAllViews();

			backgroundChanger = contentLayout.findViewById(R.id.background_changer);
			backgroundChanger.removeAllViews();
	}

	/**
	 * Enables or disables every pic item and redraws. Nothing happens when there is no photo view.
	 */
	public void setItemsEnabled(boolean enabled) {
		if (photoView == null) {
			return;
		}
		for (BaseItem item: photoView.getPicItems()) {
			PicItem picItem = (PicItem)item;
			picItem.setEnabled(enabled);
		}
		photoView.invalidate();
	}

	@Override
	public void load() {
		try {
			loaderHandler.sendProgress(10, 0);
			layoutViews();

			loaderHandler.sendProgress(12, 0);
			createBackground();

			loaderHandler.sendProgress(20, 0);
			applyEditorItems();

			loaderHandler.sendProgress(30, 0);
			createPicItems();

			loaderHandler.sendProgress(35, 0);
			startBitmapTask();
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
			reportError(142);
		} catch (Exception error) {
			error.printStackTrace();
			reportError(142);
			ErrorReporter.report(activity, 
					uiHandler, 
					error, 
					"FreeActivity/2");
		}
	}

	/**
	 * Restores saved items into the photo view, then rescales every text, sticker and watermark
	 * item from its base size to the current canvas size.
	 */
	public void applyEditorItems() {
		if (items != null && items.size() > 0) {
			// Saved items go only into an empty photo view, so a view that still holds items gets
			// no copies; the saved list is cleared either way. Text items keep their checked
			// state, and all others come in unchecked.
			if (photoView.getItemsSize() == 0) {
				for (BaseItem item: items) {
					if (!(item instanceof TextItem)) {
						item.setChecked(false);
					}
					photoView.addItem(item);
				}
				((EditorActivity)activity).refreshMenus();
			}
			items.clear();
		} else {
			((EditorActivity)activity).refreshMenus();
			((EditorActivity)activity).showPlaceholder();
		}
		

		if (doodles != null && doodles.size() > 0) {
			if (doodleView != null) {
				if (doodleView.getDoodleList().size() == 0) { // drawn on the old canvas: the layer at its old size takes them, and its new size moves them
					doodleView.addStrokes(doodles, ImageContainer.getInstance().getDoodleWidth(), ImageContainer.getInstance().getDoodleHeight(),
							contentLayout.getLayoutParams().width, contentLayout.getLayoutParams().height);
				}
			}
			doodles.clear();
		}

		// index counts every item of the photo view, not only text items. Background info is
		// therefore looked up by overall position, and progress runs from 21 upward.
		float itemTransX = 0;
		float itemTransY = 0;
		int index = 0;
		for (int i = 0; i < photoView.getItemCount(); i++) {
			BaseItem item = photoView.getItem(i);
			if (item instanceof TextItem) {
				TextItem textItem = (TextItem)item;
				float xr = textItem.getOffsetXRatio();
				float yr = textItem.getOffsetYRatio();
				// The box scales about its pivot (its centre), which keeps its share. Example: canvas
				// width 900 with base width 600 gives scaleX 1.5, so a pivot at 40 + 50 goes to 135, the offset to 85.
				float scaleX = (float)(contentLayout.getLayoutParams().width)/textItem.getBaseWidth();
				float scaleY = (float)(contentLayout.getLayoutParams().height)/textItem.getBaseHeight();
				itemTransX = (xr + textItem.getPivotX()) * scaleX - textItem.getPivotX();
				itemTransY = (yr + textItem.getPivotY()) * scaleY - textItem.getPivotY();
				textItem.setWidth(contentLayout.getLayoutParams().width);
				textItem.setHeight(contentLayout.getLayoutParams().height);
				// Saved background settings replace the text item's own, for the item at this
				// overall position.
				if (ImageContainer.getInstance().getTextItemBackgroundInfo(index) != null) {
					ImageContainer.TextItemBackgroundInfo info = ImageContainer.getInstance().getTextItemBackgroundInfo(index);
					textItem.backgroundMode = 1;
					textItem.backgroundEnabled = info.enabled ? 1 : 0;
					textItem.backgroundVisible = info.visible;
					textItem.backgroundKind = info.kind;
					textItem.fontName = info.fontName;
				}
				textItem.applyPadding();
				//update the text position
				textItem.translate(-xr, -yr);
				float scale = textItem.getScale();
				float baseScaleX = scale * scaleX;
				float baseScaleY = scale * scaleY;
				// The item's own scale is multiplied by the canvas scale on each axis before the
				// transform is applied with the new offset.
				textItem.applyTransform(baseScaleX, baseScaleY, textItem.getRotation(), itemTransX, itemTransY);
				textItem.refreshWipeout();
			} else if (item instanceof StickerItem) {
				StickerItem stickerItem = (StickerItem)item;

				// Offsets are rescaled only when both base sizes are nonzero, since the ratio
				// would otherwise be infinite. Example: offset 30 on a base width of 600 becomes
				// 45 on a 900-wide canvas.
				if (stickerItem.getBaseWidth() > 0 && stickerItem.getBaseHeight() > 0) {
					float xr = stickerItem.getOffsetXRatio();
					float yr = stickerItem.getOffsetYRatio();
					xr = xr*((float)(contentLayout.getLayoutParams().width)/stickerItem.getBaseWidth());
					yr = yr*((float)(contentLayout.getLayoutParams().height)/stickerItem.getBaseHeight());
					stickerItem.setOffsetXRatio(xr);
					stickerItem.setOffsetYRatio(yr);
				}
				stickerItem.setWidth(contentLayout.getLayoutParams().width);
				stickerItem.setHeight(contentLayout.getLayoutParams().height);
				stickerItem.reload();
			} else if (item instanceof WatermarkItem) {
				WatermarkItem watermarkItem = (WatermarkItem)item;
				//update the watermarkItem position
				if (watermarkItem.getBaseWidth() > 0 && watermarkItem.getBaseHeight() > 0) {
					float xr = watermarkItem.getOffsetXRatio();
					float yr = watermarkItem.getOffsetYRatio(); 
					xr = xr*((float)(contentLayout.getLayoutParams().width)/watermarkItem.getBaseWidth());
					yr = yr*((float)(contentLayout.getLayoutParams().height)/watermarkItem.getBaseHeight());
					watermarkItem.setOffsetXRatio(xr);
					watermarkItem.setOffsetYRatio(yr);
				}
				watermarkItem.setWidth(contentLayout.getLayoutParams().width);
				watermarkItem.setHeight(contentLayout.getLayoutParams().height);
				watermarkItem.onBackPressed(false);
			}

			loaderHandler.sendProgress(index + 21, 0);
			index++;
		}
		// Background info has been applied; clear it.
		ImageContainer.getInstance().clearTextItemBackgroundInfo();
	}

	/**
	 * New items take their shapes from the layout template's first entry, one ShapePath per photo
	 * in order, and their params from the photo at the same index.
	 */
	public void createPicItems() {
		// Pic items are rebuilt only when their count no longer matches the image count.
		// bitmapHolders is emptied first, so it holds one set for the current pic items.
		if (photoView.getPicItems().size() != imageParams.length) {
			photoView.delPicItems();
			ShapePath[] bitmapRects = BitmapLoader.getInstance().loadLayout(activity, layoutTemplate[0], imageParams.length);
			boolean enableBorder = ImageContainer.getInstance().isPicBorder();
			for (int i = 0; i < imageParams.length; i++) {
				PicItem rectItem = new PicItem(activity);
				rectItem.setBorderEnabled(enableBorder);
				// update the rectItem size
				rectItem.setWidth(contentLayout.getLayoutParams().width);
				rectItem.setHeight(contentLayout.getLayoutParams().height);
				// update the rect size
				ShapePath rect = bitmapRects[i];
				rectItem.shape = rect;
				rectItem.params = imageParams[i];
				// update the bitmap size & offset
				rectItem.setTilt(rect.mode);
				// rect.mode is used both as the tilt and as an offset added to the base offset.
				rectItem.setOffset(rectItem.getBaseOffset() + rect.mode);
				// -1 marks the item for a fresh auto scale in fitItemsToLayout.
				rectItem.setAutoScale(-1);
				photoView.addItem(rectItem);
			}
		}
		clearBitmaps();
		for (BaseItem p: photoView.getPicItems()) {
			PicItem picItem = (PicItem) p;
			bitmapHolders.add(new FreeBitmapItem(screenWidth, screenWidth, picItem.params));
		}
	}

	/**
	 * On a worker thread, runs each holder's bitmap through the current filter with that photo's
	 * params and stores the result back in the holder. The first missing, recycled or failed
	 * bitmap stops the loop and sends message 703 with that photo's name to uiHandler. Otherwise
	 * LoaderHandler.MSG_LOADED is sent, and it is sent at once when there are no holders.
	 */
	public void startBitmapTask() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean error = false;
				int errorIndex = 0;
				int index = 0;
				if (bitmapHolders.isEmpty()) {
					loaderHandler.sendEmptyMessage(LoaderHandler.MSG_LOADED);
					return;
				}
				// Holding the list's monitor keeps clearBitmaps, which takes the same lock, from
				// recycling holders in the middle of the loop.
				synchronized (bitmapHolders) {
					while (index < bitmapHolders.size()) {
						FreeBitmapItem holder = bitmapHolders.get(index);
						Bitmap bitmap = holder.getBitmap();
						if (bitmap != null && !bitmap.isRecycled()) {
							if (imageParams != null && index < imageParams.length) {
								bitmap = FilterHelper.applyFilter(FilterHelper.createCurrentFilter(activity), bitmap, holder.params);
								if (bitmap == null || bitmap.isRecycled()) {
									error = true;
									errorIndex = index;
									break;
								}
							}
							holder.bitmap = bitmap;
							// Progress rises by 4 per photo from 36, for example 36, 40 and 44 for
							// three photos.
							loaderHandler.sendProgress(36 + index*4, 0);
							index++;
						} else {
							error = true;
							errorIndex = index;
							break;
						}
					}
				}
				if (error) {
					Message msg = Message.obtain();
					msg.what = 703;
					msg.obj = imageParams[errorIndex].name;
					uiHandler.sendMessage(msg);
				} else {
					loaderHandler.sendEmptyMessage(LoaderHandler.MSG_LOADED);
				}
			}
		}).start();
	}

	/**
	 * Gives each pic item the bitmap from the holder at the same index and sizes it to the canvas.
	 * Items whose holder has no bitmap are left untouched.
	 */
	public void fitItemsToLayout() {
		int i = 0;
		for (BaseItem item: photoView.getPicItems()) {
			Bitmap bitmap = bitmapHolders.get(i).bitmap;
			if (bitmap != null) {
				PicItem picItem = (PicItem)item;
				ImageParams params = picItem.params;

				int oldW = picItem.getBaseWidth(); // the canvas width of the last fit, before the holder's width replaces it
				picItem.setWidth(bitmapHolders.get(i).width);
				if (picItem.getDrawable() == null) {
					NinePatchDrawable shadow = (NinePatchDrawable)activity.getResources().getDrawable(R.drawable.photo_wodahs);
					picItem.setDrawable(shadow);
				}
				if (params.transformed) {
					params.transformed = false;
					picItem.setAutoScale(-1f);
				}
				int w = contentLayout.getLayoutParams().width;
				int h = contentLayout.getLayoutParams().height;

				// A fresh item (auto scale -1) is scaled so that the shape's strokeWidth share of
				// the canvas covers the bitmap's longer side plus 16 border widths.
				if (picItem.getAutoScale() == -1f) {
					float scale = 1.0f;
					if (bitmap.getHeight() > bitmap.getWidth()) {
						scale = picItem.shape.strokeWidth * picItem.getBaseHeight() / ( 
								bitmap.getHeight() + picItem.getBorderWidth() * 16.0f);
						// The extra factor uses integer division, so it stays 1 until one side is
						// ten times the other. Example: 3000 over 1000 gives 3, and 3 / 10 is 0.
						scale = scale * ((bitmap.getHeight()/bitmap.getWidth())/10 + 1);

					} else {
						scale = picItem.shape.strokeWidth * picItem.getBaseWidth() / ( 
								bitmap.getWidth() + picItem.getBorderWidth() * 16.0f);

						scale = scale*((bitmap.getWidth()/bitmap.getHeight())/10 + 1);
					}
					picItem.setAutoScale(scale);
					picItem.setScale(scale);
				} else if (oldW != w || picItem.getBaseHeight() != h) {
					// scale by edit window's width
					float scaleRatio = (float) w / screenWidth; 
					picItem.setScale(picItem.getAutoScale()*scaleRatio);
				}

				// Offsets are scaled by the change from the item's base size to the canvas size,
				// then applied again by translating from zero.
				float scaleX = (float)w/picItem.getBaseWidth();
				float scaleY = (float)h/picItem.getBaseHeight();

				float px = picItem.getOffsetXRatio()*scaleX;
				float py = picItem.getOffsetYRatio()*scaleY;
				picItem.setOffsetXRatio(0.0f);
				picItem.setOffsetYRatio(0.0f);
				picItem.translate(px, py);
				picItem.setWidth(w);
				picItem.setHeight(h);
				picItem.setImage(bitmap, false);
				picItem.setChecked(false);
			}
			i++;
		}
	}

	/**
	 * Builds the background view once per loader, at the canvas size. A background image path that
	 * no longer exists is removed from ImageContainer, so later loads fall back to a colour or
	 * pattern.
	 */
	private void createBackground() {
		// image background
		if (backgroundView == null) {
			bgWidth = contentLayout.getLayoutParams().width;
			bgHeight = contentLayout.getLayoutParams().height;
			boolean isImageExists = false;
			String imagePath = ImageContainer.getInstance().getBgPath(); 
			if (imagePath != null) {
				if (BitmapLoader.getInstance().exists(imagePath)) {
					isImageExists = true;
				} else {
					ImageContainer.getInstance().setBgPath(null);
					ImageContainer.getInstance().setBgPathSrc(null);
				}
			}
			backgroundView = new BackgroundImageView(activity, bgWidth ,bgHeight);
			backgroundView.setColorOrPattern(false, 0, bgColor, pattenIndex0, pattenIndex1); // the colour under an image too, as the save fills it
			if (isImageExists) {
				int bgType = ImageContainer.getInstance().getBgType();
				// Types 3 and 5 load the image with the flag false, and all other types with true.
				if (bgType == 3 || bgType == 5) {
					backgroundView.loadImage(imagePath, false);
				} else {
					backgroundView.loadImage(imagePath, true);
				}
				backgroundView.setIsNotShape(true);
				backgroundView.setBackgroundType(bgType);
			} else {
				// Without an image, the colour or pattern is shown with background type 1.
				backgroundView.setIsNotShape(true);
				backgroundView.setColorOrPattern(true, 0, bgColor, pattenIndex0, pattenIndex1);
				backgroundView.setBackgroundType(1);
			}
			if (ImageContainer.getInstance().getBgType() == 2) {
				refreshBackgroundView(true);
			}
			if (ImageContainer.getInstance().isNoBg()) {
				onBackPressed(true);
			}
		}
	}

	/**
	 * Does nothing after release. Otherwise it moves the background view into backgroundChanger if
	 * that is empty, fits the pic items, stacks the photo and doodle views in mergerLayout and
	 * puts contentLayout into the given layout. touch and click are not used here.
	 */
	@Override
	public void attachToLayout(RelativeLayout layout,
			View.OnTouchListener touch, View.OnClickListener click) {
		if (released) {
			return;
		}
		// After created layout object, finish loading
		if (backgroundView != null) {
			if (backgroundChanger != null) {
				if (backgroundChanger.getChildCount() == 0) {
					backgroundChanger.removeAllViews();
					// The view is first taken from any earlier parent, since a view can have only
					// one parent. removeAllViews also empties that parent of its other children.
					ViewGroup oldParent = (ViewGroup) backgroundView.getParent();
					if (oldParent != null) {
						oldParent.removeAllViews();
					}
					backgroundChanger.addView(backgroundView);
				}
			}
		}
		loaderHandler.sendProgress(80, 0);
		fitItemsToLayout();

		photoView.setClearOnDeatch(false); // a refit takes the items layer off the window and back: its items stay
		ViewGroup removed = (ViewGroup)photoView.getParent();
		if (removed != null) {
			removed.removeAllViews();
		}
		// Without mergerLayout the attach stops after reporting, before the given layout is
		// changed.
		if (mergerLayout == null) {
			ErrorReporter.report("191", activity, true);
			return;
		}
		mergerLayout.addView(photoView);
		// The doodle view is added after the photo view, so it is drawn above it.
		removed = (ViewGroup)doodleView.getParent();
		if (removed != null) {
			removed.removeView(doodleView);
		}
		mergerLayout.addView(doodleView);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layout.getLayoutParams();
		float marginBottom = activity.getResources().getDimension(R.dimen.photo_mottoBnigram_tuoyalegrem);
		params.setMargins(0, 0, 0, (int)marginBottom);
		layout.setLayoutParams(params);

		layout.removeAllViews();
		layout.addView(contentLayout);
		// Turned back on once the photo view is in place.
		photoView.setClearOnDeatch(true);
		// The wipe-out overlay moves into contentLayout and stays hidden until it is used.
		if (wipeOutDelegate != null) {
			ViewGroup overlayParent = (ViewGroup) wipeOutDelegate.getViewParent();
			View overlayView = wipeOutDelegate.getView();
			if (overlayParent != null) {
				overlayParent.removeView(overlayView);
			}
			contentLayout.addView(overlayView);
			overlayView.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the current items and doodle strokes in ImageContainer for the next loader. The lists
	 * are appended to, not replaced, and applyEditorItems empties them once they are restored.
	 */
	@Override
	public void saveState() {
		if (doodles == null) {
			doodles = new ArrayList<>();
		}

		if (photoView != null) {
			if (items == null) {
				items = new ArrayList<BaseItem>();
			}
			photoView.clearSelectedStatus(); // the rebuilt canvas selects nothing: a text kept selected would show its frame with no selection behind it
			items.addAll(photoView.getItems());
			ImageContainer.getInstance().setItems(items);
		}

		if (doodleView != null && doodleView.getDoodleList().size() > 0) {
			doodles.addAll(doodleView.getDoodleList());
			ImageContainer.getInstance().setDoodleList(doodles); // the layer keeps them: a new canvas size moves them with it
			ImageContainer.getInstance().setDoodleSize(doodleView.getViewWidth(), doodleView.getViewHeight());
		}


	}


	// Recycle all bitmaps and clear the list
	private void clearBitmaps() {
		if (bitmapHolders != null) {
			synchronized (bitmapHolders) {
				for (FreeBitmapItem holder: bitmapHolders) {
					if (holder != null) {
						holder.recycle();
					} 
				}
				bitmapHolders.clear();
			}

		}

	}

	/**
	 * The loader ignores these four progress callbacks.
	 */
	@Override
	public void onStateChanged(int state, boolean processedAsync) {

	}

	@Override
	public void onStep(int step) {

	}

	@Override
	public void onProgress(int step, int progress) {

	}

	@Override
	public void onRange(int min, int max) {

	}

	/**
	 * Sets released so that a later attachToLayout returns at once, then empties contentLayout and
	 * recycles the holders' bitmaps.
	 */
	@Override
	public void release() {
		released = true;
		if (contentLayout != null) {
			contentLayout.removeAllViews();
		}
		clearBitmaps();
	}
}
