/*
 * Builds a random collage layout of rectangular cells on a 100 by 100 canvas by cutting cells in
 * two, one cut at a time. buildLayout(0) cuts the whole canvas in two, then turns both pieces
 * about the canvas centre by one random multiple of 90 degrees. Each later step removes one
 * randomly picked cell and appends its two pieces, until the target count is reached. Every cell
 * keeps its canvas offset, its size, four corners in its own local coordinates and its local
 * centre. The split methods, the picker and the bounds pass work to each other through instance
 * fields (currentCell, lastIndex, failCount and the coordinate lists), not through arguments.
 */
package com.bravonex.app.release;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * maxX and maxY hold a cell's width and height, not its far edge: every split sets a child's
 * offset from the parent's offset plus a sibling's extent, and its max as the extent left over.
 */
public class CollageLayoutGenerator {
    /**
     * Parent cell that every split method reads; chooseSplit sets it just before createCells, so a
     * split method reached any other way would cut whatever cell was set last.
     */
    private ShapePath currentCell;
    /**
     * Shared source for split types, split percentages and cell picks; rotateCells draws its angle
     * from a fresh Random instead.
     */
    private Random random = new Random();
    /**
     * Working layout. buildLayout returns this same list, so a later buildLayout(0) clears the
     * list an earlier caller received.
     */
    private List<ShapePath> cells = new ArrayList();
    /**
     * Smallest width and height, in canvas units out of 100, that pickCell accepts once more than
     * four cells exist; pickCell only ever lowers it, and the lowered value carries over to later
     * steps and layouts.
     */
    private int minCellSide;
    private float minSize = 0.0f;
    /**
     * Target number of cells, also used to choose the split-type rule and the percentage ranges.
     */
    private int cellCount;
    /**
     * Index of the previous pick, which nextDifferentIndex never returns again; it starts at 0, so
     * the first pick of a new generator never takes cell 0.
     */
    private int lastIndex;
    /**
     * Rejected picks since minCellSide was last lowered; reset at the start of every split step
     * after step 0.
     */
    private int failCount = 0;
    /**
     * Scratch lists that rotateCells fills with one cell's rotated corners and updateBounds
     * empties before the next cell.
     */
    List<Float> xCoords = new ArrayList();
    List<Float> yCoords = new ArrayList();

    /**
     * count must be nonzero, since 10000 / count is integer division and throws
     * ArithmeticException on zero. For count 5, minSize is 2000 * 2.7 = 5400 and minCellSide is
     * round(58.0) = 58; for count 4 they are 6750 and round(72.5) = 73; for count 3, 3333 * 2.7
     * gives about 8999.1.
     */
    public CollageLayoutGenerator(int count) {
        this.cellCount = count;
        this.minSize = ((float) (10000 / count)) * 2.7f;
        this.minCellSide = Math.round(290.0f / ((float) count));
    }

    /**
     * Adds one step to the layout and recurses until it holds at least cellCount cells, so callers
     * start with index 0. Step 0 yields two cells and each later step replaces one cell with two.
     * A target of 5 therefore holds 2, 3, 4 and 5 cells after steps 0 to 3, and a target of 1
     * still returns the two cells of step 0.
     */
    protected List<ShapePath> buildLayout(int index) {
        if (index == 0) {
            this.cells.clear();
            // Root cell covers the whole canvas: offset (0,0), extent 100 by 100.
            ShapePath shapePath = new ShapePath();
            shapePath.minX = 0.0f;
            shapePath.minY = 0.0f;
            shapePath.maxX = 100.0f;
            shapePath.maxY = 100.0f;
            // Only step 0 goes through rotateCells. With apply set, both pieces are turned in
            // canvas coordinates and then made local again, so later steps cut cells that are
            // already turned.
            List<ShapePath> rotatedCells = rotateCells(chooseSplit(this.cellCount, 0, shapePath), true);
            this.cells.addAll(rotatedCells);
        } else {
            // Each step starts with a fresh rejection count, while minCellSide keeps any reduction
            // made earlier.
            this.failCount = 0;
            ShapePath pickedCell = pickCell(this.cells, index);
            // The picked cell leaves the list before its pieces are added, so the size read next
            // counts only the cells that stay.
            this.cells.remove(pickedCell);
            List<ShapePath> list = this.cells;
            // The first argument is the target minus the cells that remain, e.g. 2 when aiming at
            // 6 with 4 left. preferType is index + 1, at least 2 here, so every later step draws
            // percentages from randomCellSize's 37 to 61 range.
            list.addAll(chooseSplit(this.cellCount - list.size(), index + 1, pickedCell));
        }
        // The size only grows by one per step from 2, so the result goes past the target only when
        // the target is below 2.
        if (this.cells.size() < this.cellCount) {
            // One recursion frame per added cell, so the stack depth follows the target count.
            return buildLayout(index + 1);
        }
        return this.cells;
    }

