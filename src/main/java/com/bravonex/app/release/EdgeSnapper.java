/*
 * Lets the user drag a shared edge between collage cells. A handle bitmap is drawn centred on the
 * touch point, and each drag position becomes percent grid coordinates that move the corners of
 * connected shapes lying on the edge from startPoint to endPoint. Callers set points, metrics and
 * offset, then position the handle with setPosition (reset true starts a new drag) and call
 * updateSnap on each move. updateSnap picks an axis-aligned or sloped routine by direction. On its
 * first call after a reset, a routine finds and caches candidate shapes, then moves their corners
 * in place. It either undoes every move when a corner gets too close to its partner, or commits
 * the points, rebuilds geometry and notifies the item source.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.bravonex.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class EdgeSnapper {
	/**
	 * Top-left of the handle bitmap in canvas coordinates; setPosition places it so the bitmap is
	 * centred on the given point.
	 */
	protected float originX;
	protected float originY;
	/**
	 * Unscaled rectangle of the last draw; it is set the same way even when a scale was applied,
	 * so it does not follow the scaled image.
	 */
	protected RectF bounds = new RectF();
	protected boolean active;
	private boolean dragging;

	/**
	 * Shapes whose corners lie on the dragged edge. A routine builds the set only when it is empty
	 * and reuses it on later calls, so it persists through a drag until setPosition with reset or
	 * clearCandidates empties it.
	 */
	protected HashSet<ShapePath> candidates;
	/**
	 * Result of the last updateSnap: true when a corner would have come within snapDistance of its
	 * partner and all moves were undone.
	 */
	protected boolean snapped;
	/**
	 * Side of the handle the touch is on: 0/1 (direction 0) and 4/5 (direction 2) by y, 2/3
	 * (direction 1) and 6/7 (direction 3) by x; -1 after a reset.
	 */
	private int snapEdge;
	/**
	 * Copied from snapEdge on each commit; it starts at -2 so it differs from the reset snapEdge
	 * of -1.
	 */
	private int lastSnapEdge;
	/**
	 * Minimum gap, in grid percent units, that a moved corner must keep from its partner; 12 from
	 * the constructor, the container's inner space plus 12 after setPosition.
	 */
	private float snapDistance;

	/**
	 * Scale about the handle centre built by scale(); isScaled makes draw apply it.
	 */
	private Matrix scaleMatrix;
	private boolean isScaled;
	protected Bitmap bitmap;
	private int bitmapWidth;
	private int bitmapHeight;
	
	/**
	 * Grid size in pixels, the 100% reference for converting a touch to percent coordinates; both
	 * must be non-zero before updateSnap or the division gives an infinite or NaN float.
	 */
	private int gridWidth;
	private int gridHeight;
	private int paddingLeft;
	private int paddingTop;
	/**
	 * Subtracted from the touch for directions 0 and 3, added for directions 1 and 2.
	 */
	private float offsetX;
	private float offsetY;	
	/**
	 * Ends of the dragged edge, in the same percent units as the shapes' raw points; setPoints
	 * must run before updateSnap, which reads both.
	 */
	protected PointF startPoint;
	protected PointF endPoint;	
	protected int direction;
	private float deltaX;
	private float deltaY;
	private float spacing;
		
	private EditorActivity activity;
	private ItemSource layoutManager;
	
	/**
	 * Loads the handle bitmap for dir. If loading throws, including OutOfMemoryError, the bitmap
	 * stays null, its size stays 0 and draw does nothing. The activity must be an EditorActivity,
	 * or the cast throws ClassCastException.
	 */
	protected EdgeSnapper(Activity activity, ItemSource itemSource, int dir) {
		candidates = new HashSet<ShapePath>();
		snapped = false;
		snapEdge = -1;
		lastSnapEdge = -2;
		snapDistance = 12.0f;
		scaleMatrix = new Matrix();
		
		int resourceId = 0;
		// Directions 1 and 3 use one handle image; 0, 2 and any other value use the other.
		if (dir == 1 || dir == 3) {
			resourceId = R.drawable.photo_l_eldnah_noci;
		}else {
			resourceId = R.drawable.photo_p_eldnah_noci;
		}
		try {
			BitmapDrawable drawable = (BitmapDrawable)activity.getResources().getDrawable(resourceId);
			if (drawable != null) bitmap = drawable.getBitmap();
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Size is read only from a live bitmap; otherwise both stay 0, and setPosition puts the
		// origin on the point itself.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
		}
		direction = dir;
		this.activity = (EditorActivity)activity;
		layoutManager = itemSource;
	}
	protected void setPoints(PointF start, PointF end) {
		startPoint = start;
		endPoint = end;
	}
	/**
	 * width and height are the grid size in pixels; pw and ph are the padding removed from every
	 * touch.
	 */
	protected void setMetrics(int width, int height, int pw, int ph) {
		gridWidth = width;
		gridHeight = height;
		paddingLeft = pw;
		paddingTop = ph;
	}
	protected void setOffset(float ox, float oy) {
		offsetX = ox;
		offsetY = oy;
	}
	/**
	 * Drops the bitmap reference so later draw calls skip drawing; the bitmap is not recycled
	 * here.
	 */
	protected void release() {
		bitmap = null;
	}
	/**
	 * Draws the handle at its origin. The scaled path wraps the matrix in save/restore so it does
	 * not carry over into later canvas drawing.
	 */
	protected void draw(Canvas canvas) {
		if (bitmap != null && !bitmap.isRecycled()) {
			if (isScaled) {
				// Clearing the flag first means a scale set by scale() affects only this one draw.
				isScaled = false;
				canvas.save();
				canvas.concat(scaleMatrix);
				canvas.drawBitmap(bitmap, originX, originY, null);
				canvas.restore();
				bounds.set(originX, originY, originX + bitmapWidth, originY + bitmapHeight);
			}else {
				canvas.drawBitmap(bitmap, originX, originY, null);
				bounds.set(originX, originY, originX + bitmapWidth, originY + bitmapHeight);
			}
		}
	}
	/**
	 * Centres the handle on (x, y): with a 60x40 bitmap, x 100 and y 200, the origin becomes (70,
	 * 180). Also refreshes snapDistance from the container's inner space.
	 */
	protected void setPosition(float x, float y, boolean reset) {
		originX = x - ((float)bitmapWidth) / 2.0f;
		originY = y - ((float)bitmapHeight) / 2.0f;
		spacing = ImageContainer.getInstance().getInner_space();
		snapDistance = spacing + 12.0f;
		// A reset starts a new drag: with candidates empty, the next snap routine searches all
		// shapes again.
		if (reset) {
			candidates.clear();
			snapEdge = -1;
			lastSnapEdge = -2;
		}
	}
	/**
	 * Forces a new candidate search on the next snap without touching the snap edge fields.
	 */
	protected void clearCandidates() {
		candidates.clear();
	}
	/**
	 * The pivot is the bitmap centre at the current origin, so call this after setPosition; a
	 * later move of the origin leaves the pivot behind.
	 */
	protected void scale(float scale) {
		isScaled = true;
		scaleMatrix.reset();
		scaleMatrix.postScale(scale, scale, originX + ((float)bitmapWidth) / 2.0f, originY + ((float)bitmapHeight) / (float)2.0);
	}
	/**
	 * Converts a touch to percent grid coordinates, runs the snap routine for direction, and
	 * stores and returns its result. Directions other than 0 to 3 leave snapped unchanged.
	 * Synchronized, so two calls on this object never run at once while shapes are edited in
	 * place.
	 */
	protected synchronized boolean updateSnap(float x, float y, boolean dragged) {
		dragging = dragged;
		int direction = this.direction;
		// Makes the touch grid-relative in pixels: the offset sign depends on direction, then
		// padding and a further 2 pixels are removed.
		switch (direction) {
			case 0:
			case 3:
				x -= offsetX;
				x -= paddingLeft;
				x -= 2;
				y -= offsetY;
				y -= paddingTop;
				y -= 2;
				break;
			case 1:
			case 2:
				x += offsetX;
				x -= paddingLeft;
				x -= 2;
				y += offsetY;
				y -= paddingTop;
				y -= 2;
				break;
		}
		// touch position as a percentage of the grid size
		float newX = (100.0f * x) / (float)gridWidth;
		// Example: gridHeight 600 and an adjusted y of 150 give newY 25.
		float newY = (100.0f * y) / (float)gridHeight;
		
		
		direction = this.direction;
		switch (direction) {
			case 1:
				// The adjusted x is compared with the handle origin to choose edge 2 or 3.
				if (x < originX) {
					snapEdge = 2;
				} else {
					snapEdge = 3;
				}
				deltaX = endPoint.x - startPoint.x;
				deltaY = endPoint.y - startPoint.y;
				// An edge with no x or y extent is treated as axis-aligned and moved by x alone.
				// Otherwise the edge line y = slope*x + preC through startPoint moves to the
				// parallel line through the touch, with intercept c. Example: start (20,0), end
				// (40,40), touch (30,30): slope 2, preC -40, c -30.
				if (deltaX == 0 || deltaY == 0) {
					snapped = snapVertical(startPoint.x, newX);
                }else {
	                float slope = deltaY / deltaX;
	                float preC  = startPoint.y - slope * startPoint.x;
	                float c = newY - slope * newX;
	                snapped = snapDiagonal(slope, preC, c);
                }
				break;
			case 0:
				// The adjusted y is compared with the handle origin to choose edge 0 or 1.
				if (y < originY) {
					snapEdge = 0;
				}else {
					snapEdge = 1;
				}
				deltaX = endPoint.x - startPoint.x;
				deltaY = endPoint.y - startPoint.y;
				// Zero extent here moves the edge by y alone; sloped edges use the variant that
				// measures the gap along y.
				if (deltaX == 0 || deltaY == 0) {
					snapped = snapHorizontal(startPoint.y, newY);
				} else {
					float slope = deltaY / deltaX;
					float preC = startPoint.y - slope * startPoint.x;
					float c = newY - slope * newX;
					snapped = snapDiagonalAlt(slope, preC, c);
				}
				break;
			case 3:
				// Same as direction 1 except that the edge codes are 6 and 7.
				if (x < originX) {
					snapEdge = 6;
				} else {
					snapEdge = 7;
				}
				deltaX = endPoint.x - startPoint.x;
				deltaY = endPoint.y - startPoint.y;
				if (deltaX == 0 || deltaY == 0) {
					snapped = snapVertical(startPoint.x, newX);
                }else {
	                float slope = deltaY / deltaX;
	                float preC  = startPoint.y - slope * startPoint.x;
	                float c = newY - slope * newX;
	                snapped = snapDiagonal(slope, preC, c);
                }
				
				
				
				break;
			case 2:
				// Same as direction 0 except that the edge codes are 4 and 5.
				if (y < originY) {
					snapEdge = 4;
				} else {
					snapEdge = 5;
				}
				deltaX = endPoint.x - startPoint.x;
				deltaY = endPoint.y - startPoint.y;
				if (deltaX == 0 || deltaY == 0) {
					snapped = snapHorizontal(startPoint.y, newY);
				} else {
					float slope = deltaY / deltaX;
					float preC = startPoint.y - slope * startPoint.x;
					float c = newY - slope * newX;
					snapped = snapDiagonalAlt(slope, preC, c);
				}
				
				
				
				
				break;
		}
		return snapped;
	}
	/**
	 * Moves the vertical edge at x to newX. On first use it gathers shapes with a point within 0.5
	 * of x, keeps those linked to the edge ends, and prunes open shapes beyond a junction. It then
	 * moves every candidate corner on the line. It returns true with all points restored when any
	 * corner would come within snapDistance of its partner; otherwise it commits and returns
	 * false.
	 */
	private boolean snapVertical(float x, float newX) {
		if (candidates.size() == 0) {
			// Counts, per exact y value, how many points of all items lie on the line; a count of
			// 4 marks a junction used by the pruning below.
			HashMap<Float, Integer> values = new HashMap<Float, Integer>();
			List<CollageItemRenderer> elements = layoutManager.getItems();
			if (elements != null) {
				for (CollageItemRenderer renderer : elements) {
					ShapePath shape = renderer.template;
					Iterator<PointF> i = shape.rawPoints.iterator();
					while (i.hasNext()) {
						PointF other = i.next();
						if (Math.abs(other.x - x) < 0.5f) {
							// A shape may match several times, but the set holds it once.
							candidates.add(shape);
							if (!values.containsKey(other.y)) {
								values.put(other.y, 1);
							} else {
								int value = values.get(other.y);
								value += 1;
								values.put(other.y, value);
							}
						}
					}
				}
			}
			// keep only the shapes connected to the edge's end points
			HashSet<ShapePath> newCandidates = new HashSet<ShapePath>();
			// nodes gains every corner of each accepted shape, so a shape touching only an
			// accepted shape's corner is accepted in the same pass or a later one.
			HashSet<PointF> nodes = new HashSet<PointF>();
			nodes.add(startPoint);
			nodes.add(endPoint);
			int candidateCount = candidates.size();
			int oldsize, newsize;
			// Each pass visits only shapes not yet accepted, because accepted ones are removed
			// from candidates. The loop stops when a pass accepts nothing or every gathered shape
			// is accepted. Example: A touches startPoint, B touches only a corner of A, C touches
			// neither; A and B are kept, and C is lost when candidates is replaced.
			do {
				oldsize = newCandidates.size();
				for (ShapePath shape : candidates) {
					boolean added = false;
					Iterator<PointF> i = shape.rawPoints.iterator();
					while (i.hasNext()) {
						PointF n = i.next();
						if (!added) {
							for (PointF other : nodes) {
								if ((Math.abs(n.x - other.x) < 0.5f) && (Math.abs(n.y - other.y) < 0.5f)) {
									newCandidates.add(shape);
									added = true;
									break;
								}
							}
						}
					}
					if (added) {
						for (PointF n : shape.rawPoints) {
							nodes.add(n);
						}
					}
				}
				newsize = newCandidates.size();
				candidates.removeAll(newCandidates);
			}while (newsize != candidateCount && oldsize != newsize);
			candidates = newCandidates;

            // Where four points on the line share a y at or beyond an end of the edge, open
            // candidates with a point farther out at another counted y are removed. Example: edge
            // from y 0 to 50, four points at y 50, another at y 90; open candidates with a point
            // at y 90 go.
            for (float value : values.keySet()) {
                if (values.get(value) == 4) {
                    for (float other : values.keySet()) {
                        if (value <= Math.min(startPoint.y, endPoint.y) && other < value) {
                            HashSet<ShapePath> remove = new HashSet<ShapePath>();
                            for (ShapePath shape : candidates) {
                                if (!shape.closed) {
                                    for (PointF node : shape.rawPoints) {
                                        if (Math.abs(node.y - other) < 0.5f) {
                                            remove.add(shape);
                                            break;
                                        }
                                    }
                                }
                            }
                            candidates.removeAll(remove);
                        }
                        if (value >= Math.max(startPoint.y, endPoint.y) && other > value) {
                            HashSet<ShapePath> remove = new HashSet<ShapePath>();
                            for (ShapePath shape : candidates) {
                                if (!shape.closed) {
                                    for (PointF node : shape.rawPoints) {
                                        if (Math.abs(node.y - other) < 0.5f) {
                                            remove.add(shape);
                                            break;
                                        }
                                    }
                                }
                            }
                            candidates.removeAll(remove);
                        }
                    }
                }
            }
		}

		// moved holds the live point objects and saved their copies at matching indexes, so
		// restorePoints can undo every in-place move.
		ArrayList<PointF> moved = new ArrayList<PointF>();
		ArrayList<PointF> saved = new ArrayList<PointF>();
		savePoints(moved, saved);
		// Only the first four raw points are treated as corners, so each candidate needs at least
		// four or get throws. For an x move, corners 0 and 1 are partners, and so are corners 2
		// and 3.
		for (ShapePath shape : candidates) {
			ArrayList<PointF> rawNodes = shape.getRawPoints();
			PointF node1 = rawNodes.get(0);
			PointF node2 = rawNodes.get(1);
			PointF node3 = rawNodes.get(2);
			PointF node4 = rawNodes.get(3);

			// The node is moved in place before the distance test, so an early true return puts
			// every candidate corner back where it was.
			if (Math.abs(node1.x - x) < 0.5f) {
				if (snapPointX(node1, node2, newX)) { restorePoints(moved, saved); return true; }
			}
			if (Math.abs(node2.x - x) < 0.5f) {
				if (snapPointX(node2, node1, newX)) { restorePoints(moved, saved); return true; }
			}
			if (Math.abs(node3.x - x) < 0.5f) {
				if (snapPointX(node3, node4, newX)) { restorePoints(moved, saved); return true; }
			}
			if (Math.abs(node4.x - x) < 0.5f) {
				if (snapPointX(node4, node3, newX)) { restorePoints(moved, saved); return true; }
			}
			// Hands the edited list to commitSnap, which installs it as rawPoints.
			shape.tempPoints = rawNodes;
		}
		// Reached only when no corner came too close, so every candidate has tempPoints set.
		commitSnap();
		return false;
	}
	/**
	 * Covers every point of every candidate, not just the corners the routines move.
	 */
	private void savePoints(ArrayList<PointF> moved, ArrayList<PointF> saved) {
		for (ShapePath shape : candidates) {
			for (PointF n : shape.getRawPoints()) {
				moved.add(n);
				saved.add(new PointF(n.x, n.y));
			}
		}
	}
	/**
	 * Also undoes points moved for shapes handled earlier in the same loop.
	 */
	private void restorePoints(ArrayList<PointF> moved, ArrayList<PointF> saved) {
		for (int k = 0; k < moved.size(); k++) {
			moved.get(k).set(saved.get(k).x, saved.get(k).y);
		}
	}
	/**
	 * Same flow as snapVertical with the axes swapped. It gathers shapes with a point within 0.5
	 * of y, counts points by x, and moves corners to newY with corner 0 paired to 3 and corner 1
	 * to 2.
	 */
	private boolean snapHorizontal(float y, float newY) {
		if (candidates.size() == 0) {
			HashMap<Float, Integer> values = new HashMap<Float, Integer>();
			List<CollageItemRenderer> elements = layoutManager.getItems();
			if (elements != null) {
				for (CollageItemRenderer renderer : elements) {
					ShapePath shape = renderer.template;
					Iterator<PointF> i = shape.rawPoints.iterator();
					while (i.hasNext()) {
						PointF n = i.next();
						if (Math.abs(n.y - y) < 0.5f) {
							candidates.add(shape);
							if (!values.containsKey(n.x)) {
								values.put(n.x, 1);
							}else {
								int value = values.get(n.x);
								value += 1;
								values.put(n.x, value);
							}
						}
					}
				}
			}
			// keep only the shapes connected to the edge's end points
			HashSet<ShapePath> newCandidates = new HashSet<ShapePath>();
			HashSet<PointF> nodes = new HashSet<PointF>();
			nodes.add(startPoint);
			nodes.add(endPoint);
			int candidateCount = candidates.size();
			int oldsize, newsize;
			do {
				oldsize = newCandidates.size();
				for (ShapePath shape : candidates) {
					boolean added = false;
					Iterator<PointF> i = shape.rawPoints.iterator();
					while (i.hasNext()) {
						PointF n = i.next();
						if (!added) {
							for (PointF other : nodes) {
								if ((Math.abs(n.x - other.x) < 0.5f) && (Math.abs(n.y - other.y) < 0.5f)) {
									newCandidates.add(shape);
									added = true;
									break;
								}
							}
						}
					}
					if (added) {
						for (PointF n : shape.rawPoints) {
							nodes.add(n);
						}
					}
				}
				newsize = newCandidates.size();
				candidates.removeAll(newCandidates);
			} while (newsize != candidateCount && oldsize != newsize);
			candidates = newCandidates;

            for (float value : values.keySet()) {
                if (values.get(value) == 4) {
                    for (float other : values.keySet()) {
                        // Example: start x 20, end x 60, four points at x 60 and another at x 95;
                        // open candidates with a point at x 95 are removed.
                        if (value <= startPoint.x && other < value) {
                            HashSet<ShapePath> remove = new HashSet<ShapePath>();
                            for (ShapePath shape : candidates) {
                                if (!shape.closed) {
                                    for (PointF node : shape.rawPoints) {
                                        if (Math.abs(node.x - other) < 0.5f) {
                                            remove.add(shape);
                                            break;
                                        }
                                    }
                                }
                            }
                            candidates.removeAll(remove);
                        }
                        if (value >= endPoint.x && other > value) {
                            HashSet<ShapePath> remove = new HashSet<ShapePath>();
                            for (ShapePath shape : candidates) {
                                if (!shape.closed) {
                                    for (PointF node : shape.rawPoints) {
                                        if (Math.abs(node.x - other) < 0.5f) {
                                            remove.add(shape);
                                            break;
                                        }
                                    }
                                }
                            }
                            candidates.removeAll(remove);
                        }
                    }
                }
            }
		}

		ArrayList<PointF> moved = new ArrayList<PointF>();
		ArrayList<PointF> saved = new ArrayList<PointF>();
		savePoints(moved, saved);
		for (ShapePath shape : candidates) {
			ArrayList<PointF> nodes = shape.getRawPoints();
			PointF node1 = nodes.get(0);
			PointF node2 = nodes.get(1);
			PointF node3 = nodes.get(2);
			PointF node4 = nodes.get(3);
			if (Math.abs(node1.y - y) < 0.5f) {
				if (snapPointY(node1, node4, newY)) { restorePoints(moved, saved); return true; }
			}
			if (Math.abs(node2.y - y) < 0.5f) {
				if (snapPointY(node2, node3, newY)) { restorePoints(moved, saved); return true; }
			}
			if (Math.abs(node3.y - y) < 0.5f) {
				if (snapPointY(node3, node2, newY)) { restorePoints(moved, saved); return true; }
			}
			if (Math.abs(node4.y - y) < 0.5f) {
				if (snapPointY(node4, node1, newY)) { restorePoints(moved, saved); return true; }
			}
			shape.tempPoints = nodes;
		}
		commitSnap();
		return false;
    }
	/**
	 * Moves a sloped edge, the line y = slope*x + preC, to the parallel line with intercept c.
	 * Each corner on the old line moves to where the new line crosses the line to its partner (0
	 * with 1, 2 with 3), and the gap is measured along x.
	 */
	private boolean snapDiagonal(float slope, float preC, float c) {
        if (candidates.size() == 0) {
        	HashMap<Float, Integer> values = new HashMap<Float, Integer>();
        	List<CollageItemRenderer> elements = layoutManager.getItems();
			if (elements != null) {
				for (CollageItemRenderer renderer : elements) {
					ShapePath shape = renderer.template;
					Iterator<PointF> i = shape.rawPoints.iterator();
					int count = 0;
					while (i.hasNext()) {
						PointF n = i.next();
						// Closeness is measured vertically: the point's y against the line's y at
						// the same x.
						float other = n.x * slope + preC;
						if (Math.abs(n.y - other) < 0.5f) {
							count += 1;
							// count reaches 2 once per shape, so a shape touching the line at only
							// one point is never gathered, although that point is still counted in
							// values.
							if (count == 2) candidates.add(shape);
							if (!values.containsKey(n.y)) {
								values.put(n.y, 1);
							}else {
								int value = values.get(n.y);
								value += 1;
								values.put(n.y, value);
							}
						}
					}
				}
			}
			// keep only the shapes connected to the edge's end points
			HashSet<ShapePath> newCandidates = new HashSet<ShapePath>();
			HashSet<PointF> nodes = new HashSet<PointF>();
			nodes.add(startPoint);
			nodes.add(endPoint);
			int candidateCount = candidates.size();
			int oldsize, newsize;
			do {
				oldsize = newCandidates.size();
				for (ShapePath shape : candidates) {
					boolean added = false;
					Iterator<PointF> i = shape.rawPoints.iterator();
					while (i.hasNext()) {
						PointF n = i.next();
						if (!added) {
							for (PointF other : nodes) {
								if ((Math.abs(n.x - other.x) < 0.5f) && (Math.abs(n.y - other.y) < 0.5f)) {
									newCandidates.add(shape);
									added = true;
									break;
								}
							}
						}
					}
					if (added) {
						for (PointF n : shape.rawPoints) {
							nodes.add(n);
						}
					}
				}
				newsize = newCandidates.size();
				candidates.removeAll(newCandidates);
			}while (newsize != candidateCount && oldsize != newsize);
			candidates = newCandidates;
			Iterator<Float> i = values.keySet().iterator();
			PointF node1, node2;
			// node1 is the end with the smaller y, so the junction tests work for either point
			// order.
			if (startPoint.y > endPoint.y) {
				node1 = endPoint;
				node2 = startPoint;
			}else {
				node1 = startPoint;
				node2 = endPoint;
			}
			while (i.hasNext()) {
				float value = i.next();
                if (values.get(value) == 4) {
                    for (float other : values.keySet()) {
                        if (value <= node1.y && other < value) {
                            HashSet<ShapePath> remove = new HashSet<ShapePath>();
                            for (ShapePath shape : candidates) {
                                for (PointF node : shape.rawPoints) {
                                    // Here the y match is exact float equality, and closed shapes
                                    // are pruned too, unlike in the axis-aligned routines.
                                    if (node.y == other) {
                                        remove.add(shape);
                                        break;
                                    }
                                }
                            }
                            candidates.removeAll(remove);
                        }
                        if (value >= node2.y && other > value) {
                            HashSet<ShapePath> remove = new HashSet<ShapePath>();
                            for (ShapePath shape : candidates) {
                                for (PointF node : shape.rawPoints) {
                                    if (node.y == other) {
                                        remove.add(shape);
                                        break;
                                    }
                                }
                            }
                            candidates.removeAll(remove);
                        }
                    }
                }
            }
        }

        ArrayList<PointF> moved = new ArrayList<PointF>();
        ArrayList<PointF> saved = new ArrayList<PointF>();
        savePoints(moved, saved);
        for (ShapePath shape : candidates) {
        	ArrayList<PointF> nodes = shape.getRawPoints();
        	PointF node1 = nodes.get(0);
        	PointF node2 = nodes.get(1);
        	PointF node3 = nodes.get(2);
        	PointF node4 = nodes.get(3);
        	float value = node1.x * slope + preC;
        	if (Math.abs(node1.y - value) < 0.5f) {
        		if (snapPointToLine(node1, node2, slope, c)) { restorePoints(moved, saved); return true; }
        	}
        	value = node2.x * slope + preC;
        	if (Math.abs(node2.y - value) < 0.5f) {
        		if (snapPointToLine(node2, node1, slope, c)) { restorePoints(moved, saved); return true; }
        	}
        	value = node3.x * slope + preC;
        	if (Math.abs(node3.y - value) < 0.5f) {
        		if (snapPointToLine(node3, node4, slope, c)) { restorePoints(moved, saved); return true; }
        	}
        	value = node4.x * slope + preC;
        	if (Math.abs(node4.y - value) < 0.5f) {
        		if (snapPointToLine(node4, node3, slope, c)) { restorePoints(moved, saved); return true; }
        	}
        	shape.tempPoints = nodes;
        }
        commitSnap();
		return false;
    }
    /**
     * Same as snapDiagonal, except that corner 0 pairs with 3 and corner 1 with 2, and the gap to
     * the partner is measured along y.
     */
    private boolean snapDiagonalAlt(float slope, float preC, float c) {
        if (candidates.size() == 0) {
        	HashMap<Float, Integer> values = new HashMap<Float, Integer>();
			List<CollageItemRenderer> elements = layoutManager.getItems();
			if (elements != null) {
				for (CollageItemRenderer renderer : elements) {
					ShapePath shape = renderer.template;
					Iterator<PointF> i = shape.rawPoints.iterator();
					int count = 0;
					while (i.hasNext()) {
						PointF n = i.next();
						float other = n.x * slope + preC;
						if (Math.abs(n.y - other) < 0.5f) {
							count += 1;
							if (count == 2) candidates.add(shape);
							if (!values.containsKey(n.y)) {
								values.put(n.y, 1);
							}else {
								int value = values.get(n.y);
								value += 1;
								values.put(n.y, value);
							}
						}
					}
				}
			}
			
			// keep only the shapes connected to the edge's end points
			HashSet<ShapePath> newCandidates = new HashSet<ShapePath>();
			HashSet<PointF> nodes = new HashSet<PointF>();
			nodes.add(startPoint);
			nodes.add(endPoint);
			int candidateCount = candidates.size();
			int oldsize, newsize;
			do {
				oldsize = newCandidates.size();
				for (ShapePath shape : candidates) {
					boolean added = false;
					Iterator<PointF> i = shape.rawPoints.iterator();
					while (i.hasNext()) {
						PointF n = i.next();
						if (!added) {
							for (PointF other : nodes) {
								if ((Math.abs(n.x - other.x) < 0.5f) && (Math.abs(n.y - other.y) < 0.5f)) {
									newCandidates.add(shape);
									added = true;
									break;
								}
							}
						}
					}
					if (added) {
						for (PointF n : shape.rawPoints) {
							nodes.add(n);
						}
					}
				}
				newsize = newCandidates.size();
				candidates.removeAll(newCandidates);
			}while (newsize != candidateCount && oldsize != newsize);
			candidates = newCandidates;
			Iterator<Float> i = values.keySet().iterator();
			
			PointF node1, node2;
			if (startPoint.y > endPoint.y) {
				node1 = endPoint;
				node2 = startPoint;
			}else {
				node1 = startPoint;
				node2 = endPoint;
			}
			while (i.hasNext()) {
				float value = i.next();
                if (values.get(value) == 4) {
                    for (float other : values.keySet()) {
                        if (value <= node1.y && other < value) {
                            HashSet<ShapePath> remove = new HashSet<ShapePath>();
                            for (ShapePath shape : candidates) {
                                for (PointF node : shape.rawPoints) {
                                    if (node.y == other) {
                                        remove.add(shape);
                                        break;
                                    }
                                }
                            }
                            candidates.removeAll(remove);
                        }
                        if (value >= node2.y && other > value) {
                            HashSet<ShapePath> remove = new HashSet<ShapePath>();
                            for (ShapePath shape : candidates) {
                                for (PointF node : shape.rawPoints) {
                                    if (node.y == other) {
                                        remove.add(shape);
                                        break;
                                    }
                                }
                            }
                            candidates.removeAll(remove);
                        }
                    }
                }
            }
        }

        ArrayList<PointF> moved = new ArrayList<PointF>();
        ArrayList<PointF> saved = new ArrayList<PointF>();
        savePoints(moved, saved);
        for (ShapePath shape : candidates) {
        	ArrayList<PointF> nodes = shape.getRawPoints();
        	PointF node1 = nodes.get(0);
        	PointF node2 = nodes.get(1);
        	PointF node3 = nodes.get(2);
        	PointF node4 = nodes.get(3);
        	float value = node1.x * slope + preC;
        	if (Math.abs(node1.y - value) < 0.5f) {
        		if (snapPointToLineVertical(node1, node4, slope, c)) { restorePoints(moved, saved); return true; }
        	}
        	value = node2.x * slope + preC;
        	if (Math.abs(node2.y - value) < 0.5f) {
        		if (snapPointToLineVertical(node2, node3, slope, c)) { restorePoints(moved, saved); return true; }
        	}
        	value = node3.x * slope + preC;
        	if (Math.abs(node3.y - value) < 0.5f) {
        		if (snapPointToLineVertical(node3, node2, slope, c)) { restorePoints(moved, saved); return true; }
        	}
        	value = node4.x * slope + preC;
        	if (Math.abs(node4.y - value) < 0.5f) {
        		if (snapPointToLineVertical(node4, node1, slope, c)) { restorePoints(moved, saved); return true; }
        	}
        	shape.tempPoints = nodes;
        }
        commitSnap();
		return false;
    }
    /**
     * Moves node1 to x in place. If the edge to node2 is sloped, node1 slides along it so both
     * points stay on the same line. delta is the gap left toward node2 and turns negative if node1
     * passes it. Example: node1 (30,10), node2 (60,10), x 50, snapDistance 12: delta is 10, so the
     * result is true. When deltaX is 0 the slope is unused, and delta is node1.x - node2.x.
     */
    private boolean snapPointX(PointF node1, PointF node2, float x) {
    	float deltaX = node2.x - node1.x;
    	float deltaY = node2.y - node1.y;
        float slope = deltaY / deltaX;
        float preC  = node1.y - slope * node1.x;
        node1.x = x;
        if (deltaX != 0.0f && deltaY != 0.0f) {
        	node1.y = slope * node1.x + preC;
        }
        float delta;
        if (deltaX > 0.0f) {
        	delta = node2.x - node1.x;
        } else {
            delta = node1.x - node2.x;
        }
        if (delta < snapDistance) return true;
        return false;
    }
    /**
     * Mirror of snapPointX on y: node1 takes y, and if the edge is sloped its x is solved from the
     * line to node2. Example: node1 (10,20), node2 (30,60), y 30: slope 2, preC 0, node1 becomes
     * (15,30); deltaY 40 > 0, so delta is 30.
     */
    private boolean snapPointY(PointF node1, PointF node2, float y) {
        float deltaX = node2.x - node1.x;
        float deltaY = node2.y - node1.y;
        float slope = deltaY / deltaX;
        float preC  = node1.y - slope * node1.x;
        node1.y = y;
        if (deltaX != 0.0f && deltaY != 0.0f) {
            node1.x = (node1.y - preC) / slope;
        }
        float delta;
        if (deltaY > 0.0f) {
            delta = node2.y - node1.y;
        } else {
            delta = node1.y - node2.y;
        }
        if (delta < snapDistance) return true;
        return false;
    }
    /**
     * Moves p onto y = slope*x + c along the line through p and q. It keeps x when q is straight
     * above or below, keeps y when q is level, and otherwise solves both line equations for the
     * crossing. Example: slope 1, c 10, p (20,20), q (40,20): p becomes (10,20), and delta 30 is
     * not below 12, so false.
     */
    private boolean snapPointToLine(PointF p, PointF q, float slope, float c) {
    	float deltaX = q.x - p.x;
    	float deltaY = q.y - p.y;
    	if (deltaX == 0.0f) p.y = slope * p.x + c;
    	else if (deltaY == 0.0f) p.x = (p.y - c) / slope;
    	else {
    		// v is the p-q slope; setting v*x + (p.y - v*p.x) equal to slope*x + c gives the
    		// crossing x.
    		float v = deltaY / deltaX;
    		p.x = (p.y - v * p.x - c) / (slope - v);
    		p.y = slope * p.x + c;
    	}
    	float delta;
        if (deltaX > 0.0f) delta = q.x - p.x;
        else delta = p.x - q.x;
        if (delta < snapDistance) return true;
        return false;
    }
    /**
     * Same move as snapPointToLine; only the gap to q is measured along y, for the partners used
     * by snapDiagonalAlt.
     */
    private boolean snapPointToLineVertical(PointF p, PointF q, float slope, float c) {
    	float deltaX = q.x - p.x;
    	float deltaY = q.y - p.y;
    	if (deltaX == 0.0f) p.y = slope * p.x + c;
    	else if (deltaY == 0.0f) p.x = (p.y - c) / slope;
    	else {
    		float v = deltaY / deltaX;
    		p.x = (p.y - v * p.x - c) / (slope - v);
    		p.y = slope * p.x + c;
    	}
    	float delta;
        if (deltaY > 0.0f) delta = q.y - p.y;
        else delta = p.y - q.y;
        if (delta < snapDistance) return true;
        return false;
    }
    
    /**
     * For each shape, rebuilds points from rawPoints through its bounding box, then marks the
     * container layout resized once for the whole batch.
     */
    private void updateShapes(HashSet<ShapePath> shapes) {
    	for (ShapePath shape : shapes) {
    		// Cleared first so points mirrors only the current rawPoints.
    		shape.points.clear();
    		// Bounds start at max 0 and min 100, the ends of the percent range, so each point
    		// inside that range replaces them.
    		float maxX = 0.0f, minX = 100.0f, maxY = 0.0f, minY = 100.0f;
    		for (PointF node : shape.rawPoints) {
    			if (node.x > maxX) maxX = node.x;
    			if (node.x < minX) minX = node.x;
    			if (node.y > maxY) maxY = node.y;
    			if (node.y < minY) minY = node.y;
    		}
    		fillShapeGeometry(shape, maxX, minX, maxY, minY);
    	}
    	ImageContainer.getInstance().setLayoutResized(true);
    }
    /**
     * Stores width and height in maxX/maxY and the box corner in minX/minY, and rebuilds points
     * relative to that corner. lastPoint is the vertex average for closed shapes and the box
     * centre for open ones. Example: (10,20),(40,20),(40,50),(10,50) give maxX 30, maxY 30, minX
     * 10, minY 20, points (0,0) to (30,30), lastPoint (15,15).
     */
    private void fillShapeGeometry(ShapePath shape, float maxX, float minX, float maxY, float minY) {
    	shape.maxX = (maxX - minX);
		shape.maxY = (maxY - minY);
		shape.minX = minX;
		shape.minY = minY;
		if (shape.closed) {
			float sx = 0.0f, sy = 0.0f;
			for (PointF raw : shape.rawPoints) {
				PointF node = new PointF(raw.x - minX, raw.y - minY);
				sx += node.x;
				sy += node.y;
				shape.points.add(node);
			}
			final int pointCount = shape.rawPoints.size();
			shape.lastPoint = new PointF(sx / (float)pointCount, sy / (float)pointCount);
		}else {
			for (PointF raw : shape.rawPoints) {
				shape.points.add(new PointF(raw.x - minX, raw.y - minY));
			}
			shape.lastPoint = new PointF(shape.maxX / 2.0f, shape.maxY / 2.0f);
		}
    }
    
    /**
     * Copies each candidate's edited points back as its raw points and clears tempPoints, then
     * recomputes geometry and tells the layout, which lays its cells out again. A candidate skipped
     * by an early true return keeps whatever tempPoints it had.
     */
    private void commitSnap() {
    	for (ShapePath shape : candidates) {
    		shape.rawPoints = shape.tempPoints;
    		shape.tempPoints = null;
    	}
    	lastSnapEdge = snapEdge;
    	// Geometry is rebuilt from the rawPoints installed by the loop above, so this must come
    	// after it.
    	updateShapes(candidates);
    	lastSnapEdge = snapEdge;
    	layoutManager.onItemSelected(1);
    }  
}
