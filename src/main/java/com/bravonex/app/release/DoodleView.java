package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The doodle layer over the canvas. While drawing is on, each touch gesture adds a stroke; while
 * it is off, touches pass through to the views below.
 */
public class DoodleView extends View {
    private final List<Doodle> doodles = new ArrayList<>();
    private Doodle activeDoodle;
    /** The finger that draws the active stroke; other fingers add no points. */
    private int pointerId;
    private boolean drawing;
    private int color = Color.RED;
    private float brushWidth;
    private int viewWidth;
    private int viewHeight;
    private Runnable listener;

    public DoodleView(Context context) {
        super(context);
        brushWidth = 4 * context.getResources().getDisplayMetrics().density;
    }

    public List<Doodle> getDoodleList() {
        return doodles;
    }

    public boolean isDrawing() {
        return drawing;
    }

    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    /** Runs after each finished stroke. */
    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setBrushWidth(float width) {
        brushWidth = width;
    }

    /** A new size moves the strokes with the canvas, as its items do, their brush keeping its share of the shorter side, as a sticker's size does. */
    public void setViewWidth(int width) {
        if (viewWidth > 0 && width != viewWidth) {
            scaleStrokes((float) width / viewWidth, 1f, (float) Math.min(width, viewHeight) / Math.min(viewWidth, viewHeight));
        }
        viewWidth = width;
    }

    public void setViewHeight(int height) {
        if (viewHeight > 0 && height != viewHeight) {
            scaleStrokes(1f, (float) height / viewHeight, (float) Math.min(viewWidth, height) / Math.min(viewWidth, viewHeight));
        }
        viewHeight = height;
    }

    /** Strokes drawn on a layer of another size join this one: at that size first, then moved to the new one. */
    public void addStrokes(List<Doodle> strokes, int fromWidth, int fromHeight, int toWidth, int toHeight) {
        setViewWidth(fromWidth);
        setViewHeight(fromHeight);
        doodles.addAll(strokes);
        setViewWidth(toWidth);
        setViewHeight(toHeight);
    }

    private void scaleStrokes(float sx, float sy, float sBrush) {
        for (Doodle doodle : doodles) {
            doodle.setBrushWidth(doodle.getBrushWidth() * sBrush);
            for (PointF point : doodle.getPoints()) {
                point.x *= sx;
                point.y *= sy;
            }
        }
        invalidate();
    }

    /** The width the strokes' coordinates refer to. */
    public int getViewWidth() {
        return viewWidth > 0 ? viewWidth : getWidth();
    }

    public int getViewHeight() {
        return viewHeight > 0 ? viewHeight : getHeight();
    }

    /** Removes the last stroke; false when there is none. */
    public boolean undo() {
        if (doodles.isEmpty()) {
            return false;
        }
        doodles.remove(doodles.size() - 1);
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawing) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pointerId = event.getPointerId(0);
        }
        int index = event.findPointerIndex(pointerId);
        if (index < 0) { // the stroke's finger lifted: the others draw nothing until all lift
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == index) {
            action = MotionEvent.ACTION_UP; // the stroke's finger lifts while another stays: the stroke ends
        }
        PointF point = new PointF(event.getX(index), event.getY(index));
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activeDoodle = new Doodle();
                activeDoodle.setColor(color);
                activeDoodle.setBrushWidth(brushWidth);
                activeDoodle.addPoint(point);
                doodles.add(activeDoodle);
                break;
            case MotionEvent.ACTION_MOVE:
                if (activeDoodle != null) {
                    activeDoodle.addPoint(point);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activeDoodle != null) {
                    activeDoodle.addPoint(point);
                    activeDoodle = null;
                    if (listener != null) {
                        listener.run();
                    }
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawDoodles(canvas, 1f, 1f);
    }

    /** Draws every stroke scaled by sx, sy, as the save does at full size. */
    public void drawDoodles(Canvas canvas, float sx, float sy) {
        for (Doodle doodle : doodles) {
            doodle.draw(canvas, sx, sy, doodle.createPaint(Math.min(sx, sy)));
        }
    }
}