    /**
     * Picks split type 0 (top/bottom) or 1 (left/right) for parent and builds its two pieces.
     * Layouts of four cells or fewer choose either type at random. Larger layouts pick by shape in
     * every branch: a cell wider than tall splits left/right and any other cell top/bottom, e.g.
     * 60 by 40 gets type 1 and 40 by 40 gets type 0.
     */
    private List<ShapePath> chooseSplit(int cellCount, int preferType, ShapePath parent) {
        int selectedShape;
        // Must come before createCells, because the split methods read the parent only from
        // currentCell.
        this.currentCell = parent;
        // Tests the field, not the cellCount parameter, which shadows it and only chooses among
        // the branches below.
        if (this.cellCount <= 4) {
            selectedShape = this.random.nextInt(2);
        } else if (cellCount <= 2) {
            if (preferType != 0) {
                selectedShape = parent.maxX > parent.maxY ? 1 : 0;
            } else {
                this.random.nextInt(2);
                selectedShape = parent.maxX > parent.maxY ? 1 : 0;
            }
        } else if (cellCount <= 3) {
            this.random.nextInt(2);
            selectedShape = parent.maxX > parent.maxY ? 1 : 0;
        } else {
            this.random.nextInt(2);
            selectedShape = parent.maxX > parent.maxY ? 1 : 0;
        }
        return createCells(selectedShape, preferType);
    }

    /**
     * Draws both percentages before it dispatches, even when the chosen split uses only one, so
     * every split takes two values from random. A shapeType outside 0 to 6 leaves the result an
     * empty list.
     */
    private List<ShapePath> createCells(int shapeType, int preferType) {
        float widthPercent = randomCellSize(preferType);
        float heightPercent = randomCellSize(preferType);
        List<ShapePath> result = new ArrayList<>();
        switch (shapeType) {
            case 0:
                result = splitTopBottom(widthPercent, heightPercent);
                break;
            case 1:
                result = splitLeftRight(widthPercent, heightPercent);
                break;
            case 2:
                result = splitRightStacked(widthPercent, heightPercent);
                break;
            case 3:
                result = splitLeftStacked(widthPercent, heightPercent);
                break;
            case 4:
                result = splitTopTwoBottomWide(widthPercent, heightPercent);
                break;
            case 5:
                result = splitTopWideBottomPair(widthPercent, heightPercent);
                break;
            case 6:
                result = splitQuadrants(widthPercent, heightPercent);
                break;
        }
        return result;
    }

    // Random split position in percent of the parent cell
    private int randomCellSize(int preferType) {
        // nextInt(n) + b gives b to b + n - 1. Step 0 uses 60 to 69 for targets up to four and 37
        // to 66 above. preferType 1 gives 33 to 67 or 39 to 63, and any other value gives 37 to
        // 61. The choice goes by the target count in the field, not by how many cells exist.
        if (preferType == 0) {
            if (this.cellCount <= 4) {
                return this.random.nextInt(10) + 60;
            }
            return this.random.nextInt(30) + 37;
        }
        if (preferType == 1) {
            if (this.cellCount <= 4) {
                return this.random.nextInt(35) + 33;
            }
            return this.random.nextInt(25) + 39;
        }
        return this.random.nextInt(25) + 37;
    }

