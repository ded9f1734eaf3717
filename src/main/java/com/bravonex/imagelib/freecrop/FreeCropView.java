/*
 * Image view that forwards touches to a crop tool and draws that tool over the image. A
 * RegionCropTool receives single-finger moves and two-finger zooms. When a magnifier is set, any
 * other tool is cast to PathCropTool, and its path and touch point are mirrored into the
 * Magnifier. The magnifier's container is moved out of the finger's way. Touches are ignored until
 * setImageNode supplies a tool, and lock stops all further touch handling.
 */
package com.bravonex.imagelib.freecrop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FreeCropView extends ImageView {
    private BaseCropTool imageNode;
    /**
     * Set by lock and never cleared here; once true, onTouchEvent refuses every event.
     */
    private boolean locked;
    /**
     * Display size in pixels, read once in the constructor; handleMove uses the width to test the
     * right edge.
     */
    private int screenHeight;
    private int screenWidth;
    private PaintFlagsDrawFilter drawFilter;
    private Magnifier magnifier;
    private RelativeLayout magnifierContainer;
    CropBox cropListener;
    /**
     * Set on the first down event handed to a non-region tool and never reset here.
     */
    public boolean touched;

    public FreeCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cropListener = null;
        locked = false;
        touched = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Switch to a software layer through reflection
            try {
                // getMethod also finds inherited public methods, so it reaches View.setLayerType.
                Method method = this.getClass().getMethod("setLayerType",int.class, Paint.class);
                // Only UnsupportedOperationException is logged; the other failures are silently
                // ignored.
                method.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }

        DisplayMetrics dm;
        dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        drawFilter = new PaintFlagsDrawFilter(0, 3);
    }

    public void setImageNode(BaseCropTool image) {
        imageNode = image;
    }

    public void setMagnifier(Magnifier magnifier, RelativeLayout container) {
        this.magnifier = magnifier;
        magnifierContainer = container;
    }

    public void lock() {
        locked = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh) {
            int[] location = new int[2];
            getLocationOnScreen(location);
        }
    }

    /**
     * Maps a view point through m, here the tool's display inverse, so the magnifier gets bitmap
     * coordinates; if m only scales by 0.5, a touch at (100, 40) becomes (50, 20).
     */
    private PointF mapToImage(float x, float y, Matrix m) {
        float coor[] = new float[] {
                x, y
        };
        m.mapPoints(coor);
        return new PointF(coor[0], coor[1]);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for a missing tool or a locked view declines the event, so the rest of
        // that gesture is not delivered here.
        if (imageNode == null) {
            return false;
        }
        if (locked) {
            return false;
        }
        // Masking drops the pointer index, so secondary pointer down and up events match no case
        // but still reach invalidate.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
            // A region tool answers the down event itself, skipping the magnifier and the final
            // invalidate.
            if (imageNode instanceof RegionCropTool) {
                return imageNode.onTouchDown(event.getX(), event.getY());
            }
            if (touched == false) {
                touched = true;
            }
            if (magnifierContainer != null) {
                magnifierContainer.setVisibility(View.VISIBLE);
            }
            // The tool handles the touch first, so the magnifier then reads the path and closed
            // state as updated by this touch.
            imageNode.onTouchDown(event.getX(), event.getY());
            if (magnifier != null) {
                magnifier.setPath(((PathCropTool) imageNode).getPath());
                PointF pointF = mapToImage(event.getX(), event.getY(), imageNode.getDisplayInverse());
                magnifier.setSrcRect(pointF);
                magnifier.setNeedFocus(((PathCropTool) imageNode).isClosed());
                magnifier.invalidate();
            }
            break;

        case MotionEvent.ACTION_MOVE:
            // ECLAIR is API level 5; on that level and below, every move is treated as a
            // single-finger move.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR) {
                imageNode.setEnabled(false);
                handleMove(event);
            } else {
                // One finger disables the tool and moves, two enable it and zoom; three or more
                // pointers do nothing but still trigger invalidate.
                switch (getPointerCount(event)) {
                case 1:
                    imageNode.setEnabled(false);
                    handleMove(event);
                    break;

                case 2:
                    imageNode.setEnabled(true);
                    handleZoom(event);
                    break;
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            // Both branches end the touch on the tool; only a path tool then refreshes the
            // magnifier's shading from its closed state.
            if (imageNode instanceof RegionCropTool) {
                imageNode.onTouchUp(event.getX(), event.getY());
            } else {
                imageNode.onTouchUp(event.getX(), event.getY());
                if (magnifier != null) {
                    magnifier.setNeedFocus(((PathCropTool) imageNode).isClosed());
                    magnifier.invalidate();
                }
            }
            break;
        }
        // Redraws after each handled action, because the tool paints its state in onDraw.
        invalidate();
        return true;
    }

    @SuppressLint({"NewApi"})
    private int getPointerCount(MotionEvent event) {
        return event.getPointerCount() /* MotionEventCompat.getPointerCount(event) */;
    }

    @SuppressLint({"NewApi"})
    public float getPointerX(MotionEvent event, int index) {
        return event.getX(index) /* MotionEventCompat.getX(event,index) */;
    }

    @SuppressLint({"NewApi"})
    public float getPointerY(MotionEvent event, int index) {
        return event.getY(index) /* MotionEventCompat.getY(event,index) */;
    }

    /**
     * Only a region tool receives the two pointer positions; other tools ignore a zoom.
     */
    private void handleZoom(MotionEvent event) {
        if (imageNode instanceof RegionCropTool) {
            imageNode.onTouchMove(getPointerX(event, 0),
                    getPointerY(event, 0), getPointerX(event, 1),
                    getPointerY(event, 1));
        }
    }

    private void handleMove(MotionEvent event) {
        if (imageNode instanceof RegionCropTool) {
            imageNode.onTouchMove(event.getX(), event.getY(), 0, 0);
        } else {
            imageNode.onTouchMove(event.getX(), event.getY(), 0, 0);
            if (magnifier != null && magnifierContainer != null) {
                // length is the magnifier's outer side, 2 * radius + 5; on a 1080-pixel-wide
                // screen radius is 162, so length is 329.
                int length = magnifier.getMagnifierWidth();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(length, length);
                // Move the magnifier away from the corner the finger is in
                if (event.getX() < length && event.getY() < length) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    magnifierContainer.setLayoutParams(layoutParams);
                }
                // On a 1080-pixel-wide screen with length 329, a touch with x above 751 and y
                // below 329 moves the magnifier to the top left. Outside both corner tests, the
                // container keeps its last position.
                if (event.getX() > screenWidth - length && event.getY() < length) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    magnifierContainer.setLayoutParams(layoutParams);
                }
                // Source point and path are refreshed on every move so the magnifier follows the
                // finger.
                PointF pointF = mapToImage(event.getX(), event.getY(), imageNode.getDisplayInverse());
                magnifier.setSrcRect(pointF);
                magnifier.setPath(((PathCropTool) imageNode).getPath());
                magnifier.invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageNode != null) {
            canvas.setDrawFilter(drawFilter);
            // The tool draws on top of the image drawn by super, through the paint filter set in
            // the constructor.
            imageNode.draw(canvas, null, false);
        }
    }

}
