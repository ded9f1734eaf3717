/*
 * Draws and edits a crop selection over an image view. The selection is kept in image coordinates
 * in sourceRect and mapped through imageMatrix into the screen rectangle cropRect, which draw uses
 * to dim the area outside it and to place the handles. A touch goes through hitTest, which returns
 * a bit mask of the edges hit. dragHandle then turns the screen delta into image units and either
 * moves the selection with translate or reshapes it with resize, both kept inside limitRect.
 * initialize must run before drawing or hit testing, since it sets the matrix, limits, paints and
 * handle drawable.
 */
package com.bravonex.imagelib.crop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bravonex.imagelib.R;

public class CropOverlay {

	private CropMode mode = CropMode.None;
	private Drawable handleDrawable;
	/**
	 * Width over height of the starting source rectangle; resize uses it to tie dy to dx when the
	 * aspect is fixed.
	 */
	private float aspectRatio;
	boolean hidden;
	View view;
	/**
	 * Bounds in image coordinates that translate and resize keep the selection inside.
	 */
	private RectF limitRect;
	private boolean fixedAspect = false;
	private boolean circular = false;
	/**
	 * Copy of the view's image matrix taken in initialize; after changing it, call updateCropRect
	 * so cropRect follows.
	 */
	public Matrix imageMatrix;
	/**
	 * Selection in image coordinates; initialize keeps the caller's object, so translate and
	 * resize change it in place.
	 */
	public RectF sourceRect;
	public Rect cropRect;
	public boolean active;

	private final Paint activeOverlayPaint = new Paint();
	private final Paint inactiveOverlayPaint = new Paint();
	private final Paint borderPaint = new Paint();

	public CropOverlay(View view) {
		this.view = view;
	}

	private void loadHandleDrawable() {
		handleDrawable = view.getResources().getDrawable(R.drawable.photo_eldnah_noci_bilegami_ppadior);
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean value) {
		this.active = value;
	}

	public void setHidden(boolean value) {
		this.hidden = value;
	}

	public void draw(Canvas canvas) {
		if(hidden)
			return;

		canvas.save();

		Path path = new Path();

		if(!getActive()) {
			borderPaint.setColor(0xFF000000);	
			canvas.drawRect(cropRect, borderPaint);
		}
		else {
			Rect region = new Rect();
			view.getDrawingRect(region);

			if(circular) {
				float halfWidth = (float) (cropRect.width()) / 2F;
				float halfHeight = (float) (cropRect.height()) / 2F;
				// The radius comes from the width alone; initialize forces a fixed aspect for
				// circular crops.
				path.addCircle(cropRect.left + halfWidth, cropRect.top + halfHeight,
						halfWidth, Path.Direction.CW);
				
				borderPaint.setColor(0x880000FF);	
			}
			else {
				path.addRect(new RectF(cropRect), Path.Direction.CW);
				borderPaint.setColor(0x880000FF);	
			}

			borderPaint.setAntiAlias(true);
			// DIFFERENCE clipping leaves the crop shape out, so the dimming rectangle covers only
			// the area around it; restore then drops the clip so the outline and handles are not
			// cut off.
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			
			canvas.drawRect(region, (getActive() ? activeOverlayPaint : inactiveOverlayPaint));
			canvas.restore();
			canvas.drawPath(path, borderPaint);
			
			if(mode == CropMode.None || mode == CropMode.Grow) {
				if(circular) {
					int width = handleDrawable.getIntrinsicWidth();
					int height = handleDrawable.getIntrinsicHeight();
					
					// The single handle sits at 45 degrees, up and to the right on the circle: a
					// 200-pixel-wide crop has radius 100 and delta round(0.707 * 100) = 71, so the
					// handle is centered 71 right of and 71 above the center.
					int delta = (int) Math.round(Math.cos(Math.PI / 4) * (cropRect.width() / 2.0));

					int left = cropRect.left + (cropRect.width() / 2) + delta - (width / 2);
					int top = cropRect.top + (cropRect.height() / 2) - delta - (height / 2);
					handleDrawable.setBounds(left, top, left + handleDrawable.getIntrinsicWidth(), top + handleDrawable.getIntrinsicHeight());
					handleDrawable.draw(canvas);
				}
				else {
					// draw handles
					int left = cropRect.left;
					int right = cropRect.right;
					int top = cropRect.top;
					int bottom = cropRect.bottom;
					int sleft = handleDrawable.getIntrinsicWidth() / 2;
					int stop = handleDrawable.getIntrinsicHeight() / 2;
					int middleVertical = cropRect.left + (cropRect.right - cropRect.left) / 2;
					int middleHorizontal = cropRect.top + (cropRect.bottom - cropRect.top) / 2;

					// draw four at the edge midpoints, then four in the corners
					handleDrawable.setBounds(left - sleft, middleHorizontal - stop, left + sleft, middleHorizontal + stop);
					handleDrawable.draw(canvas);

					handleDrawable.setBounds(right - sleft, middleHorizontal - stop, right + sleft, middleHorizontal + stop);
					handleDrawable.draw(canvas);

					handleDrawable.setBounds(middleVertical - sleft, top - stop, middleVertical + sleft, top + stop);
					handleDrawable.draw(canvas);

					handleDrawable.setBounds(middleVertical - sleft, bottom - stop, middleVertical + sleft, bottom + stop);
					handleDrawable.draw(canvas);

					handleDrawable.setBounds(left - sleft, top - stop, left + sleft, top + stop);
					handleDrawable.draw(canvas);

					handleDrawable.setBounds(right - sleft, top - stop, right + sleft, top + stop);
					handleDrawable.draw(canvas);

					handleDrawable.setBounds(left - sleft, bottom - stop, left + sleft, bottom + stop);
					handleDrawable.draw(canvas);

					handleDrawable.setBounds(right - sleft, bottom - stop, right + sleft, bottom + stop);
					handleDrawable.draw(canvas);				
				}			
			}
		}

	}