    /**
     * Cuts the parent across at heightPercent of its height, ignores widthPercent, and returns the
     * top piece first. A parent at minY 20 and 50 high with heightPercent 40 gives a top piece 20
     * high, and a bottom piece that starts at 40 and is 30 high.
     */
    private List<ShapePath> splitTopBottom(float widthPercent, float heightPercent) {
        ShapePath topCell = new ShapePath();
        topCell.minX = this.currentCell.minX;
        topCell.minY = this.currentCell.minY;
        topCell.maxX = this.currentCell.maxX;
        // A height, not an edge position: heightPercent of the parent's height.
        topCell.maxY = heightPercent / 100.0f * this.currentCell.maxY;
        // lastPoint is the piece's centre in its own local coordinates.
        topCell.lastPoint = new PointF(topCell.maxX * 0.5f, topCell.maxY * 0.5f);
        ShapePath bottomCell = new ShapePath();
        bottomCell.minX = this.currentCell.minX;
        // Offset below the parent's top by the top piece's height, so the two pieces share an edge
        // and together cover the parent.
        bottomCell.minY = this.currentCell.minY + topCell.maxY;
        bottomCell.maxX = this.currentCell.maxX;
        bottomCell.maxY = this.currentCell.maxY - topCell.maxY;
        bottomCell.lastPoint = new PointF(bottomCell.maxX * 0.5f, bottomCell.maxY * 0.5f);
        List<ShapePath> result = new ArrayList<>();
        List<PointF> topPoints = new ArrayList<>();
        // Corners are local, with (0,0) at the piece's own top-left and then top-right,
        // bottom-right, bottom-left; rotateCells adds minX/minY to place them on the canvas.
        topPoints.add(new PointF(0.0f, 0.0f));
        topPoints.add(new PointF(topCell.maxX, 0.0f));
        topPoints.add(new PointF(topCell.maxX, topCell.maxY));
        topPoints.add(new PointF(0.0f, topCell.maxY));
        List<PointF> bottomPoints = new ArrayList<>();
        bottomPoints.add(new PointF(0.0f, 0.0f));
        bottomPoints.add(new PointF(bottomCell.maxX, 0.0f));
        bottomPoints.add(new PointF(bottomCell.maxX, bottomCell.maxY));
        bottomPoints.add(new PointF(0.0f, bottomCell.maxY));
        topCell.points = topPoints;
        bottomCell.points = bottomPoints;
        result.add(topCell);
        result.add(bottomCell);
        return result;
    }

    /**
     * Cuts the parent along x at widthPercent of its width, ignores heightPercent, and returns the
     * left piece first. A 100-wide parent at minX 0 with widthPercent 62 gives widths 62 and 38,
     * and the right piece starts at x 62.
     */
    private List<ShapePath> splitLeftRight(float widthPercent, float heightPercent) {
        ShapePath leftCell = new ShapePath();
        leftCell.minX = this.currentCell.minX;
        leftCell.minY = this.currentCell.minY;
        leftCell.maxX = widthPercent / 100.0f * this.currentCell.maxX;
        leftCell.maxY = this.currentCell.maxY;
        leftCell.lastPoint = new PointF(leftCell.maxX * 0.5f, leftCell.maxY * 0.5f);
        ShapePath rightCell = new ShapePath();
        rightCell.minX = this.currentCell.minX + leftCell.maxX;
        rightCell.minY = this.currentCell.minY;
        rightCell.maxX = this.currentCell.maxX - leftCell.maxX;
        rightCell.maxY = this.currentCell.maxY;
        rightCell.lastPoint = new PointF(rightCell.maxX * 0.5f, rightCell.maxY * 0.5f);
        List<ShapePath> result = new ArrayList<>();
        List<PointF> leftPoints = new ArrayList<>();
        leftPoints.add(new PointF(0.0f, 0.0f));
        leftPoints.add(new PointF(leftCell.maxX, 0.0f));
        leftPoints.add(new PointF(leftCell.maxX, leftCell.maxY));
        leftPoints.add(new PointF(0.0f, leftCell.maxY));
        List<PointF> rightPoints = new ArrayList<>();
        rightPoints.add(new PointF(0.0f, 0.0f));
        rightPoints.add(new PointF(rightCell.maxX, 0.0f));
        rightPoints.add(new PointF(rightCell.maxX, rightCell.maxY));
        rightPoints.add(new PointF(0.0f, rightCell.maxY));
        leftCell.points = leftPoints;
        rightCell.points = rightPoints;
        result.add(leftCell);
        result.add(rightCell);
        return result;
    }

