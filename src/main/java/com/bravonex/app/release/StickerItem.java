/*
 * Holds one sticker on an editing canvas as a bitmap that it loads, scales and pads, plus nine
 * control points (corners, edge midpoints and centre) mapped onto the canvas. loadBitmap picks a
 * source by sourceType, sizes the image to a fraction of the view's shorter side, adds a
 * transparent border margin and places the points and start position. Each draw rebuilds the
 * shared matrix from scale, horizontal flip, rotation and translation, then maps the points
 * through it. Drawing goes through the wipe-out renderer when init has created one, and otherwise
 * draws the bitmap directly. Every draw records the last position at which the sticker was still
 * on the canvas, so restorePosition can move it back there.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;

import com.bravonex.app.common.CanvasCapability;
import com.bravonex.app.release.sticker.wipeout.WipeOutRenderer;
import com.bravonex.app.resources.sticker.StickerInfo;

import java.util.List;

public class StickerItem extends BaseItem implements BaseItem.ItemCallback
{
	public Bitmap bitmap;

	public String imagePath;

	public String photoPath;
	public int sourceId;
	public int sourceType;

	public String filePath;

	/**
	 * Given in dp and turned into pixels in the constructor, so the padding and outline widths
	 * scale with screen density.
	 */
	public float borderWidth = 2f;

	public float maxStrokeWidth = 6f;
	private Paint borderPaint;
	public Paint bitmapPaint;

	public boolean locked = false;

	private boolean dirty = false;
	private boolean ready = false;

	public float offsetXRatio = 0.5f;
	public float offsetYRatio = 0.3f;
	public float sizeRatio = 0.26f;

	/**
	 * Holds only 1 or -1. It is the x factor of the mirror step in the matrix, and flip() negates
	 * it.
	 */
	public int flipSign = 1;

	public boolean hideBorder = false;
	public int alpha = 255;

	private WipeOutRenderer wipeoutEditor;

	/**
	 * Set once, the first time a sourceType 5 sticker is scaled past 2.5. From then on loadBitmap
	 * uses sizeRatio 0.7, and scale() does not reload again.
	 */
	private boolean tooLarge = false;
	public StickerInfo stickerInfo;
	/**
	 * Null until the first selected draw, then caches whether the first canvas checked supports
	 * clipping, which picks the outline style.
	 */
	private Boolean clipSupported;

	public String stickerName;
	public int stickerType;

	public StickerItem(Context context)
	{
		super(context);

		// For example, density 3 gives a border of 6 px.
		borderWidth *= context.getResources().getDisplayMetrics().density;
		float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Scales against a 1024-pixel-wide screen and rounds. A 1080 px screen gives round(6 *
		// 1080 / 1024) = 6.
		maxStrokeWidth = Math.round(maxStrokeWidth * screenWidth / 1024);

		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(0xff3c64d5);
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setColor(0x00000000);
		bitmapPaint.setAlpha(alpha);
	}

	public boolean reload()
	{
		return loadBitmap(null);
	}

	public boolean loadBitmap(Bitmap tempBitmap)
	{
		// Releases the current bitmap and renderer first, so a failed load leaves the item with no
		// bitmap.
		recycle();
		float scale;
		if (tooLarge)
		{
			sizeRatio = 0.7f;
		}
		// Sizes the sticker from the shorter view side. In a 1080x1920 view, sizeRatio 0.26 gives
		// 280.8 px, and 0.7 gives 756 px.
		float side = getViewWidth() * sizeRatio;
		if (getViewWidth() > getViewHeight()) {
			side = getViewHeight() * sizeRatio;
		}
		Bitmap newBitmap = null;
		if (tempBitmap != null && !tempBitmap.isRecycled()) {
			// Draws from a copy, so the caller keeps ownership of the passed bitmap.
			newBitmap = tempBitmap.copy(tempBitmap.getConfig(), false);
		} else {
			// Any other sourceType leaves newBitmap null, so the method returns false.
			switch (sourceType) {
				case 0:
					newBitmap = BitmapLoader.getInstance().loadResource(getContext(), sourceId, side);
					break;
				case 2:
					newBitmap = BitmapLoader.getInstance().loadImage(imagePath, side);
					break;
				case 3:
					newBitmap = BitmapLoader.getInstance().loadPhoto(photoPath, side);
					break;
				case 5:
					newBitmap = decodeScaled(photoPath, (int) side, (int) side);
					break;
			}
		}
		if (newBitmap == null)
		{
			return false;
		}
		// Fits the longer side to the target size. A 560x400 image with side 280.8 gets a scale of
		// about 0.501, which gives about 281x200.
		scale = side / (newBitmap.getWidth() > newBitmap.getHeight() ? newBitmap.getWidth() : newBitmap.getHeight());
		bitmap = BitmapLoader.getInstance().scaleBitmap(newBitmap, scale);
		if (bitmap == null)
		{
			return false;
		}
		// The item size is the unpadded bitmap plus the border on each side, which matches the
		// bitmap that applyPadding produces next.
		setSizeWithBorder(bitmap.getWidth(), bitmap.getHeight());
		applyPadding();
		if (wipeoutEditor != null) {
			wipeoutEditor.setTargetBitmap(bitmap);
			wipeoutEditor.render();
		}

		return true;
	}

	public boolean isFlipped()
	{
		return flipSign == -1;
	}

	public void flip()
	{
		flipSign = -1 * flipSign;
		if (wipeoutEditor != null) { wipeoutEditor.render(); }
	}

	public void applyPadding()
	{
		if (bitmap != null && !bitmap.isRecycled())
		{
			// Makes a canvas larger by borderWidth on every side. The old bitmap is drawn at
			// (borderWidth, borderWidth), which leaves a transparent margin where the outline is
			// drawn. The old bitmap is recycled and replaced.
			Bitmap tempBitmap = BitmapLoader.getInstance().createBitmap((int)(bitmap.getWidth() + 2 * borderWidth), (int)(bitmap.getHeight() + 2 * borderWidth), Bitmap.Config.ARGB_8888);
			if (tempBitmap == null) { return; }
			Canvas canvas = new Canvas(tempBitmap);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(0x00000000);
			canvas.drawBitmap(bitmap, borderWidth, borderWidth, null);
			bitmap.recycle();
			bitmap = tempBitmap;
		}
		if (bitmap != null)
		{
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();

			// corners, edge midpoints and center of the bitmap, as x/y pairs
			float values[] = new float[]{
					0, 0,
					bw / 2f, 0,
					bw, 0,
					bw, bh / 2f,
					bw, bh,
					bw / 2f, bh,
					0, bh,
					0, bh / 2f,
					bw / 2f, bh / 2f};
			setSrcPoints(values);
			// Starts the destination points as an unmapped copy until the first matrix update.
			setDstPoints(getSrcPoints().clone());
			// Centres the bitmap on the ratio point of the view. With a 1080 px wide view and a
			// 293 px bitmap, 0.5 gives dx = 540 - 146.5 = 393.5.
			float dx = offsetXRatio * getViewWidth() - bw / 2f;
			float dy = offsetYRatio * getViewHeight() - bh / 2f;
			setStartX(dx);
			setStartY(dy);
		}
	}

	public void setSizeWithBorder(int w, int h)
	{
		setItemWidth((int)(w + 2 * borderWidth));
		setItemHeight((int)(h + 2 * borderWidth));
	}

	public void init(int w, int h, List<Doodle> doodles)
	{
		// The renderer is created only once, and only after a bitmap has loaded. Without a bitmap,
		// the later calls do nothing.
		if (wipeoutEditor == null && bitmap != null) {
			wipeoutEditor = WipeOutRenderer.create(bitmap);
		}
		setWipeoutSize(w, h);
		setStrokes(doodles);
		refreshWipeout();
	}

	private void setStrokes(List<Doodle> doodles)
	{
		if (wipeoutEditor != null) {
			wipeoutEditor.addDoodles(doodles, false);
		}
	}


	public void refreshWipeout()
	{
		if (wipeoutEditor != null) {
			wipeoutEditor.render();
		}
	}

	public void setWipeoutSize(int w, int h)
	{
		if (wipeoutEditor != null) {
			wipeoutEditor.setSize(w, h);
		}
	}

	public int getAlpha()
	{
		return alpha;
	}

	public void setAlpha(int a)
	{
		alpha = a;
		bitmapPaint.setAlpha(a);
	}

	@Override
	public void updateMatrix()
	{
		if(bitmap != null && !bitmap.isRecycled()) {
			buildMatrix(getMatrix()).mapPoints(getDstPoints(), getSrcPoints());
		}
	}

	/**
	 * Reuses the given matrix after a reset, or allocates one if it is null. It scales about the
	 * bitmap centre, mirrors horizontally when flipSign is -1, rotates about the centre, and then
	 * translates. The caller must ensure the bitmap is loaded, because its size is read without a
	 * check.
	 */
	public Matrix buildMatrix(Matrix matrix)
	{
		if (matrix == null)
			matrix = new Matrix();
		else
			matrix.reset();
		matrix.postScale(getScale(), getScale(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		matrix.postScale(flipSign, 1f, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		matrix.postRotate(getRotation(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		matrix.postTranslate(getTranslateX() + getOffsetX(), getTranslateY() + getOffsetY());
		return matrix;
	}

	public void drawBorder(Canvas canvas)
	{
		if(bitmap == null || bitmap.isRecycled()) { return; }
		// Records the position here as well, so that drawing only the outline still updates the
		// out-of-bounds state.
		keepLastPlaceOnCanvas();
		if(isSelected())
		{
			canvas.save();
			canvas.concat(getMatrix());
			if (clipSupported == null) {
				clipSupported = CanvasCapability.getInstance().isClipSupported(canvas);
			}
			// Draws the four sides as separate lines. Each vertical line is set half a stroke in
			// from its edge, which keeps the stroke inside the item's rectangle.
			if (clipSupported) {
				canvas.drawLine(0, 0, getItemWidth(), 0, borderPaint);
				canvas.drawLine(getItemWidth() - borderWidth / 2f, 0, getItemWidth() - borderWidth / 2f, getItemHeight(), borderPaint);
				canvas.drawLine(getItemWidth(), getItemHeight(), 0, getItemHeight(), borderPaint);
				canvas.drawLine(borderWidth / 2f, getItemHeight(), borderWidth / 2f, 0, borderPaint);
			} else {
				Path borderPath = new Path();
				borderPath.moveTo(0, 0);
				borderPath.lineTo(getItemWidth(), 0);
				borderPath.lineTo(getItemWidth(), getItemHeight());
				borderPath.lineTo(0, getItemHeight());
				borderPath.close();
				canvas.drawPath(borderPath, borderPaint);
			}
			canvas.restore();
		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		if(bitmap == null || bitmap.isRecycled()) { return; }
		// Repeats the buildMatrix steps on the shared matrix every frame. The mapped points that
		// follow are what isOutside, scale() and the corner areas read.
		getMatrix().reset();
		getMatrix().postScale(getScale(), getScale(), (float) bitmap.getWidth() / 2f, (float) bitmap.getHeight() / 2f);
		getMatrix().postScale(flipSign, 1f, (float) bitmap.getWidth() / 2f, (float) bitmap.getHeight() / 2f);
		getMatrix().postRotate(getRotation(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		getMatrix().postTranslate(getTranslateX() + getOffsetX(), getTranslateY() + getOffsetY());
		getMatrix().mapPoints(getDstPoints(), getSrcPoints());
		keepLastPlaceOnCanvas();
		if (wipeoutEditor != null) {
			wipeoutEditor.drawResult(canvas, getMatrix(), bitmapPaint);
		} else {
			canvas.drawBitmap(bitmap, getMatrix(), bitmapPaint);
		}
		if(isSelected() && !hideBorder)
		{
			canvas.save();
			canvas.concat(getMatrix());
			if (clipSupported == null) {
				clipSupported = CanvasCapability.getInstance().isClipSupported(canvas);
			}
			if (clipSupported) {
				// Unlike drawBorder, this draw puts the horizontal lines borderWidth in from the
				// top and bottom, inside the transparent margin.
				canvas.drawLine(0, borderWidth, getItemWidth(), borderWidth, borderPaint);
				canvas.drawLine(getItemWidth() - borderWidth / 2f, borderWidth, getItemWidth() - borderWidth / 2f, getItemHeight() - borderWidth, borderPaint);
				canvas.drawLine(getItemWidth(), getItemHeight() - borderWidth, 0, getItemHeight() - borderWidth, borderPaint);
				canvas.drawLine(borderWidth / 2f, getItemHeight() - borderWidth, borderWidth / 2f, borderWidth, borderPaint);
			} else {
				Path borderPath = new Path();
				borderPath.moveTo(0, 0);
				borderPath.lineTo(getItemWidth(), 0);
				borderPath.lineTo(getItemWidth(), getItemHeight());
				borderPath.lineTo(0, getItemHeight());
				borderPath.close();
				canvas.drawPath(borderPath, borderPaint);
			}
			canvas.restore();
		}
	}

	public void drawWipeout(Canvas canvas)
	{
		if(bitmap == null || bitmap.isRecycled()) { return; }
		getMatrix().reset();
		getMatrix().postScale(getScale(), getScale(), (float) bitmap.getWidth() / 2f, (float) bitmap.getHeight() / 2f);
		getMatrix().postScale(flipSign, 1f, (float) bitmap.getWidth() / 2f, (float) bitmap.getHeight() / 2f);
		getMatrix().postRotate(getRotation(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		getMatrix().postTranslate(getTranslateX() + getOffsetX(), getTranslateY() + getOffsetY());
		getMatrix().mapPoints(getDstPoints(), getSrcPoints());
		keepLastPlaceOnCanvas();
		if (wipeoutEditor != null) {
			// Passes the view size to the renderer before it draws. drawResult in draw() gets no
			// such call.
			wipeoutEditor.setPoint(getViewWidth(), getViewHeight());
			wipeoutEditor.draw(canvas, getMatrix(), bitmapPaint);
		} else {
			canvas.drawBitmap(bitmap, getMatrix(), bitmapPaint);
		}
	}

	/**
	 * Copies placement, sizing, source and state fields, and gives the copy its own matrix and a
	 * copy of the renderer. The bitmap is not carried over, so the copy draws nothing until it is
	 * loaded.
	 */
	public StickerItem duplicate(Context context)
	{
		StickerItem item = new StickerItem(context);
		item.setMatrix(new Matrix());
		item.offsetXRatio = offsetXRatio;
		item.offsetYRatio = offsetYRatio;
		item.flipSign = flipSign;
		item.setTag(getTag());
		item.setTranslateX(getTranslateX());
		item.setTranslateY(getTranslateY());
		item.setRotation(getRotation());
		item.setIndex(getIndex());
		item.setGroup(getGroup());
		item.setScale(getScale());
		item.setMode(getMode());
		item.setItemWidth(getItemWidth());
		item.setItemHeight(getItemHeight());
		item.sourceId = sourceId;
		item.imagePath = imagePath;
		item.locked = locked;
		item.dirty = dirty;
		item.ready = ready;
		item.setViewWidth(getViewWidth());
		item.setViewHeight(getViewHeight());
		item.borderWidth = borderWidth;
		item.setLastScale(getLastScale());
		item.sizeRatio = sizeRatio;
		item.photoPath = photoPath;
		item.filePath = filePath;
		item.stickerInfo = stickerInfo;
		item.sourceType = sourceType;
		item.stickerName = stickerName;
		item.stickerType = stickerType;
		item.wipeoutEditor = wipeoutEditor == null? null: wipeoutEditor.copy();

		item.tooLarge = tooLarge;
		// Goes through setAlpha so that the copy's paint gets the alpha as well as the field.
		item.setAlpha(alpha);
		return item;
	}

	@Override
	public void translate(float dx, float dy)
	{
		setTranslateY(getTranslateY() + dy);
		setTranslateX(getTranslateX() + dx);
	}

	@Override
	public boolean scale(float scale)
	{
		// Applies the step on a copy of the current matrix, about the current centre (dst points
		// 16 and 17), to measure the result without changing the item.
		Matrix matrix = new Matrix(getMatrix());
		matrix.postScale(scale, scale, getDstPoints()[16], getDstPoints()[17]);
		float[] mappedPoints = getSrcPoints().clone();
		matrix.mapPoints(mappedPoints, getSrcPoints());
		float tWidth = distance(mappedPoints[0], mappedPoints[1], mappedPoints[12], mappedPoints[13]);
		float tHeight = distance(mappedPoints[0], mappedPoints[1], mappedPoints[4], mappedPoints[5]);
		// Keeps the longer of the two mapped side lengths and compares it with the longer view
		// side. For a 1080x1920 view the limit is 1920, and for sourceType 5 it is three times
		// that, 5760.
		tWidth = tWidth >= tHeight ? tWidth : tHeight;
		float max = getViewHeight() >= getViewWidth() ? getViewHeight() : getViewWidth();
		if(sourceType == 5) {
			max = max * 3;
		}

		if (tWidth <= max || scale < 1f)
		{
			float newScale = getScale() * scale;
			// Instead of enlarging a small bitmap past 2.5x, it reloads once at the larger size
			// ratio and resets the scale to 1. On a 1080 px side, the target size goes from 280.8
			// to 756.
			if (sourceType == 5 && !tooLarge && newScale > 2.5f) {
				tooLarge = true;
				loadBitmap(null);
				setScale(1.0f);
			} else {
				setScale(newScale);
			}
			setLastScale(getScale());
			return true;
		}
		// Rejects a growing step and keeps the current scale when it would exceed the limit; a
		// shrinking step always passes, so a sticker a ratio change left over it can be made smaller.
		return false;
	}

	@Override
	public void recycle()
	{
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		if (wipeoutEditor != null) {
			wipeoutEditor.recycle();
		}
	}

	public boolean isOutside(float[] boundingBox)
	{
		boolean inside = false;
		// An item whose centre lies inside the view is never outside.
		if (boundingBox[16] > 0 && boundingBox[16] < getViewWidth() && boundingBox[17] > 0 && boundingBox[17] < getViewHeight()) {
			return false;
		}
		// Shrinks the box about its centre before testing its points. Scale 1 or less gives 0.3,
		// scale 2 gives 0.6, and scale 3 would give 0.9 but is capped at 0.7.
		float shrink = getScale() > 1 ? 0.3f * getScale() : 0.3f;
		shrink = shrink > 0.7f ? 0.7f : shrink;
		float[] shrunk = new float[18];
		getTempMatrix().reset();
		getTempMatrix().postScale(shrink, shrink, boundingBox[16], boundingBox[17]);
		getTempMatrix().mapPoints(shrunk, boundingBox);
		// Tests only the first eight points, the corners and edge midpoints. The comparisons are
		// strict, so a point lying exactly on the view edge counts as outside. The item is outside
		// only when no shrunk point is inside.
		if (!inside && shrunk[0] > 0 && shrunk[0] < getViewWidth() && shrunk[1] > 0 && shrunk[1] < getViewHeight())
			inside = true;
		if (!inside && shrunk[2] > 0 && shrunk[2] < getViewWidth() && shrunk[3] > 0 && shrunk[3] < getViewHeight())
			inside = true;
		if (!inside && shrunk[4] > 0 && shrunk[4] < getViewWidth() && shrunk[5] > 0 && shrunk[5] < getViewHeight())
			inside = true;
		if (!inside && shrunk[6] > 0 && shrunk[6] < getViewWidth() && shrunk[7] > 0 && shrunk[7] < getViewHeight())
			inside = true;
		if (!inside && shrunk[8] > 0 && shrunk[8] < getViewWidth() && shrunk[9] > 0 && shrunk[9] < getViewHeight())
			inside = true;
		if (!inside && shrunk[10] > 0 && shrunk[10] < getViewWidth() && shrunk[11] > 0 && shrunk[11] < getViewHeight())
			inside = true;
		if (!inside && shrunk[12] > 0 && shrunk[12] < getViewWidth() && shrunk[13] > 0 && shrunk[13] < getViewHeight())
			inside = true;
		if (!inside && shrunk[14] > 0 && shrunk[14] < getViewWidth() && shrunk[15] > 0 && shrunk[15] < getViewHeight())
			inside = true;
		return !inside;
	}

	/**
	 * Marks the item out of bounds when its drawn points are off the canvas, and otherwise saves
	 * its translation, so restorePosition returns to the last place it was drawn on the canvas.
	 * (Saving on the first frame off the canvas instead could keep a fast drag's sticker wholly
	 * off it: one move can take it well past the edge.)
	 */
	private void keepLastPlaceOnCanvas()
	{
		if(isOutside(getDstPoints()))
		{
			setOutOfBounds(true);
		}
		else
		{
			setOutOfBounds(false);
			syncPosition();
		}
	}

	public void syncPosition()
	{
		// Truncates to whole pixels, so a restore can move the item back by less than one pixel
		// from where it was.
		setSavedX((int)getTranslateX());
		setSavedY((int)getTranslateY());
	}

	@Override
	public void restorePosition() {
		// Clears both flags before moving, so the item is treated as back in bounds right away.
		setOutOfBounds(false);
		setPositionSaved(false);
		setTranslateX(getSavedX());
		setTranslateY(getSavedY());
	}

	// when flipped, the mirrored corner point is used
	@Override
	public float[] getTopLeftArea(int w, int h) {
		if (flipSign == -1) {
			return getCornerArea(getDstPoints()[4], getDstPoints()[5], w, h);
		} else {
			return super.getTopLeftArea(w, h);
		}
	}

	@Override
	public float[] getTopRightArea(int w, int h) {
		// When the item is flipped, the top-right handle is taken from the mapped top-left point
		// (0 and 1).
		if (flipSign == -1) {
			return getCornerArea(getDstPoints()[0], getDstPoints()[1], w, h);
		} else {
			return super.getTopRightArea(w, h);
		}
	}

	@Override
	public float[] getBottomRightArea(int w, int h) {
		// When the item is flipped, the bottom-right handle is taken from the mapped bottom-left
		// point (12 and 13).
		if (flipSign == -1) {
			return getCornerArea(getDstPoints()[12], getDstPoints()[13], w, h);
		} else {
			return super.getBottomRightArea(w, h);
		}
	}

	@Override
	public BaseItem copy(Context context) {
		return duplicate(context);
	}

	private Bitmap decodeScaled(String pathToFile, int xMax, int yMax) {
		Bitmap resultImage = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, opt);
		// A size of zero or less returns null without decoding, and any exception from the loader
		// also returns null, so loadBitmap reports failure.
		if (xMax <= 0 || yMax <= 0) {
			return resultImage;
		}
		try {
			resultImage = BitmapLoader.getInstance().decodeFile(pathToFile, yMax, xMax, -1, false);
		} catch (Exception e) {
			resultImage = null;
		}
		return resultImage;
	}
}
