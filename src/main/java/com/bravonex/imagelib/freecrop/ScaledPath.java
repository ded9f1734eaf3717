/*
 * A Path that keeps every added point in unscaled coordinates and draws them times a scale factor.
 * moveTo restarts it, and addPoint appends a quadratic curve to the midpoint of each new segment,
 * which smooths the drawn line. The stored points, their running bounds and their count let
 * callers read the ends and the last segment's angle. setPoints rebuilds the whole path at a new
 * scale from those points. The static helpers test nearness and tap size for callers.
 */
package com.bravonex.imagelib.freecrop;

import android.graphics.Path;
import android.graphics.RectF;

public class ScaledPath extends Path {

	private int mPointCount = 0;
	private float mScale = 1f;
    private float[] mX;
    private float[] mY;
    /**
     * Unscaled bounds of the stored points; -1 on every side marks it empty, which is why addPoint
     * treats a negative left or top as unset.
     */
    private RectF mBounds;

	public ScaledPath() {
    	this(1f);
    }

    public ScaledPath(float scale) {
    	mX = new float[200];
    	mY = new float[200];

    	// Starts with room for 200 points; addPoint grows both arrays by 200 at a time.
    	mBounds = new RectF(-1, -1, -1, -1);

    	mScale = scale;
    }

    public void setScale(float scale) {
    	mScale = scale;
    }

    public float getScale() {
    	return mScale;
    }

    public RectF getBounds() {
    	return mBounds;
    }

    public static boolean isNear(float ax, float ay, float bx, float by) {
		float dx = Math.abs(bx - ax);
		float dy = Math.abs(by - ay);
		// Loose test: both axis gaps under 50, so (0,0) and (49,49) count as
		// near.
		return (dx < 50) && (dy < 50);
    }

    public static boolean isFarApart(float ax, float ay, float bx, float by) {
		float dx = Math.abs(bx - ax);
		float dy = Math.abs(by - ay);
		boolean coincident = (dx < 10) && (dy < 10);
		return !coincident;
    }

    public static boolean isDegenerate(RectF r) {
    	if (r == null) return true;

    	// A null or under 5 by 5 box counts as a tap, not a stroke; PathCropTool hands it the box in
    	// screen pixels.
    	return (r.width() < 5 && r.height() < 5);
    }

	public void addPoint(float x, float y, boolean closing) {
		// Input past 5000 points is dropped, and a first point becomes a moveTo that restarts the
		// path.
		if (mPointCount == 5000) {
			return;
		} else if (mPointCount == 0) {
			moveTo(x, y);
			return;
		}

		float preStartX = mX[mPointCount - 1] * mScale;
		float preStartY = mY[mPointCount - 1] * mScale;
		float endX = x * mScale;
		float endY = y * mScale;

		// When closing, a point under 10 scaled pixels from the last on both axes is skipped and
		// not stored.
		if (!closing || isFarApart(preStartX, preStartY, endX, endY)) {
			// The previous point is the control point and the segment midpoint is the end:
			// previous (0,0) and new (10,20) at scale 1 curve to (5,10).
			quadTo(preStartX, preStartY, (endX + preStartX) / 2,
					(endY + preStartY) / 2);

			// if we've run out of space to store previous points, allocate
        	// 200 more slots and copy the old values into it
            if (mX.length <= mPointCount || mY.length <= mPointCount) {
        		float[] tmp = new float[mX.length + 200];
        		System.arraycopy(mX, 0, tmp, 0, mPointCount);
        		mX = tmp;

        		tmp = new float[mY.length + 200];
        		System.arraycopy(mY, 0, tmp, 0, mPointCount);
        		mY = tmp;
        	}

            // Bounds grow in unscaled units.
            if (mBounds.left < 0 || x < mBounds.left)
        		mBounds.left = x;

            if (x > mBounds.right)
        		mBounds.right = x;

            if (mBounds.top < 0 || y < mBounds.top)
        		mBounds.top = y;

            if (y > mBounds.bottom)
        		mBounds.bottom = y;

            mX[mPointCount] = x;
            mY[mPointCount] = y;
            mPointCount++;
		}
	}