    /**
     * Three pieces: a full-height left column widthPercent wide, then the right column cut at
     * heightPercent of the parent's height into an upper piece and a lower strip, returned in that
     * order.
     */
    private List<ShapePath> splitRightStacked(float widthPercent, float heightPercent) {
        ShapePath leftCell = new ShapePath();
        leftCell.minX = this.currentCell.minX;
        leftCell.minY = this.currentCell.minY;
        leftCell.maxX = widthPercent / 100.0f * this.currentCell.maxX;
        leftCell.maxY = this.currentCell.maxY;
        leftCell.lastPoint = new PointF(leftCell.maxX * 0.5f, leftCell.maxY * 0.5f);
        ShapePath upperRightCell = new ShapePath();
        upperRightCell.minX = this.currentCell.minX + leftCell.maxX;
        upperRightCell.minY = this.currentCell.minY;
        upperRightCell.maxX = this.currentCell.maxX - leftCell.maxX;
        upperRightCell.maxY = heightPercent / 100.0f * this.currentCell.maxY;
        upperRightCell.lastPoint = new PointF(upperRightCell.maxX * 0.5f, upperRightCell.maxY * 0.5f);
        ShapePath bottomStrip = new ShapePath();
        // The strip copies the upper right piece's x offset and width, so both right pieces line
        // up in one column.
        bottomStrip.minX = upperRightCell.minX;
        bottomStrip.minY = this.currentCell.minY + upperRightCell.maxY;
        bottomStrip.maxX = upperRightCell.maxX;
        bottomStrip.maxY = this.currentCell.maxY - upperRightCell.maxY;
        bottomStrip.lastPoint = new PointF(bottomStrip.maxX * 0.5f, bottomStrip.maxY * 0.5f);
        List<ShapePath> result = new ArrayList<>();
        List<PointF> leftPoints = new ArrayList<>();
        leftPoints.add(new PointF(0.0f, 0.0f));
        leftPoints.add(new PointF(leftCell.maxX, 0.0f));
        leftPoints.add(new PointF(leftCell.maxX, leftCell.maxY));
        leftPoints.add(new PointF(0.0f, leftCell.maxY));
        List<PointF> upperRightPoints = new ArrayList<>();
        upperRightPoints.add(new PointF(0.0f, 0.0f));
        upperRightPoints.add(new PointF(upperRightCell.maxX, 0.0f));
        upperRightPoints.add(new PointF(upperRightCell.maxX, upperRightCell.maxY));
        upperRightPoints.add(new PointF(0.0f, upperRightCell.maxY));
        List<PointF> bottomStripPoints = new ArrayList<>();
        bottomStripPoints.add(new PointF(0.0f, 0.0f));
        bottomStripPoints.add(new PointF(bottomStrip.maxX, 0.0f));
        bottomStripPoints.add(new PointF(bottomStrip.maxX, bottomStrip.maxY));
        bottomStripPoints.add(new PointF(0.0f, bottomStrip.maxY));
        leftCell.points = leftPoints;
        upperRightCell.points = upperRightPoints;
        bottomStrip.points = bottomStripPoints;
        result.add(leftCell);
        result.add(upperRightCell);
        result.add(bottomStrip);
        return result;
    }

    /**
     * Three pieces: a top-left block widthPercent by heightPercent of the parent, a full-height
     * right column with the rest of the width, and a bottom-left block under the first one,
     * returned in that order. With a 100 by 100 parent, 40 and 70 give 40x70 at (0,0), 60x100 at
     * (40,0) and 40x30 at (0,70).
     */
    private List<ShapePath> splitLeftStacked(float widthPercent, float heightPercent) {
        ShapePath topLeftCell = new ShapePath();
        topLeftCell.minX = this.currentCell.minX;
        topLeftCell.minY = this.currentCell.minY;
        topLeftCell.maxX = widthPercent / 100.0f * this.currentCell.maxX;
        topLeftCell.maxY = heightPercent / 100.0f * this.currentCell.maxY;
        topLeftCell.lastPoint = new PointF(topLeftCell.maxX * 0.5f, topLeftCell.maxY * 0.5f);
        ShapePath rightCell = new ShapePath();
        rightCell.minX = this.currentCell.minX + topLeftCell.maxX;
        rightCell.minY = this.currentCell.minY;
        rightCell.maxX = this.currentCell.maxX - topLeftCell.maxX;
        rightCell.maxY = this.currentCell.maxY;
        rightCell.lastPoint = new PointF(rightCell.maxX * 0.5f, rightCell.maxY * 0.5f);
        ShapePath bottomLeftCell = new ShapePath();
        bottomLeftCell.minX = this.currentCell.minX;
        bottomLeftCell.minY = this.currentCell.minY + topLeftCell.maxY;
        bottomLeftCell.maxX = topLeftCell.maxX;
        bottomLeftCell.maxY = this.currentCell.maxY - topLeftCell.maxY;
        bottomLeftCell.lastPoint = new PointF(bottomLeftCell.maxX * 0.5f, bottomLeftCell.maxY * 0.5f);
        List<ShapePath> result = new ArrayList<>();
        List<PointF> topLeftPoints = new ArrayList<>();
        topLeftPoints.add(new PointF(0.0f, 0.0f));
        topLeftPoints.add(new PointF(topLeftCell.maxX, 0.0f));
        topLeftPoints.add(new PointF(topLeftCell.maxX, topLeftCell.maxY));
        topLeftPoints.add(new PointF(0.0f, topLeftCell.maxY));
        List<PointF> rightPoints = new ArrayList<>();
        rightPoints.add(new PointF(0.0f, 0.0f));
        rightPoints.add(new PointF(rightCell.maxX, 0.0f));
        rightPoints.add(new PointF(rightCell.maxX, rightCell.maxY));
        rightPoints.add(new PointF(0.0f, rightCell.maxY));
        List<PointF> bottomLeftPoints = new ArrayList<>();
        bottomLeftPoints.add(new PointF(0.0f, 0.0f));
        bottomLeftPoints.add(new PointF(bottomLeftCell.maxX, 0.0f));
        bottomLeftPoints.add(new PointF(bottomLeftCell.maxX, bottomLeftCell.maxY));
        bottomLeftPoints.add(new PointF(0.0f, bottomLeftCell.maxY));
        topLeftCell.points = topLeftPoints;
        rightCell.points = rightPoints;
        bottomLeftCell.points = bottomLeftPoints;
        result.add(topLeftCell);
        result.add(rightCell);
        result.add(bottomLeftCell);
        return result;
    }