	public enum CropMode {
		None, Move, Grow
	}

	public void setMode(CropMode mode) {
		if(mode != this.mode) {
			this.mode = mode;
			view.invalidate();
		}
	}

	/**
	 * Returns a mask: 0x01 outside, 0x20 inside, and 0x02, 0x04, 0x08, 0x10 for the left, right,
	 * top and bottom edges within 30 pixels. For a rectangle spanning 100 to 300 both ways, (105,
	 * 200) gives 0x03 and (100, 100) gives 0x03 | 0x08 = 0x0B.
	 */
	public int hitTest(float x, float y) {
		Rect faceRect = this.getScreenRect();

		float HANDLE_RADIUS = 30;

		int result = 0x20;
		if(circular) {
			int radius = cropRect.width() / 2;
			float tx = x - faceRect.centerX();
			float ty = y - faceRect.centerY();
			int distance = (int) Math.sqrt((tx * tx) + (ty * ty));

			if(Math.abs(distance - radius) <= HANDLE_RADIUS) {
				// On the ring, the larger of the vertical and horizontal offsets from the center
				// picks one edge.
				if(Math.abs(y - faceRect.centerY()) > Math.abs(x - faceRect.centerX()))
					result = (y - faceRect.centerY()) < 0 ? 0x08 : 0x10;
				else
					result = (x - faceRect.centerX()) < 0 ? 0x02 : 0x04;
			}
			else {
				if(distance < radius)
					result = 0x20;
				else
					result = 0x01;
			}
		}

		else {
			boolean verticalCheck = (y >= (faceRect.top - HANDLE_RADIUS) && y < (faceRect.bottom + HANDLE_RADIUS));
			boolean horizontalCheck = (x >= (faceRect.left - HANDLE_RADIUS) && x < faceRect.right + HANDLE_RADIUS);

			// Starting from 1 means a left hit also carries 0x01; later checks OR in further
			// edges, so corners combine two edge bits.
			if(Math.abs(faceRect.left - x) < HANDLE_RADIUS && verticalCheck)
				result = 0x03;
			else
				result = 1;

			if(Math.abs(faceRect.right - x) < HANDLE_RADIUS && verticalCheck)
				result |= 0x04;

			if(Math.abs(faceRect.top - y) < HANDLE_RADIUS && horizontalCheck)
				result |= 0x08;

			if(Math.abs(faceRect.bottom - y) < HANDLE_RADIUS && horizontalCheck)
				result |= 0x10;

			if(result == 1)
				if(faceRect.contains((int) x, (int) y))
					result = 0x20;			
		}
		return result;
	}