  public float getSegmentAngle() {
  	if (mPointCount < 2 || mX == null || mY == null)
  		return 0;

  	int topIndex = mPointCount - 1;
  	int preTopIndex = mPointCount - 2;

  	// swapping the x and y axes adjusts rotations by 90 degress to what
  	// we usually expect
  	double radians = Math.atan2(mX[topIndex] - mX[preTopIndex],
  			(mY[preTopIndex] - mY[topIndex]));

  	// 0 degrees means moving up the screen and 90 means moving right: from (0,10) to (0,0) gives
  	// atan2(0, 10) = 0, and from (0,0) to (10,0) gives atan2(10, 0) = 90.
  	return (float) Math.toDegrees(radians);
  }

  public float[] getLastPoint() {
  	if (mPointCount == 0 || mX == null || mY == null)
  		return null;

  	// A new array is returned, so callers may map it in place without touching the stored point.
  	float[] p = {
  			mX[mPointCount - 1],
  			mY[mPointCount - 1],
  	};

  	return p;
  }

  public float[] getFirstPoint() {
  	if (mPointCount == 0 || mX == null || mY == null)
  		return null;

  	float[] p = {mX[0], mY[0]};
  	return p;
  }

  public float[] getXs() {
	  // Returns a copy trimmed to the point count, so setPoints can rebuild from it while moveTo
	  // and addPoint rewrite the stored arrays.
	  float[] result = new float[mPointCount];
	  for(int i = 0; i < mPointCount; i++) {
		  result[i] = mX[i];
	  }
  	return result;
  }

  public float[] getYs() {
	  float[] result = new float[mPointCount];
	  for(int i = 0; i < mPointCount; i++) {
		  result[i] = mY[i];
	  }
  	return result;
  }

  public void moveTo(float x, float y) {
    	// reset clears the drawn path and the bounds before point 0 is stored unscaled.
    	reset();
    	super.moveTo(x * mScale, y * mScale);
    	mPointCount = 0;

    	mX[0] = x;
    	mY[0] = y;
    	mBounds.set(x, y, x, y);
    	mPointCount++;
   }

    public void lineToLastPoint() {
    	if (mPointCount == 0) {
    		return;
    	}

    	lineTo(mX[mPointCount - 1] * mScale, mY[mPointCount - 1] * mScale);
    }

    public void reset() {
    	super.reset();

    	// -1 on every side marks the bounds empty for addPoint.
    	mBounds.bottom = mBounds.top = mBounds.right = mBounds.left = -1;
    	mPointCount = 0;
    }

    public boolean isNearLastPoint(float x, float y) {
    	if (mPointCount == 0)
    		return false;

    	double dist = Math.sqrt(Math.pow(x - mX[mPointCount - 1], 2)
    			+ Math.pow(y - mY[mPointCount - 1], 2));

    	// The distance is measured in unscaled units and then scaled, as PathCropTool scales the
    	// gaps it hands isNear.
    	dist *= mScale;

    	// A gap of 30 unscaled units at scale 2 measures 60, so it is not near.
    	return dist < 50;
    }

    public void setPoints(float[] xs, float[] ys, boolean closed) {
        // Rebuilds at the current scale; null or unequal arrays leave the path unchanged.
        if (xs != null && ys != null && xs.length == ys.length && xs.length > 0 && xs.length <= 5000) {
            moveTo(xs[0], ys[0]);
        }

        if (xs == null || ys == null || xs.length != ys.length)
            return;

        for (int i = 1; i < xs.length; i++) {
            addPoint(xs[i], ys[i], false);
        }

        if (closed) {
            close();
        }
    }

    public int getPointCount() {
        return mPointCount;
    }
}