    /**
     * Three pieces: a top row heightPercent high, cut at widthPercent into left and right, then a
     * full-width bottom piece with the remaining height, returned in that order.
     */
    private List<ShapePath> splitTopTwoBottomWide(float widthPercent, float heightPercent) {
        ShapePath topLeftCell = new ShapePath();
        topLeftCell.minX = this.currentCell.minX;
        topLeftCell.minY = this.currentCell.minY;
        topLeftCell.maxX = widthPercent / 100.0f * this.currentCell.maxX;
        topLeftCell.maxY = heightPercent / 100.0f * this.currentCell.maxY;
        topLeftCell.lastPoint = new PointF(topLeftCell.maxX * 0.5f, topLeftCell.maxY * 0.5f);
        ShapePath topRightCell = new ShapePath();
        topRightCell.minX = this.currentCell.minX + topLeftCell.maxX;
        topRightCell.minY = this.currentCell.minY;
        topRightCell.maxX = this.currentCell.maxX - topLeftCell.maxX;
        topRightCell.maxY = topLeftCell.maxY;
        topRightCell.lastPoint = new PointF(topRightCell.maxX * 0.5f, topRightCell.maxY * 0.5f);
        ShapePath bottomWideCell = new ShapePath();
        bottomWideCell.minX = this.currentCell.minX;
        bottomWideCell.minY = this.currentCell.minY + topLeftCell.maxY;
        bottomWideCell.maxX = this.currentCell.maxX;
        // Subtracts the top-right height, which equals the top-left height, so the bottom piece
        // fills the rest of the parent.
        bottomWideCell.maxY = this.currentCell.maxY - topRightCell.maxY;
        bottomWideCell.lastPoint = new PointF(bottomWideCell.maxX * 0.5f, bottomWideCell.maxY * 0.5f);
        List<ShapePath> result = new ArrayList<>();
        List<PointF> topLeftPoints = new ArrayList<>();
        topLeftPoints.add(new PointF(0.0f, 0.0f));
        topLeftPoints.add(new PointF(topLeftCell.maxX, 0.0f));
        topLeftPoints.add(new PointF(topLeftCell.maxX, topLeftCell.maxY));
        topLeftPoints.add(new PointF(0.0f, topLeftCell.maxY));
        List<PointF> topRightPoints = new ArrayList<>();
        topRightPoints.add(new PointF(0.0f, 0.0f));
        topRightPoints.add(new PointF(topRightCell.maxX, 0.0f));
        topRightPoints.add(new PointF(topRightCell.maxX, topRightCell.maxY));
        topRightPoints.add(new PointF(0.0f, topRightCell.maxY));
        List<PointF> bottomWidePoints = new ArrayList<>();
        bottomWidePoints.add(new PointF(0.0f, 0.0f));
        bottomWidePoints.add(new PointF(bottomWideCell.maxX, 0.0f));
        bottomWidePoints.add(new PointF(bottomWideCell.maxX, bottomWideCell.maxY));
        bottomWidePoints.add(new PointF(0.0f, bottomWideCell.maxY));
        topLeftCell.points = topLeftPoints;
        topRightCell.points = topRightPoints;
        bottomWideCell.points = bottomWidePoints;
        result.add(topLeftCell);
        result.add(topRightCell);
        result.add(bottomWideCell);
        return result;
    }