	/**
	 * Scales a screen drag by source size over screen size; a source 900 wide shown 450 wide gives
	 * factor 2. Left and top deltas are negated so outward is positive: dragging the left edge 10
	 * pixels left gives dx = -10 * 2 * -1 = 20, which resize subtracts from left.
	 */
	public void dragHandle(int edge, float dx, float dy) {
		Rect viewRect = this.getScreenRect();

		if(edge == 0x01) {
			return;
		}

		float xMultiplier;
		float yMultiplier;
		if(edge == 0x20) {
			xMultiplier = (float) sourceRect.width() / viewRect.width();
			yMultiplier = (float) sourceRect.height() / viewRect.height();

			translate(dx * xMultiplier, dy * yMultiplier);
			return;
		}

		if ((edge & 0x06) == 0)
			dx = 0;

		if ((edge & 0x18) == 0)
			dy = 0;

		// A zero screen size is replaced by 1 so the division cannot fail.
		int mw = viewRect.width() == 0 ? 1 : viewRect.width();
		int mh = viewRect.height() == 0 ? 1 : viewRect.height();

		dx = dx * (sourceRect.width() / mw) * (((edge & 0x02) != 0) ? -1 : 1);
		dy = dy * (sourceRect.height() / mh) * (((edge & 0x08) != 0) ? -1 : 1);

		resize(edge, dx, dy);
	}

	/**
	 * Shifts the selection, then pushes it back inside limitRect, first from the left and top,
	 * then from the right and bottom. It repaints only the union of the old and new screen
	 * rectangles, grown by 10 pixels on each side.
	 */
	void translate(float dx, float dy) {
		Rect oldRect = new Rect(cropRect);
		sourceRect.offset(dx, dy);
		sourceRect.offset(Math.max(0, limitRect.left - sourceRect.left), Math.max(0, limitRect.top - sourceRect.top));
		sourceRect.offset(Math.min(0, limitRect.right - sourceRect.right), Math.min(0, limitRect.bottom - sourceRect.bottom));

		oldRect.union(cropRect = getScreenRect());
		oldRect.inset(-10, -10);
		view.invalidate(oldRect);
	}

