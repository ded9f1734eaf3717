/*
 * Holds one drawn shape: its points, its raw points, bounds, stroke width, mode, a path and a clip
 * region. copy() makes fresh PointF objects for points but shares path, rawPoints, lastPoint,
 * anchor and clipRegion with the source, and clone() simply returns copy().
 */
package com.bravonex.app.release;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.List;

public class ShapePath {
    public List<PointF> points = new ArrayList<>();
    public ArrayList<PointF> rawPoints = new ArrayList<>();
    protected Path path;
    protected PointF lastPoint;
    protected boolean closed;
    protected float offsetX;
    protected float offsetY;
    protected PointF anchor;
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;
    public float strokeWidth;
    public int mode;
    protected ArrayList<PointF> tempPoints = new ArrayList<>();
    protected Region clipRegion = new Region();

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Only the points list is deep-copied, so moving a point in the copy leaves the original
     * alone; tempPoints is not carried over and starts empty in the copy.
     */
    public ShapePath copy() {
        ShapePath newPath = new ShapePath();
        newPath.path = path;
        for (PointF point : points) {
            PointF newPoint = new PointF(point.x, point.y);
            newPath.points.add(newPoint);
        }
        // The same list object is assigned, so adding to or editing rawPoints in either instance
        // shows up in the other.
        newPath.rawPoints = this.rawPoints;
        newPath.lastPoint = this.lastPoint;
        newPath.closed = this.closed;
        newPath.offsetX = this.offsetX;
        newPath.offsetY = this.offsetY;
        newPath.anchor = this.anchor;
        newPath.minX = this.minX;
        newPath.minY = this.minY;
        newPath.maxX = this.maxX;
        newPath.maxY = this.maxY;
        newPath.strokeWidth = this.strokeWidth;
        newPath.mode = this.mode;
        newPath.clipRegion = this.clipRegion;
        return newPath;
    }

    /**
     * Returns a new list of new PointF objects, so callers can change the result without touching
     * the stored raw points.
     */
    public ArrayList<PointF> getRawPoints() {
        ArrayList<PointF> copiedList = new ArrayList<>();
        for (PointF point : rawPoints) {
            PointF newPoint = new PointF(point.x, point.y);
            copiedList.add(newPoint);
        }
        return copiedList;
    }
}