    /**
     * Three pieces: a full-width top piece heightPercent high, then the rest cut at widthPercent
     * into left and right. The list order is top, bottom-right, bottom-left, unlike the
     * left-before-right order of the other splits.
     */
    private List<ShapePath> splitTopWideBottomPair(float widthPercent, float heightPercent) {
        ShapePath topWideCell = new ShapePath();
        topWideCell.minX = this.currentCell.minX;
        topWideCell.minY = this.currentCell.minY;
        topWideCell.maxX = this.currentCell.maxX;
        topWideCell.maxY = heightPercent / 100.0f * this.currentCell.maxY;
        topWideCell.lastPoint = new PointF(topWideCell.maxX * 0.5f, topWideCell.maxY * 0.5f);
        ShapePath bottomLeftCell = new ShapePath();
        bottomLeftCell.minX = this.currentCell.minX;
        bottomLeftCell.minY = this.currentCell.minY + topWideCell.maxY;
        bottomLeftCell.maxX = widthPercent / 100.0f * this.currentCell.maxX;
        bottomLeftCell.maxY = this.currentCell.maxY - topWideCell.maxY;
        bottomLeftCell.lastPoint = new PointF(bottomLeftCell.maxX * 0.5f, bottomLeftCell.maxY * 0.5f);
        ShapePath bottomRightCell = new ShapePath();
        // Starts where the bottom-left piece ends: the parent's minX plus that piece's width.
        bottomRightCell.minX = this.currentCell.minX + bottomLeftCell.maxX;
        bottomRightCell.minY = bottomLeftCell.minY;
        bottomRightCell.maxX = this.currentCell.maxX - bottomLeftCell.maxX;
        bottomRightCell.maxY = bottomLeftCell.maxY;
        bottomRightCell.lastPoint = new PointF(bottomRightCell.maxX * 0.5f, bottomRightCell.maxY * 0.5f);
        List<ShapePath> result = new ArrayList<>();
        List<PointF> topWidePoints = new ArrayList<>();
        topWidePoints.add(new PointF(0.0f, 0.0f));
        topWidePoints.add(new PointF(topWideCell.maxX, 0.0f));
        topWidePoints.add(new PointF(topWideCell.maxX, topWideCell.maxY));
        topWidePoints.add(new PointF(0.0f, topWideCell.maxY));
        List<PointF> bottomRightPoints = new ArrayList<>();
        bottomRightPoints.add(new PointF(0.0f, 0.0f));
        bottomRightPoints.add(new PointF(bottomRightCell.maxX, 0.0f));
        bottomRightPoints.add(new PointF(bottomRightCell.maxX, bottomRightCell.maxY));
        bottomRightPoints.add(new PointF(0.0f, bottomRightCell.maxY));
        List<PointF> bottomLeftPoints = new ArrayList<>();
        bottomLeftPoints.add(new PointF(0.0f, 0.0f));
        bottomLeftPoints.add(new PointF(bottomLeftCell.maxX, 0.0f));
        bottomLeftPoints.add(new PointF(bottomLeftCell.maxX, bottomLeftCell.maxY));
        bottomLeftPoints.add(new PointF(0.0f, bottomLeftCell.maxY));
        topWideCell.points = topWidePoints;
        bottomRightCell.points = bottomRightPoints;
        bottomLeftCell.points = bottomLeftPoints;
        result.add(topWideCell);
        result.add(bottomRightCell);
        result.add(bottomLeftCell);
        return result;
    }