	/**
	 * With a fixed aspect the selection grows about its center by dx and dy; otherwise only the
	 * flagged edges move, and each edge move is undone if it leaves that side under MIN_DIM image
	 * units.
	 */
	void resize(int edge, float dx, float dy) {
		// keep the aspect ratio when it is fixed
		if(fixedAspect) {
			if(dx != 0)
				dy = dx / aspectRatio;
			else if(dy != 0)
				dx = dy * aspectRatio;
		}

		RectF newSource = new RectF(sourceRect);

		float MIN_DIM = 25;
		// Fixed-aspect insets grow both sides, hence dx * 2. Limit 1000 wide, source 900: dx 80 is
		// cut to 50. A free edge moves alone; the bounds check below keeps it inside.
		if(fixedAspect && dx > 0 && (newSource.width() + dx * 2.0f) > limitRect.width()) {
			dx = (limitRect.width() - newSource.width()) / 2.0f;
			dy = dx / aspectRatio;
		}

		if(fixedAspect && dy > 0 && (newSource.height() + dy * 2.0f) > limitRect.height()) {
			dy =(limitRect.height() - newSource.height()) / 2.0f;
			dx = dy * aspectRatio;
		}

		if(fixedAspect)
			newSource.inset(-dx, -dy);
		else {
			if((edge & 0x02) != 0) {
				newSource.left -= dx;
				if(newSource.width() < MIN_DIM)
					newSource.left += dx;
			}
			
			if((edge & 0x04) != 0) {
				newSource.right += dx;
				if(newSource.width() < MIN_DIM)
					newSource.right -= dx;
			}

			if((edge & 0x08) != 0) {
				newSource.top -= dy;
				if(newSource.height() < MIN_DIM)
					newSource.top += dy;
			}
			
			if((edge & 0x10) != 0) {
				newSource.bottom += dy;
				if(newSource.height() < MIN_DIM)
					newSource.bottom -= dy;
			}
		}

		// A size still under the minimum is widened evenly on both sides; with a fixed aspect the
		// height minimum is MIN_DIM divided by aspectRatio.
		if(newSource.width() < MIN_DIM)
			newSource.inset(-(MIN_DIM - newSource.width()) / 2.0f, 0);

		if(newSource.height() < (MIN_DIM / (fixedAspect ? aspectRatio : 1.0f)))
			newSource.inset(0, -(MIN_DIM / (fixedAspect ? aspectRatio : 1.0f) - newSource.height()) / 2.0f);

		// A fixed-aspect selection past a limit is shifted back whole to keep its shape, while a
		// free one has that edge clipped. With limit left 0 and new left -12, the first moves
		// right by 12 and the second sets left to 0.
		if(newSource.left < limitRect.left) {
			if(fixedAspect)
				newSource.offset((limitRect.left - newSource.left), 0);
			else
				newSource.left += (limitRect.left - newSource.left);
		}
		else if(newSource.right > limitRect.right) {
			if(fixedAspect)
				newSource.offset(-(newSource.right - limitRect.right), 0);
			else
				newSource.right += -(newSource.right - limitRect.right);
		}

		if(newSource.top < limitRect.top) {
			if(fixedAspect)
				newSource.offset(0, (limitRect.top - newSource.top));
			else
				newSource.top += (limitRect.top - newSource.top);	
		}
		else if(newSource.bottom > limitRect.bottom) {
			if(fixedAspect)
				newSource.offset(0, -(newSource.bottom - limitRect.bottom));
			else
				newSource.bottom += -(newSource.bottom - limitRect.bottom);
		}

		sourceRect.set(newSource);
		cropRect = getScreenRect();

		view.invalidate();
	}

	public Rect toRect() {
		return new Rect((int) sourceRect.left, (int) sourceRect.top,
				(int) sourceRect.right, (int) sourceRect.bottom);
	}

	/**
	 * Maps the selection through imageMatrix and rounds each side to the nearest pixel.
	 */
	private Rect getScreenRect() {
		RectF mapped = new RectF(sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.bottom);
		imageMatrix.mapRect(mapped);

		return new Rect(Math.round(mapped.left), Math.round(mapped.top),
				Math.round(mapped.right), Math.round(mapped.bottom));
	}

	public void updateCropRect() {
		cropRect = getScreenRect();
	}
	
	/**
	 * A circular crop forces fixedAspect. The matrix and limit are copied, so later changes to the
	 * caller's objects do not reach the overlay.
	 */
	public void initialize(Matrix imageMatrix, Rect limitRect,
			RectF sourceRect, boolean circularImage, boolean fixedAspect)
	{
		if(circularImage)
			fixedAspect = true;

		this.imageMatrix = new Matrix(imageMatrix);
		this.sourceRect = sourceRect;
		this.limitRect = new RectF(limitRect);

		this.fixedAspect = fixedAspect;
		this.circular = circularImage;
		this.aspectRatio = this.sourceRect.width() / this.sourceRect.height();
		this.cropRect = getScreenRect();

		activeOverlayPaint.setARGB(125, 50, 50, 50);
		inactiveOverlayPaint.setARGB(125, 50, 50, 50);
		borderPaint.setStrokeWidth(3);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);

		this.mode = CropMode.None;

		loadHandleDrawable();
	}
}