    /**
     * This cuts at both percentages. The list order is top-left, top-right, bottom-right, then
     * bottom-left.
     */
    private List<ShapePath> splitQuadrants(float widthPercent, float heightPercent) {
        ShapePath topLeftCell = new ShapePath();
        topLeftCell.minX = this.currentCell.minX;
        topLeftCell.minY = this.currentCell.minY;
        topLeftCell.maxX = widthPercent / 100.0f * this.currentCell.maxX;
        topLeftCell.maxY = heightPercent / 100.0f * this.currentCell.maxY;
        topLeftCell.lastPoint = new PointF(topLeftCell.maxX * 0.5f, topLeftCell.maxY * 0.5f);
        ShapePath topRightCell = new ShapePath();
        // Offset from the top-left piece, whose minX is the parent's, so this equals the parent's
        // minX plus the cut width.
        topRightCell.minX = topLeftCell.minX + topLeftCell.maxX;
        topRightCell.minY = topLeftCell.minY;
        topRightCell.maxX = this.currentCell.maxX - topLeftCell.maxX;
        topRightCell.maxY = topLeftCell.maxY;
        topRightCell.lastPoint = new PointF(topRightCell.maxX * 0.5f, topRightCell.maxY * 0.5f);
        ShapePath bottomRightCell = new ShapePath();
        bottomRightCell.minX = topRightCell.minX;
        bottomRightCell.minY = topRightCell.minY + topRightCell.maxY;
        bottomRightCell.maxX = topRightCell.maxX;
        // Both bottom pieces take the height left under the cut; a parent 100 high with
        // heightPercent 45 gives 45 above and 55 below.
        bottomRightCell.maxY = this.currentCell.maxY - topLeftCell.maxY;
        bottomRightCell.lastPoint = new PointF(bottomRightCell.maxX * 0.5f, bottomRightCell.maxY * 0.5f);
        ShapePath bottomLeftCell = new ShapePath();
        bottomLeftCell.minX = topLeftCell.minX;
        bottomLeftCell.minY = bottomRightCell.minY;
        bottomLeftCell.maxX = topLeftCell.maxX;
        bottomLeftCell.maxY = bottomRightCell.maxY;
        bottomLeftCell.lastPoint = new PointF(bottomLeftCell.maxX * 0.5f, bottomLeftCell.maxY * 0.5f);
        List<ShapePath> result = new ArrayList<>();
        List<PointF> topLeftPoints = new ArrayList<>();
        topLeftPoints.add(new PointF(0.0f, 0.0f));
        topLeftPoints.add(new PointF(topLeftCell.maxX, 0.0f));
        topLeftPoints.add(new PointF(topLeftCell.maxX, topLeftCell.maxY));
        topLeftPoints.add(new PointF(0.0f, topLeftCell.maxY));
        List<PointF> topRightPoints = new ArrayList<>();
        topRightPoints.add(new PointF(0.0f, 0.0f));
        topRightPoints.add(new PointF(topRightCell.maxX, 0.0f));
        topRightPoints.add(new PointF(topRightCell.maxX, topRightCell.maxY));
        topRightPoints.add(new PointF(0.0f, topRightCell.maxY));
        List<PointF> bottomRightPoints = new ArrayList<>();
        bottomRightPoints.add(new PointF(0.0f, 0.0f));
        bottomRightPoints.add(new PointF(bottomRightCell.maxX, 0.0f));
        bottomRightPoints.add(new PointF(bottomRightCell.maxX, bottomRightCell.maxY));
        bottomRightPoints.add(new PointF(0.0f, bottomRightCell.maxY));
        List<PointF> bottomLeftPoints = new ArrayList<>();
        bottomLeftPoints.add(new PointF(0.0f, 0.0f));
        bottomLeftPoints.add(new PointF(bottomLeftCell.maxX, 0.0f));
        bottomLeftPoints.add(new PointF(bottomLeftCell.maxX, bottomLeftCell.maxY));
        bottomLeftPoints.add(new PointF(0.0f, bottomLeftCell.maxY));
        topLeftCell.points = topLeftPoints;
        topRightCell.points = topRightPoints;
        bottomRightCell.points = bottomRightPoints;
        bottomLeftCell.points = bottomLeftPoints;
        result.add(topLeftCell);
        result.add(topRightCell);
        result.add(bottomRightCell);
        result.add(bottomLeftCell);
        return result;
    }

    /**
     * Returns a random cell other than the previous pick. With more than four cells, a cell
     * narrower or shorter than minCellSide is rejected and the pick is retried by recursion. Once
     * the rejections reach the cell count, minCellSide drops to 70 percent, truncated, e.g. 58 to
     * 40 and then 28. Repeated drops reach 0, where no cell with nonnegative extents fails the
     * check, so the retries end.
     */
    private ShapePath pickCell(List<ShapePath> collection, int attemptSection) {
        // Size of the list passed in, which shadows the target field; the size check below tests
        // this, not the target.
        int cellCount = collection.size();
        int i = this.failCount;
        if (i >= cellCount) {
            // Too many rejected picks: relax the minimum side length
            this.minCellSide = (int) (((float) this.minCellSide) * 0.7f);
            this.failCount = 0;
        }
        int index = nextDifferentIndex(cellCount);
        // Stored before the size check, so a rejected cell is also skipped on the very next try.
        this.lastIndex = index;
        ShapePath cell = collection.get(index);
        if (cellCount > 4 && (cell.maxX < this.minCellSide || cell.maxY < this.minCellSide)) {
            this.failCount++;
            return pickCell(collection, attemptSection - 2);
        }
        return cell;
    }

    /**
     * Returns a value in [0, i) that differs from lastIndex, drawing again by recursion until it
     * does. It needs i of at least 2 whenever lastIndex is below i, because with i equal to 1 and
     * lastIndex 0 every draw repeats. buildLayout meets this, since cells holds at least two
     * entries after step 0.
     */
    private synchronized int nextDifferentIndex(int i) {
        int index = this.random.nextInt(i);
        if (index != this.lastIndex) {
            return index;
        }
        return nextDifferentIndex(i);
    }

    // Rotates every cell around the centre of the 100x100 canvas and shifts the
    // start of its point list by startShift coordinates
    protected synchronized List<ShapePath> rotateCells(List<ShapePath> cells, boolean apply) {
        int yIndex;
        int start;
        int startShift;
        int rotation;
        // One angle per call, shared by all cells: choice 0 leaves them as they are, 1 to 3 turn
        // them by 90, 180 or 270 degrees, and 4 to 6 by the same amounts negated. On Android's
        // y-down canvas a positive angle turns clockwise.
        int choice = new Random().nextInt(7);
        switch (choice) {
            case 1:
                rotation = 90;
                startShift = -2;
                break;
            case 2:
                rotation = 180;
                startShift = -4;
                break;
            case 3:
                rotation = 270;
                startShift = -6;
                break;
            case 4:
                rotation = -90;
                startShift = 2;
                break;
            case 5:
                rotation = -180;
                startShift = 4;
                break;
            case 6:
                rotation = -270;
                startShift = 6;
                break;
            default:
                rotation = 0;
                startShift = 0;
                break;
        }
        List<ShapePath> result = new ArrayList<>();
        for (ShapePath cell : cells) {
            ShapePath copy = cell.copy();
            List<PointF> points = copy.points;
            // Adds the cell's offset so the corners are in canvas coordinates and the turn about
            // (50,50) moves the cell around the canvas; without apply, each cell turns about that
            // point in its own local frame.
            if (apply) {
                for (PointF point : points) {
                    point.x += copy.minX;
                    point.y += copy.minY;
                }
            }
            int len = points.size();
            // Flattens the corners into x, y pairs, the layout Matrix.mapPoints reads and writes.
            float[] arrayPoint = new float[len * 2];
            int floatIndex = 0;
            for (int index = 0; index < len; index++) {
                arrayPoint[floatIndex] = points.get(index).x;
                int yFloatIndex = floatIndex + 1;
                arrayPoint[yFloatIndex] = points.get(index).y;
                floatIndex = yFloatIndex + 1;
            }
            // The clone only gives a destination of the right length; mapPoints overwrites it with
            // the turned pairs.
            float[] arrayPointDst = arrayPoint.clone();
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation, 50.0f, 50.0f);
            matrix.mapPoints(arrayPointDst, arrayPoint);
            int floatCount = arrayPointDst.length;
            List<PointF> newpoints = new ArrayList<>();
            // Chooses the float index of the corner that ends up top-left, so the rebuilt list
            // again starts top-left and runs clockwise. With four corners (8 floats), +90 starts
            // at 8 - 2 = 6, the old bottom-left; -90 starts at 2, the old top-right; both 180
            // cases start at 4; +270 starts at 2 and -270 at 6. This needs four corners per cell,
            // since fewer would put start outside the array.
            if (rotation > 0) {
                start = floatCount + startShift;
            } else {
                start = 0 + startShift;
            }
            // yIndex is set to i + 1, so each pass advances i by two floats, one x/y pair. The
            // second loop wraps round to the floats before the start.
            for (int i = start; i < floatCount; i = yIndex + 1) {
                PointF point = new PointF(arrayPointDst[i], arrayPointDst[i + 1]);
                // Every turned corner is also collected in xCoords and yCoords for updateBounds.
                this.xCoords.add(Float.valueOf(arrayPointDst[i]));
                this.yCoords.add(Float.valueOf(arrayPointDst[i + 1]));
                newpoints.add(point);
                yIndex = i + 1;
            }
            for (int i = 0; i < start; i = yIndex + 1) {
                PointF point = new PointF(arrayPointDst[i], arrayPointDst[i + 1]);
                this.xCoords.add(Float.valueOf(arrayPointDst[i]));
                this.yCoords.add(Float.valueOf(arrayPointDst[i + 1]));
                newpoints.add(point);
                yIndex = i + 1;
            }
            copy.points = newpoints;
            // Must run after both loops and before the next cell, because updateBounds reads and
            // then clears the lists that hold only this cell's corners.
            updateBounds(copy);
            result.add(copy);
        }
        return result;
    }

    /**
     * Turns the rotated canvas corners back into an offset, an extent and local points. A
     * full-width top piece 65 high turned +90 has corners (35,0), (100,0), (100,100) and (35,100),
     * giving offset (35,0), extent 65 by 100 and local corners (0,0), (65,0), (65,100) and
     * (0,100): it has become the right-hand column. Collections.min throws NoSuchElementException
     * if the lists are empty.
     */
    private void updateBounds(ShapePath cell) {
        cell.minX = Collections.min(this.xCoords).floatValue();
        cell.minY = Collections.min(this.yCoords).floatValue();
        cell.maxX = Collections.max(this.xCoords).floatValue() - cell.minX;
        cell.maxY = Collections.max(this.yCoords).floatValue() - cell.minY;
        // Cleared here so the next cell's bounds start from its own corners only.
        this.xCoords.clear();
        this.yCoords.clear();
        for (PointF pt : cell.points) {
            pt.x -= cell.minX;
            pt.y -= cell.minY;
        }
        // Centre recomputed from the new extent, in local coordinates like the points.
        cell.lastPoint = new PointF(cell.maxX * 0.5f, cell.maxY * 0.5f);
    }
}
