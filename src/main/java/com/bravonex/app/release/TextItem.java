/*
 * Draws one text item on the editor canvas and keeps its style, layout and transform together.
 * Style setters change the paint or fields and then either call applyPadding, which lays the text
 * out again, resizes the box, drops the cached bitmap and refreshes the matrix, or only call
 * recycleCache when the size cannot change. drawText and buildCacheBitmap lay out lazily when the
 * text differs from the last laid-out one, then paint the backgrounds, an optional stroke pass and
 * the fill pass. A chosen path wins over a curve, and both replace the box size of the plain
 * lines. getTextAttributes and applyAttrib carry the style to and from TextLayerParams with
 * matching codes.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.TextView;

import com.bravonex.baselib.bitmap.BitmapUtils;
import com.bravonex.app.release.model2.TextLayerParams;
import com.bravonex.baselib.resourcemap.TextSelectionColor;
import com.caverock.androidsvg.SVG;

import java.util.ArrayList;
import com.bravonex.app.release.textitem.TextEditable;
import com.bravonex.app.release.textitem.TextItem2;

/**
 * A text on the canvas: the text laid out in lines (wrapped at wrapWidth when set) with its
 * colour, stroke, shadow, spacing and alignment, on an optional background, moved, scaled and
 * turned like the other items. Its translation is the top-left of the text box; cacheBitmap holds
 * the rendered box of renderText. A curved text runs along a circular arc of curve/1000
 * of a full circle (up for a positive curve, down for a negative one); a text on a path runs along
 * the chosen path, scaled to the text's width.
 */
public class TextItem extends BaseItem implements TextItem2, BaseItem.ItemCallback {
    /**
     * Set through setDrawFailed and setLayoutFailed.
     */
    public boolean drawFailed;
    /**
     * Null means stale: recycleCache recycles and clears it on every layout or style change, and
     * buildCacheBitmap makes it again at the item's unturned size.
     */
    public Bitmap cacheBitmap;
    /** The text's turn alone, which the canvas uses to place its wrap handle at the box's right middle. */
    public Matrix textMatrix = new Matrix();
    /**
     * Copied to copies by copyStateTo.
     */
    public String label;
    public String fontName;
    /**
     * 3 fills the whole box with layoutBackgroundColor; 2 fills each laid-out line's rectangle
     * with lineBackgroundColor.
     */
    public int backgroundMode;
    /**
     * 1, together with backgroundVisible, draws the panel background (bgIndex or bgBitmap);
     * updateBackground sets it and clearBg resets it to 0.
     */
    public int backgroundEnabled;
    public boolean backgroundVisible;
    public int backgroundType;
    public int backgroundKind;
    public String backgroundPath;
    /**
     * Content width the lines wrap at, in unscaled box pixels; 0 or less means no wrapping.
     */
    public float wrapWidth;
    /**
     * The base a wrap drag adds to, captured by setWrapping(true) and kept in step by applyAttrib.
     */
    public float lastWrapWidth;
    /**
     * The last drag distance passed to setWrapWidth, in screen pixels.
     */
    public float wrapOffset;
    /** The item's text attributes; their listener hears every change. */
    public TextLayerParams textLayerParams;
    /** The attributes captured after the item was set up, to return to. */
    public TextLayerParams savedState;
    public TextLayerParams defaultState;
    /**
     * The font's position in the font list plus one, or -1 for the default typeface; with an empty
     * fontPath, 0 or less asks for the default typeface.
     */
    public int fontIndex = -1;
    /**
     * 1 stretches the image background over the box; any other value tiles it.
     */
    public int bgType = 2;
    public int bgColor = 2;
    /**
     * Group and place of the last pattern chosen with setPatternBg.
     */
    public int bgPattern0;
    public int bgPattern1;
    /**
     * Stored from setImageBg along with bgProductId.
     */
    public int bgValueType = 4;
    public String bgProductId = "";
    /** The box's background from the background panel: a colour (bgIndex) or a bitmap, tiled or not. */
    public int bgIndex = 0x80000000;
    public Bitmap bgBitmap;
    public boolean isTiledBg;

    /**
     * Holds the text size, colour, alpha, typeface, letter spacing and shadow layer; drawBox
     * borrows it for the stroke pass and resets it to FILL afterwards.
     */
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The selection outline drawn by drawBorder.
     */
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Margin of 8dp on every side of the laid-out text, counted in the item's width and height.
     */
    private final float padding;
    /**
     * Never null: every setter in this class swaps a null for an empty string.
     */
    private String text = "";
    private String fontPath = "";
    /**
     * The last layout; laidOutText records the text it was built from so isTextApplied can spot a
     * text changed since.
     */
    protected StaticLayout layout;
    private String laidOutText;
    /**
     * Drives the StaticLayout; gravity drives a TextView in applyTo, and setGravity keeps the two
     * in step.
     */
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private int gravity = Gravity.CENTER;
    /**
     * A multiplier, passed to StaticLayout as its line spacing factor with no extra added.
     */
    private float lineSpacing = 1f;
    /**
     * Kept equal to the base scale by the setScale overrides, so the text is never stretched.
     */
    private float scaleY = 1f;
    private int strokeColor = Color.BLACK;
    /**
     * In pixels; above 0 turns on the stroke pass, and getStrokeScale ties it to the text size.
     */
    private float strokeWidth;
    private int shadowColor = Color.BLACK;
    /**
     * Radius and the two offsets together decide isShadowEnabled: any of them non-zero counts as
     * on.
     */
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private boolean wrapping;
    /**
     * Set by setEditMode and read by isEditing.
     */
    private boolean editing;
    private boolean fixedText;
    private boolean highlighted;
    private boolean underlined;
    /**
     * Returned by both getTextMode and getItemType and copied to copies.
     */
    private int textMode;
    private TextView attachedView;
    private int alignMode;
    /**
     * A negative pivot stands for the box's centre, worked out again after every resize.
     */
    private float pivotX = -1f;
    private float pivotY = -1f;
    /**
     * Converts between dp and pixels for the text size.
     */
    private final float density;
    /**
     * The typeface before the bold/italic style, so setTextStyle can restyle from it without
     * stacking styles.
     */
    private Typeface baseTypeface;
    private int textStyle;
    /**
     * Remembered because paint.setColor replaces the alpha; setColor puts it back.
     */
    private int textAlpha = 255;
    /**
     * Starts with an alpha of 0 (the value 1 has no alpha bits), so drawBox paints no box or line
     * background until a colour is set.
     */
    private int layoutBackgroundColor = 1;
    private int lineBackgroundColor = 1;
    /**
     * Each selection's range is (start, length); styledText clamps both to the text.
     */
    private ArrayList<TextSelectionColor> textSelections;
    /**
     * Thousandths of a full circle, -1000..1000; positive bends up, negative down, 0 is straight.
     */
    private int curve;
    /**
     * Whether the curve tools apply; setCurveArc clears it for a zero curve and applySvg clears it
     * for a path.
     */
    private boolean curveEnabled;
    private String svgKey;
    private SVG svg;
    /**
     * When set, applyPadding lays the text along it and ignores curve.
     */
    private Path svgPath;
    /** The line the text runs along in box space (curve or path), or null for laid-out lines. */
    private Path textPath;
    /**
     * Vertical offset handed to drawTextOnPath: 0 on a curve, the glyph centre on a path.
     */
    private float textPathOffset;
    private boolean textChanged;
    /**
     * The three flags feed canContinueEditing.
     */
    private boolean outOfMemory;
    private boolean textOutOfMemory;
    private boolean styleOutOfMemory;
    /** The text laid out in lines (also for curved and path texts). */
    public Layout mTextLayout;
    /** Width of the widest laid-out line. */
    public float mTextWidth;
    public TextLayerParams mInitialState;

    /**
     * fixedText is set after the shared constructor runs; no layout is made here, so drawText lays
     * out on first use.
     */
    public TextItem(Context context, boolean fixedText) {
        this(context);
        this.fixedText = fixedText;
    }

    /**
     * setText lays the text out, so the item has a size right away.
     */
    public TextItem(Context context, String text) {
        this(context);
        setText(text);
    }

    public TextItem(Context context, String text, boolean fixedText) {
        this(context, text);
        this.fixedText = fixedText;
    }

    /**
     * The text size (28dp), padding (8dp) and outline width (2dp) scale with the screen density;
     * the layout stays null until applyPadding runs.
     */
    public TextItem(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        padding = 8 * density;
        paint.setTextSize(28 * density);
        paint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);
        outlinePaint.setColor(0xff3c64d5);
    }

    // ---- layout

    private int layoutWidth() {
        // With wrapping the width is wrapWidth, but never narrower than the text size: at 56px
        // text a wrapWidth of 30 gives 56.
        if (wrapWidth > 0) {
            return (int) Math.max(paint.getTextSize(), wrapWidth);
        }
        // Without wrapping, the widest hard line sets the width; the minimum of 1 keeps
        // StaticLayout's width positive for an empty text.
        int width = 1;
        // The -1 limit keeps trailing empty lines, so "ab\n" measures both "ab" and "".
        for (String line : text.split("\n", -1)) {
            width = Math.max(width, (int) Math.ceil(paint.measureText(line)) + 1); // the line breaker sums the words a little wider
        }
        return width;
    }

    /** The text with the colours of its selections. */
    private CharSequence styledText() {
        // A plain string is enough when no selection colours any range.
        if (textSelections == null || textSelections.isEmpty()) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        for (TextSelectionColor selection : textSelections) {
            // Start is clamped into the text and end is start plus length, clamped to the text and
            // never before start: for a 5-letter text, range (3, 4) colours 3..5.
            int start = Math.max(0, Math.min(selection.getRange().getFirst(), text.length()));
            int end = Math.max(start, Math.min(start + selection.getRange().getSecond(), text.length()));
            // Selections without valid data, or whose clamped range is empty, are skipped.
            if (selection.getValidData() && end > start) {
                spannable.setSpan(new ForegroundColorSpan(selection.getColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /** Lays the text out again and sizes the item to it. */
    public void applyPadding() {
        // No extra line spacing is added and no font padding is included, so the box height
        // follows the font's ascent and descent.
        layout = new StaticLayout(styledText(), paint, layoutWidth(), alignment, lineSpacing, 0f, false);
        laidOutText = text;
        mTextLayout = layout;
        mTextWidth = 0;
        // mTextWidth is the widest drawn line, which can be narrower than the layout width.
        for (int i = 0; i < layout.getLineCount(); i++) {
            mTextWidth = Math.max(mTextWidth, layout.getLineWidth(i));
        }
        float w = layout.getWidth() + 2 * padding;
        float h = layout.getHeight() + 2 * padding;
        // Cleared first, so a text with neither a path nor a curve falls back to its laid-out
        // lines.
        textPath = null;
        // A path wins over a curve; either one returns its own bounds, which replace the line box
        // before padding is added.
        RectF box = svgPath != null ? layoutOnPath() : curve != 0 ? layoutOnCurve() : null;
        if (box != null) {
            w = box.width() + 2 * padding;
            h = box.height() + 2 * padding;
        }
        // The sizes are truncated to whole pixels.
        setItemWidth((int) w);
        setItemHeight((int) h);
        // Nine points as x,y pairs: the four corners and four edge middles clockwise from the
        // top-left, then the centre.
        setSrcPoints(new float[]{0, 0, w / 2, 0, w, 0, w, h / 2, w, h, w / 2, h, 0, h, 0, h / 2, w / 2, h / 2});
        // The canvas points array is reused while it has 18 slots, so readers of getDstPoints keep
        // the same array.
        if (getDstPoints().length != 18) {
            setDstPoints(new float[18]);
        }
        // The old rendering no longer matches the new size, so it is dropped before the matrix is
        // rebuilt.
        recycleCache();
        updateMatrix();
    }

    public boolean isTextApplied() {
        // False before the first layout or after text changed without applyPadding.
        return layout != null && text.equals(laidOutText);
    }

    @Override
    public void updateMatrix() {
        // The matrix scales, then turns, both about the pivot, then moves by translation plus
        // offset, so the translation is where the unturned, unscaled box's top-left sits.
        Matrix m = getMatrix();
        m.reset();
        float px = getPivotX();
        float py = getPivotY();
        m.postScale(getScale(), scaleY, px, py);
        m.postRotate(getRotation(), px, py);
        m.postTranslate(getTranslateX() + getOffsetX(), getTranslateY() + getOffsetY());
        // The turn alone, with no scale or move, for the wrap handle.
        textMatrix.setRotate(getRotation());
        // Refreshes the nine canvas points the hit tests and handles read.
        m.mapPoints(getDstPoints(), getSrcPoints());
    }

    /** Scale, rotation and position of the text box in one step; the text keeps its shape, scaleX sizing both axes. */
    public void setTransform(float scaleX, float scaleY, float degrees, float x, float y) {
        // setScale also sets scaleY, which is why the scaleY argument has no effect.
        setScale(scaleX);
        setRotation(degrees);
        setTranslateX(x);
        setTranslateY(y);
        updateMatrix();
    }

    public void applyTransform(float scaleX, float scaleY, float degrees, float x, float y) {
        setTransform(scaleX, scaleY, degrees, x, y);
    }

    @Override
    public void translate(float dx, float dy) {
        setTranslateX(getTranslateX() + dx);
        setTranslateY(getTranslateY() + dy);
        updateMatrix();
    }

    /** Scales x and y alike. */
    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        scaleY = scale;
    }

    @Override
    public boolean scaleBy(float factor) {
        // The new y scale is worked out before setScale overwrites scaleY, then written back:
        // scale 2 times factor 1.5 leaves both at 3.
        float newScaleY = scaleY * factor;
        setScale(getScale() * factor);
        scaleY = newScaleY;
        // Records the scale the gesture ended on.
        setLastScale(getScale());
        updateMatrix();
        return true;
    }

    // ---- drawing

    public void drawText(Canvas canvas) {
        // Lays out lazily when the text changed since the last layout.
        if (!isTextApplied()) {
            applyPadding();
        }
        // Rebuilt here so transform fields changed without updateMatrix still take effect.
        updateMatrix();
        canvas.save();
        canvas.concat(getMatrix());
        drawBox(canvas);
        canvas.restore();
    }

    private void drawBox(Canvas canvas) {
        // Draw order: the panel background over the whole box, then the mode 3 box colour, then
        // (in text space) the mode 2 line colours, then the stroke pass and the fill pass.
        if (backgroundEnabled == 1 && backgroundVisible) {
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (bgBitmap == null) {
                bg.setColor(bgIndex);
                canvas.drawRect(0, 0, getItemWidth(), getItemHeight(), bg);
            } else if (isTiledBg) {
                bg.setShader(new BitmapShader(bgBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                canvas.drawRect(0, 0, getItemWidth(), getItemHeight(), bg);
            } else {
                canvas.drawBitmap(bgBitmap, null, new RectF(0, 0, getItemWidth(), getItemHeight()), bg);
            }
        }
        if (backgroundMode == 3 && Color.alpha(layoutBackgroundColor) > 0) {
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(layoutBackgroundColor);
            canvas.drawRect(0, 0, getItemWidth(), getItemHeight(), bg);
        }
        // From here on, drawing is in layout space; the curve and path lines were shifted to start
        // at this origin.
        canvas.translate(padding, padding);
        // Line rectangles follow the laid-out lines, so they are skipped when the text runs along
        // a curve or path.
        if (backgroundMode == 2 && Color.alpha(lineBackgroundColor) > 0 && textPath == null) {
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(lineBackgroundColor);
            for (int i = 0; i < layout.getLineCount(); i++) {
                canvas.drawRect(layout.getLineLeft(i), layout.getLineTop(i), layout.getLineRight(i), layout.getLineBottom(i), bg);
            }
        }
        // The stroke pass draws the same glyphs outlined in strokeColor first; the fill pass on
        // top covers the inner half of the centred stroke.
        if (strokeWidth > 0) {
            // The fill colour, including its alpha, is saved and restored around the stroke pass.
            int color = paint.getColor();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            drawContent(canvas);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
        }
        drawContent(canvas);
    }

    private void drawContent(Canvas canvas) {
        if (textPath != null) {
            // On a path all lines join into one, with newlines turned into spaces.
            canvas.drawTextOnPath(text.replace('\n', ' '), textPath, 0f, textPathOffset, paint);
        } else {
            layout.draw(canvas);
        }
    }

    // ---- curve and path

    /** The text as one line along an arc of curve/1000 of a circle; returns its box. */
    private RectF layoutOnCurve() {
        // Newlines become spaces because the arc carries only one line.
        String line = text.replace('\n', ' ');
        // The width is at least 1 so the radius below never becomes 0.
        float textWidth = Math.max(1f, paint.measureText(line));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Sweep in degrees: |curve| × 0.36, capped at 990 so the arc stops at 356.4° and never
        // closes. Curve 500 gives 180°.
        float sweep = Math.min(Math.abs(curve), 990) * 0.36f;
        // The radius makes the arc as long as the text: 300px of text over 180° gives 300 / π ≈
        // 95.5.
        float radius = (float) (textWidth / Math.toRadians(sweep));
        // Positive curves centre the arc on the top (-90°) and run clockwise; negative ones centre
        // it on the bottom (90°) and run back, so both read left to right. For 180° the first goes
        // from 180° over the top to 360°, the second from 180° under the bottom to 0°.
        float start = curve > 0 ? -90 - sweep / 2 : 90 + sweep / 2;
        Path path = new Path();
        path.addArc(new RectF(-radius, -radius, radius, radius), start, curve > 0 ? sweep : -sweep);
        // Glyphs stand outside the arc when it bends up and inside when it bends down.
        float outer = curve > 0 ? radius - fm.ascent : radius + fm.descent;
        float inner = curve > 0 ? radius - fm.descent : radius + fm.ascent;
        // Starts inverted, so the first union sets the bounds.
        RectF box = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        // The bounds are approximate: 49 angles along the arc at the inner and outer glyph radius.
        for (int i = 0; i <= 48; i++) {
            double angle = Math.toRadians(start + (curve > 0 ? sweep : -sweep) * i / 48f);
            for (float r : new float[]{inner, outer}) {
                float x = (float) (r * Math.cos(angle));
                float y = (float) (r * Math.sin(angle));
                box.union(x, y);
            }
        }
        // Moves the arc so the box's top-left becomes the origin the text is drawn from.
        path.offset(-box.left, -box.top);
        textPath = path;
        // Glyphs stand on the arc as their baseline.
        textPathOffset = 0f;
        return box;
    }

    /** The text as one line along the chosen path, scaled to the text's width; returns its box. */
    private RectF layoutOnPath() {
        String line = text.replace('\n', ' ');
        // Works on a copy, so the chosen path itself stays unscaled.
        float textWidth = Math.max(1f, paint.measureText(line));
        Path path = new Path(svgPath);
        // Scales the path evenly so its length equals the text width: a 600px path under 300px of
        // text is halved. A path of length 0 is left as it is.
        float length = new PathMeasure(path, false).getLength();
        if (length > 0) {
            Matrix m = new Matrix();
            m.setScale(textWidth / length, textWidth / length);
            path.transform(m);
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Half the line height; the bounds grow by it on every side so glyphs centred on the path
        // fit inside.
        float half = (fm.descent - fm.ascent) / 2f;
        RectF box = new RectF();
        path.computeBounds(box, true);
        box.inset(-half, -half);
        path.offset(-box.left, -box.top);
        textPath = path;
        // Centres the glyphs on the path.
        textPathOffset = -(fm.ascent + fm.descent) / 2f;
        return box;
    }

    /** The line the text runs along in box space, or null for laid-out lines. */
    public Path getTextPath() {
        return textPath;
    }

    public int getCurve() {
        return curve;
    }

    /** Bends the text by value/1000 of a circle (-1000..1000); a curve replaces a path. */
    public void setCurve(int value, boolean refresh) {
        // The value is clamped and the curve turned on; any path is dropped.
        curve = Math.max(-1000, Math.min(1000, value));
        curveEnabled = true;
        svgKey = null;
        svg = null;
        svgPath = null;
        // With refresh false the new curve shows only after the next applyPadding, since drawText
        // lays out again only for a changed text.
        if (refresh) {
            applyPadding();
        }
    }

    /** The curve of a template, in thousandths of a circle; 0 leaves the text straight. */
    public void setCurveArc(int permille) {
        // setCurve marks the curve available; the next line then clears that for a zero curve, so
        // the order matters.
        setCurve(permille, true);
        curveEnabled = permille != 0;
    }

    public boolean isCurveAvailable() {
        return curveEnabled;
    }

    /** A text on a path keeps its path until a curve is chosen. */
    public boolean isCurveLocked() {
        return hasSvg();
    }

    /** Runs the text along path (the path of svg, under key); a null path makes it straight again. */
    public void applySvg(String key, SVG svg, Path path, boolean refresh) {
        // The key and svg are kept only together with a path.
        svgKey = path == null ? null : key;
        this.svg = path == null ? null : svg;
        svgPath = path;
        // The curve is zeroed, so a path and a curve never apply at once.
        curve = 0;
        curveEnabled = false;
        if (refresh) {
            applyPadding();
        }
    }

    public boolean hasSvg() {
        return svgPath != null;
    }

    public String getSelectedKey() {
        return svgKey;
    }

    public SVG getSvg() {
        return svg;
    }

    /** The selection outline only. */
    public void drawBorder(Canvas canvas) {
        // Drawn only for the selected item, in the same matrix as the text.
        if (!isSelected()) {
            return;
        }
        updateMatrix();
        canvas.save();
        canvas.concat(getMatrix());
        canvas.drawRect(0, 0, getItemWidth(), getItemHeight(), outlinePaint);
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        // The outline is drawn after the text, so it stays on top.
        drawText(canvas);
        drawBorder(canvas);
    }

    /** Renders the text box into cacheBitmap. */
    public void buildCacheBitmap() {
        if (!isTextApplied()) {
            applyPadding();
        }
        // The old bitmap is recycled first; the new one is drawn without the item's matrix, so it
        // holds the unturned, unscaled box.
        recycleCache();
        // Each side is at least 1 because Bitmap.createBitmap rejects zero sizes.
        cacheBitmap = Bitmap.createBitmap(Math.max(1, getItemWidth()), Math.max(1, getItemHeight()), Bitmap.Config.ARGB_8888);
        drawBox(new Canvas(cacheBitmap));
    }

    private void recycleCache() {
        // Cleared as well, so a recycled bitmap is never drawn again.
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            cacheBitmap.recycle();
        }
        cacheBitmap = null;
    }

    /** Redraws after a change of size or canvas. */
    public void rebuildCanvas() {
        applyPadding();
    }

    public void refreshBackground() {
        recycleCache();
    }

    /** Shows the box's background as set. */
    public void updateBackground() {
        // Turns the panel background on and drops the rendering that lacked it.
        backgroundEnabled = 1;
        backgroundVisible = true;
        recycleCache();
    }

    public void clearBg() {
        backgroundEnabled = 0;
        recycleCache();
    }

    /** A colour background. */
    public void setBgIndex(int color) {
        // The bitmap is cleared so drawBox uses the colour.
        bgIndex = color;
        bgBitmap = null;
        updateBackground();
    }

    public void applyBgIndex() {
        setBgIndex(bgIndex);
    }

    /** A built-in pattern: group 2 or 3 (the two pattern packs), and its place in the pack. */
    public void setPatternBg(int group, int position) {
        // Sets the tile only; the background shows once updateBackground turns it on.
        bgPattern0 = group;
        bgPattern1 = position;
        bgBitmap = BackgroundImageView.patternTile(getContext(), group, position);
        isTiledBg = true;
    }

    /** An image of a background pack; bgType 1 fills the box, else it is tiled. */
    public void setImageBg(String path, int type, int valueType, String productId) {
        // The image is decoded from path, turned upright by BitmapUtils and kept in bgBitmap.
        bgType = type;
        bgValueType = valueType;
        bgProductId = productId;
        isTiledBg = type != 1;
        bgBitmap = BitmapUtils.getInstance().correctOrientation(BitmapFactory.decodeFile(path), path);
    }

    public void refreshWipeout() {
        recycleCache();
    }

    @Override
    public void refresh() {
        applyPadding();
    }

    @Override
    public void recycleBitmap() {
        recycleCache();
    }

    // ---- state

    public void setDrawFailed(boolean failed) {
        drawFailed = failed;
    }

    public void setRetryDraw(boolean retry) {
        // A retry drops the cached rendering so the next build starts fresh.
        if (retry) {
            recycleCache();
        }
    }

    @Override
    public void setEditMode(boolean editing) {
        this.editing = editing;
    }

    @Override
    public void setSelectMode(boolean selected) {
        setSelected(selected);
    }

    /** Draws the text box on canvas and returns it as a bitmap. */
    public Bitmap renderText(Canvas canvas) {
        // The returned bitmap stays the item's own: the next layout or style change recycles it.
        buildCacheBitmap();
        canvas.drawBitmap(cacheBitmap, 0f, 0f, null);
        return cacheBitmap;
    }

    @Override
    public boolean isEditing() {
        return editing;
    }

    public boolean isFixedText() {
        return fixedText;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /** Whether the text runs along a path. */
    public boolean hasTextPath() {
        return hasSvg();
    }

    public int getTextMode() {
        return textMode;
    }

    /** While the wrap handle is dragged, the drag distance adds to the last wrap width. */
    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
        if (wrapping) {
            // The base is the shown layout width (the wrap width or the widest line), so the first
            // drag starts from what is on screen.
            lastWrapWidth = layout != null ? layout.getWidth() : layoutWidth();
        }
    }

    public void setWrapWidth(float distance) {
        wrapOffset = distance;
        // The drag is in screen pixels, so it is divided by the scale: base 400, drag 100 at scale
        // 2 gives 450. Never below the text size.
        wrapWidth = Math.max(paint.getTextSize(), lastWrapWidth + distance / Math.max(0.01f, getScale()));
        float x = getDstPoints()[0], y = getDstPoints()[1]; // the start edge's corner stays where it is on the canvas
        applyPadding();
        // The resize moves the pivot and so the corners; translating by the corner's shift puts it
        // back.
        translate(x - getDstPoints()[0], y - getDstPoints()[1]);
    }

    public void setText(String text) {
        // Setting a text always lays it out again.
        this.text = text == null ? "" : text;
        applyPadding();
    }

    @Override
    public String getText() {
        return text;
    }

    public int getTextColor() {
        return paint.getColor();
    }

    /** Stroke width over text size. */
    public float getStrokeScale() {
        // Example: a 5.6px stroke on 56px text gives 0.1.
        return strokeWidth / paint.getTextSize();
    }

    public boolean getStrokeEnabled() {
        return strokeWidth > 0;
    }

    public boolean getShadowEnabled() {
        return isShadowEnabled();
    }

    public float getShadowDx() {
        return shadowDx;
    }

    public float getShadowDy() {
        return shadowDy;
    }

    public boolean isWrapEnabled() {
        return wrapWidth > 0;
    }

    public float getWrapLength() {
        return wrapWidth;
    }

    public float getLineSpace() {
        return lineSpacing;
    }

    public float getLetterSpace() {
        return paint.getLetterSpacing();
    }

    public Layout.Alignment getLayoutAlignment() {
        return alignment;
    }


    // ---- state the text and watermark tools set up and copy

    public TextLayerParams getTextItemAttrib() {
        // Created on first use and shared afterwards, so getTextAttributes writes into the same
        // object every time.
        if (textLayerParams == null) {
            textLayerParams = new TextLayerParams();
        }
        return textLayerParams;
    }

    /** A copy of the item's attributes as they are now, marked valid, that later edits leave alone. */
    public TextLayerParams getState() {
        // The shared attributes are filled, marked valid (which lets applyAttrib use the
        // transform), then copied out.
        TextLayerParams state = getTextAttributes();
        state.setValid(true);
        return state.copyAs(TextLayerParams.class);
    }

    public TextLayerParams captureState() {
        return getState();
    }

    public int getItemType() {
        return textMode;
    }

    public int getAlignMode() {
        return alignMode;
    }

    public void setAlignMode(int alignMode) {
        this.alignMode = alignMode;
    }

    /** A copy with this item's text, style, size and place. */
    public TextItem createCopy(Context context) {
        // A new item, then copyStateTo moves style, size, place and flags across.
        TextItem copy = new TextItem(context);
        copyStateTo(context, copy);
        return copy;
    }

    public Object createCopyAny(Context context) {
        return createCopy(context);
    }

    public TextItem duplicateText(Context context) {
        return createCopy(context);
    }

    @Override
    public BaseItem copyItem(Context context) {
        return createCopy(context);
    }

    protected void copyStateTo(Context context, TextItem item) {
        // The style goes first (it sets and lays out the text), then size and transform, then the
        // flags; a fresh TextLayerParams keeps the copy from sharing the source's.
        item.copyStyleFrom(this);
        copyLayoutTo(item);
        item.textMode = textMode;
        item.fixedText = fixedText;
        item.label = label;
        item.textLayerParams = new TextLayerParams();
    }

    public void copyStyleTo(TextItem item) {
        item.copyStyleFrom(this);
    }

    /** Gives item this item's size and place. */
    public void copyLayoutTo(TextItem item) {
        // Canvas size, wrap and pivots are set before the transform so the matrix uses them;
        // applyPadding then sizes the box for the new wrap width.
        item.setCanvasWidth(getCanvasWidth());
        item.setCanvasHeight(getCanvasHeight());
        item.wrapWidth = wrapWidth;
        item.pivotX = pivotX;
        item.pivotY = pivotY;
        item.setTransform(getScale(), scaleY, getRotation(), getTranslateX(), getTranslateY());
        item.applyPadding();
    }

    public void updateContent(String content) {
        setText(content);
    }

    public void setContent(String content) {
        setText(content);
    }

    public String contentText() {
        return text;
    }

    public void refreshLayout() {
        applyPadding();
    }

    public void updateLayout() {
        applyPadding();
    }

    public void updateBounds() {
        updateMatrix();
    }

    /** The rendered text box. */
    public Bitmap getSourceBitmap() {
        return cacheBitmap;
    }

    public void drawStyleText() {
        buildCacheBitmap();
    }

    public int computeLayoutHeight() {
        // 0 before the first layout; otherwise the laid-out height plus both paddings.
        return layout == null ? 0 : (int) (layout.getHeight() + 2 * padding);
    }

    public void setLayoutHeight(int height) {
        setItemHeight(height);
    }

    /** The point of the unscaled box it scales and turns about: its centre unless set. */
    public float getPivotX() {
        // Recomputed from the current size every call, so the default pivot follows resizes.
        return pivotX >= 0 ? pivotX : getItemWidth() / 2f;
    }

    public float getPivotY() {
        return pivotY >= 0 ? pivotY : getItemHeight() / 2f;
    }

    public void setPivotX(float x) {
        pivotX = x;
    }

    public void setPivotY(float y) {
        pivotY = y;
    }

    public void setPosition(float x, float y) {
        setTranslateX(x);
        setTranslateY(y);
        updateMatrix();
    }

    public void initPosition(float x, float y) {
        setPosition(x, y);
    }

    /** The place that centres the text on the canvas. */
    public float getDefaultX() {
        // Example: a 400px item on a 1080px canvas gives 340.
        return (getCanvasWidth() - getItemWidth()) / 2f;
    }

    public float getDefaultY() {
        return (getCanvasHeight() - getItemHeight()) / 2f;
    }

    /** The base transform texts are placed relative to: none. */
    public float baseScale() {
        return 1f;
    }

    public float baseX() {
        return 0f;
    }

    public float baseY() {
        return 0f;
    }

    public float baseRotation() {
        return 0f;
    }

    // ---- fonts and paint

    public boolean shouldApplyDefaultTypeface() {
        // True for no font file and no listed font.
        return fontPath.isEmpty() && fontIndex <= 0;
    }

    public boolean needsDefaultFont() {
        return shouldApplyDefaultTypeface();
    }

    public Typeface loadTypeface(int index) {
        return TextTypefaceUtils.getInstance(getContext()).getTypeface(index);
    }

    public void setTypefaceId(int id) {
        // fontIndex is set even if the font fails to load; a loaded font goes through setTypeface,
        // which sets fontIndex again from its list position.
        fontIndex = id;
        Typeface typeface = loadTypeface(id);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    public void applyFont(int id) {
        setTypefaceId(id);
    }

    public Typeface getTypeface() {
        return paint.getTypeface();
    }

    public void applyTypeface(Typeface typeface) {
        setTypeface(typeface);
    }

    /** A layout of the text in typeface. */
    public StaticLayout createLayout(Typeface typeface) {
        // A copy of the paint, so the item's own typeface stays as it was; the layout uses the
        // plain text without selection colours.
        TextPaint layoutPaint = new TextPaint(paint);
        layoutPaint.setTypeface(typeface);
        return new StaticLayout(text, layoutPaint, layoutWidth(), alignment, lineSpacing, 0f, false);
    }

    /**
     * setColor drops the cache; refresh also lays the text out again.
     */
    public void setTextColor(int color, boolean refresh) {
        setColor(color);
        if (refresh) {
            applyPadding();
        }
    }

    public void initTextColor() {
        setColor(Color.WHITE);
    }

    public int getTextForegroundColor() {
        return paint.getColor();
    }

    public void setTextForegroundColor(int color) {
        setColor(color);
    }

    public int getTextStrokeColor() {
        return strokeColor;
    }

    public void setTextStrokeColor(int color) {
        setStrokeColor(color);
    }

    public int getTextShadowColor() {
        return shadowColor;
    }

    public void setTextShadowColor(int color) {
        setShadowColor(color);
    }

    public float getRadius() {
        return shadowRadius;
    }

    public void setRadius(float radius) {
        // The paint's shadow layer follows only while the shadow is on; otherwise the radius waits
        // for setShadowOffset.
        shadowRadius = radius;
        if (isShadowEnabled()) {
            paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
    }

    public float getShadowOffsetX() {
        return shadowDx;
    }

    public void setShadowOffsetX(float dx) {
        // Stored only; the paint takes the offset at the next setShadowOffset.
        shadowDx = dx;
    }

    public float getShadowOffsetY() {
        return shadowDy;
    }

    public void setShadowOffsetY(float dy) {
        shadowDy = dy;
    }

    public boolean getEnableShadowLayout() {
        return isShadowEnabled();
    }

    public void setEnableShadowLayout(boolean enabled) {
        // Enabling reuses the stored offsets; setShadowOffset supplies a radius of 2 if none is
        // set.
        if (enabled) {
            setShadowOffset(shadowDx, shadowDy);
        } else {
            clearShadow();
        }
    }

    public void setStrokeScale(float scale) {
        // The width follows the text size: 0.1 at 56px text gives a 5.6px stroke.
        setStrokeWidth(scale * paint.getTextSize());
    }

    public int getAlpha() {
        return paint.getAlpha();
    }

    public void setAlpha(int alpha) {
        // Remembered in textAlpha so later colour changes keep it, then the subclass hook runs.
        textAlpha = alpha;
        paint.setAlpha(alpha);
        recycleCache();
        onAlphaChanged(alpha);
    }

    /** Called after the alpha changed. */
    public void onAlphaChanged(int alpha) {
    }

    // ---- TextItem2

    /** The text's size follows its text: it is laid out again, not wrapped at the given width. */
    @Override
    public void setSize(float width, float height) {
        // The given width and height are not used.
        applyPadding();
    }

    @Override
    public TextItem2 create(Context context) {
        // Only the style is copied; the new item keeps its default size and place.
        TextItem item = new TextItem(context);
        item.copyStyleFrom(this);
        return item;
    }

    @Override
    public Layout.Alignment getAlignment() {
        return alignment;
    }

    @Override
    public void setEditable(Editable editable) {
        // Only the editable's characters are taken, not its spans.
        setText(editable.toString());
    }

    @Override
    public void setPoints(PointF topLeft, PointF bottomLeft) {
        // Only the top-left is used; it becomes the translation.
        setTranslateX(topLeft.x);
        setTranslateY(topLeft.y);
        updateMatrix();
    }

    @Override
    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
        applyPadding();
    }

    @Override
    public void setStyleFrom(TextEditable ti) {
        copyStyleFrom(ti);
    }

    @Override
    public void insertText(String str, int index) {
        // The index is clamped into the text: "abc" with "X" at 1 gives "aXbc", and an index past
        // the end appends. A negative index replaces the whole text with str.
        int at = Math.max(0, Math.min(index, text.length()));
        setText(index < 0 ? str : text.substring(0, at) + str + text.substring(at));
    }

    @Override
    public String getFontPath() {
        return fontPath;
    }

    @Override
    public void setFontPath(String fontPath) {
        // A typeface is loaded only when the path names an existing file; otherwise only the path
        // is stored.
        this.fontPath = fontPath == null ? "" : fontPath;
        if (!this.fontPath.isEmpty() && new java.io.File(this.fontPath).isFile()) {
            setTypeface(Typeface.createFromFile(this.fontPath));
        }
    }

    @Override
    public boolean isFlipped() {
        return false;
    }

    @Override
    public boolean isMirrored() {
        return false;
    }

    @Override
    public void copyStyleFrom(TextEditable sourceItem) {
        // Sources that are not a TextItem are ignored.
        if (!(sourceItem instanceof TextItem)) {
            return;
        }
        TextItem source = (TextItem) sourceItem;
        // Paint.set copies the size, colour, alpha, typeface, letter spacing and shadow layer in
        // one step.
        paint.set(source.paint);
        alignment = source.alignment;
        gravity = source.gravity;
        lineSpacing = source.lineSpacing;
        strokeColor = source.strokeColor;
        strokeWidth = source.strokeWidth;
        shadowColor = source.shadowColor;
        shadowRadius = source.shadowRadius;
        shadowDx = source.shadowDx;
        shadowDy = source.shadowDy;
        underlined = source.underlined;
        fontPath = source.fontPath;
        fontName = source.fontName;
        fontIndex = source.fontIndex;
        baseTypeface = source.baseTypeface;
        textStyle = source.textStyle;
        // The curve and path go together, so the copy bends the same way; the path object is
        // shared, and layoutOnPath only reads it.
        curve = source.curve;
        curveEnabled = source.curveEnabled;
        svgKey = source.svgKey;
        svg = source.svg;
        svgPath = source.svgPath;
        // Set last, so one layout takes in every copied field.
        setText(source.text);
    }

    @Override
    public void applyTo(TextView targetTextView) {
        targetTextView.setText(text);
        targetTextView.setTextColor(paint.getColor());
        targetTextView.setTypeface(paint.getTypeface());
        targetTextView.setGravity(gravity);
        // No extra spacing, lineSpacing as the multiplier, as in the StaticLayout.
        targetTextView.setLineSpacing(0f, lineSpacing);
        // The shadow goes across even when off; a 0 radius shows none.
        targetTextView.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
    }

    @Override
    public void applyStyle() {
        // The attached view takes the style before the item lays itself out.
        if (attachedView != null) {
            applyTo(attachedView);
        }
        applyPadding();
    }

    @Override
    public void clearStyle() {
        // Shadow, stroke and underline are cleared; the underline step lays the text out again.
        clearShadow();
        clearStroke();
        setUnderlined(false);
    }

    @Override
    public void setUnderlined(boolean value) {
        underlined = value;
        // The underline sits in the paint, so the next layout and drawing show it.
        paint.setUnderlineText(value);
        applyPadding();
    }

    @Override
    public void setShadowed(boolean value) {
        if (value) {
            // A fully transparent shadow colour becomes black, and a zero offset becomes 2px, so
            // switching on always shows a shadow: offsets (0, 3) become (2, 3).
            if (Color.alpha(shadowColor) == 0) {
                shadowColor = Color.BLACK;
            }
            setShadowOffset(shadowDx == 0 ? 2f : shadowDx, shadowDy == 0 ? 2f : shadowDy);
        } else {
            clearShadow();
        }
    }

    @Override
    public int getStrokeColor() {
        return strokeColor;
    }

    @Override
    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public int getShadowColor() {
        return shadowColor;
    }

    @Override
    public float getShadowRadius() {
        return shadowRadius;
    }

    @Override
    public int getColor() {
        return paint.getColor();
    }

    @Override
    /** The place of the item's font in the fonts' list (TextTypefaceUtils), by its name (a reload makes new typefaces); -1 when it is not listed. */
    public int getFontPosition() {
        return TextTypefaceUtils.getInstance(getContext()).getTypefaceId(fontName) - 1;
    }

    @Override
    public int getGravity() {
        return gravity;
    }

    @Override
    public float getLetterSpacing() {
        return paint.getLetterSpacing();
    }

    @Override
    public void setColor(int color) {
        // setColor replaces the alpha, so a lowered textAlpha is put back: alpha 128 with opaque
        // red stays at 128.
        paint.setColor(color);
        if (textAlpha < 255) {
            paint.setAlpha(textAlpha);
        }
        recycleCache();
    }

    @Override
    public void setTypeface(Typeface typeface) {
        baseTypeface = typeface;
        // The style is applied on top of the base typeface unless it is normal or the typeface is
        // null.
        paint.setTypeface(textStyle == Typeface.NORMAL || typeface == null ? typeface : Typeface.create(typeface, textStyle));
        // The font's id and name follow the typeface: a listed font's, or none (-1) for the default
        // one; a font loaded from a file keeps the name its caller set (the text templates').
        TextTypefaceUtils fonts = TextTypefaceUtils.getInstance(getContext());
        int position = fonts.indexOf(typeface);
        if (position >= 0) {
            fontIndex = position + 1;
            fontName = fonts.getFontList().get(position);
        } else if (typeface == Typeface.DEFAULT) {
            fontIndex = -1;
            fontName = null;
        }
        // A new typeface changes the glyph widths, so the text is laid out again.
        applyPadding();
    }

    @Override
    public void setStrokeWidth(float width) {
        strokeWidth = width;
        recycleCache();
    }

    @Override
    public boolean isShadowEnabled() {
        // Any non-zero radius or offset counts as on.
        return shadowRadius > 0 || shadowDx != 0 || shadowDy != 0;
    }

    @Override
    public void setShadowOffset(float dx, float dy) {
        shadowDx = dx;
        shadowDy = dy;
        // A radius of 2 is supplied when none is set, so the shadow is not drawn sharp-edged or
        // skipped.
        if (shadowRadius <= 0) {
            shadowRadius = 2f;
        }
        paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        recycleCache();
    }

    @Override
    public void setStrokeColor(int color) {
        strokeColor = color;
        recycleCache();
    }

    @Override
    public void setShadowColor(int color) {
        shadowColor = color;
        if (isShadowEnabled()) {
            paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
        recycleCache();
    }

    @Override
    public void setGravity(int gravity) {
        this.gravity = gravity;
        // Only the horizontal part counts: LEFT maps to ALIGN_NORMAL, RIGHT to ALIGN_OPPOSITE, and
        // every other value to centre.
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        setAlignment(horizontal == Gravity.LEFT ? Layout.Alignment.ALIGN_NORMAL
                : horizontal == Gravity.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_CENTER);
    }

    @Override
    public void setLineSpacing(float spacing, boolean update) {
        // With update false the new spacing waits for the next applyPadding.
        lineSpacing = spacing;
        if (update) {
            applyPadding();
        }
    }

    @Override
    public void clearShadow() {
        // All three are zeroed, so isShadowEnabled reports off.
        shadowRadius = 0;
        shadowDx = 0;
        shadowDy = 0;
        paint.clearShadowLayer();
        recycleCache();
    }

    @Override
    public void clearStroke() {
        strokeWidth = 0;
        recycleCache();
    }

    @Override
    public void attachView(TextView textView) {
        attachedView = textView;
    }

    @Override
    public TextLayerParams getTextAttributes() {
        // Writes into the shared params object, so a caller keeping it sees later calls' values;
        // getState copies it to avoid that.
        TextLayerParams params = getTextItemAttrib();
        params.setOffsetX(getTranslateX());
        params.setOffsetY(getTranslateY());
        params.setScale(getScale());
        params.setRotation(getRotation());
        params.setEditName(text);
        params.setTextForegroundColor(paint.getColor());
        params.setTextStrokeColor(strokeColor);
        params.setEnableStroke(strokeWidth > 0);
        params.setStrokeScale(getStrokeScale());
        params.setEnableShadowLayout(isShadowEnabled());
        params.setTextShadowColor(shadowColor);
        params.setWrap(wrapWidth > 0);
        params.setWrapLength(wrapWidth);
        params.setLineSpace(lineSpacing);
        params.setLetterSpace(paint.getLetterSpacing());
        // Alignment codes 1 normal, 2 centre, 3 opposite, which applyAttrib decodes the same way.
        params.setAlignment(alignment == Layout.Alignment.ALIGN_CENTER ? 2 : alignment == Layout.Alignment.ALIGN_OPPOSITE ? 3 : 1);
        params.setFontIndex(fontIndex);
        // A missing name is stored as empty, which applyAttrib reads as "use the index".
        params.setFontName(fontName == null ? "" : fontName);
        params.setTypefaceStyle(textStyle);
        return params;
    }

    @Override
    public void applyTextItemAttrib(Context context, TextLayerParams attr, boolean touchable, boolean isSticker, boolean replace) {
        applyAttrib(context, attr, touchable, isSticker, replace);
    }

    /** Takes text, colours, stroke, shadow, wrap and (withPosition, when valid) the transform from attr. */
    public void applyAttrib(Context context, TextLayerParams attr, boolean withPosition, boolean isSticker, boolean replace) {
        // The stored text is taken only when replacing or when the item has none yet.
        if (attr.getEditName() != null && (replace || text.isEmpty())) {
            text = attr.getEditName();
        }
        paint.setColor(attr.getTextForegroundColor());
        strokeColor = attr.getTextStrokeColor();
        // The stroke is off unless enabled; a stored scale sizes it to the current text size, and
        // an enabled stroke with no scale keeps its width, or 2px if it had none.
        if (!Boolean.TRUE.equals(attr.getEnableStroke())) {
            strokeWidth = 0;
        } else if (attr.getStrokeScale() != null) {
            strokeWidth = attr.getStrokeScale() * paint.getTextSize();
        } else if (strokeWidth <= 0) {
            strokeWidth = 2f;
        }
        shadowColor = attr.getTextShadowColor();
        if (Boolean.TRUE.equals(attr.getEnableShadowLayout())) {
            // A stored radius is taken first; missing offsets default to 1px each, and
            // setShadowOffset supplies a radius when none is set.
            if (attr.getRadius() != null) {
                shadowRadius = attr.getRadius();
            }
            setShadowOffset(attr.getShadowOffsetX() == null ? 1f : attr.getShadowOffsetX(),
                    attr.getShadowOffsetY() == null ? 1f : attr.getShadowOffsetY());
        } else {
            clearShadow();
        }
        // Both wrap widths are set, so a later wrap drag starts from the stored width.
        wrapWidth = attr.getWrap() ? attr.getWrapLength() : 0f;
        lastWrapWidth = wrapWidth;
        lineSpacing = attr.getLineSpace();
        paint.setLetterSpacing(attr.getLetterSpace());
        // Decodes the codes written by getTextAttributes.
        alignment = attr.getAlignment() == 2 ? Layout.Alignment.ALIGN_CENTER
                : attr.getAlignment() == 3 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        textStyle = attr.getTypefaceStyle();
        // A font name wins over the index; the name is looked up again because list positions can
        // change.
        int fontId = attr.getFontName().isEmpty() ? attr.getFontIndex()
                : TextTypefaceUtils.getInstance(context).getTypefaceId(attr.getFontName());
        // Only positive ids name a listed font.
        Typeface font = fontId > 0 ? loadTypeface(fontId) : null;
        if (font != null) {
            setTypeface(font);
        } else if (replace) { // a recent text's own (no) font; a watermark keeps the font its factory gave
            setTypeface(Typeface.DEFAULT);
            fontIndex = -1;
            fontName = null;
        }
        // The transform is applied only when asked for and when the stored state is marked valid;
        // the stored scale sizes both axes.
        if (withPosition && attr.getValid()) {
            setTransform(attr.getScale(), attr.getScale(), attr.getRotation(), attr.getOffsetX(), attr.getOffsetY());
        }
        // One layout at the end takes in every change above.
        applyPadding();
    }

    // ---- the members the text panels, the templates and the text lists use

    public String getTextContent() {
        return text;
    }

    /** Takes the typed text; a text wider on screen than maxWidth wraps at maxWidth on screen. */
    public void updateText(String content, int maxWidth) {
        // Example: maxWidth 600 at scale 2 allows 300 box pixels; a 350px line turns wrapping on
        // at 300. An existing wrap width is never changed here.
        text = content == null ? "" : content;
        if (wrapWidth <= 0 && maxWidth > 0) {
            float limit = maxWidth / Math.max(0.01f, getScale());
            float widest = 0;
            for (String line : text.split("\n", -1)) {
                widest = Math.max(widest, paint.measureText(line));
            }
            if (widest > limit) {
                wrapWidth = limit;
            }
        }
        applyPadding();
    }

    public void setTextChanged(boolean changed) {
        textChanged = changed;
    }

    public boolean isTextChanged() {
        return textChanged;
    }

    public void setEditableText(Editable editable) {
    }

    /** Moves the item so its centre goes back from newCenter to oldCenter. */
    public void adjustCenter(PointF oldCenter, PointF newCenter) {
        // The item moves by the difference, with no other change.
        translate(oldCenter.x - newCenter.x, oldCenter.y - newCenter.y);
    }

    /** Runs change, then moves the text so its middle stays where it was: a text turns and scales about its middle. */
    public void keepingCenter(Runnable change) {
        // getCenter is read before and after change, and the item moves back by the difference.
        float[] center = getCenter();
        change.run();
        float[] moved = getCenter();
        adjustCenter(new PointF(center[0], center[1]), new PointF(moved[0], moved[1]));
    }

    public void setLayoutFailed(boolean failed) {
        setDrawFailed(failed);
    }

    public void offset(float dx, float dy) {
        translate(dx, dy);
    }

    /** Whether the user may edit the text (templates' texts are). */
    public void setEditable(boolean editable) {
        // The editable flag is stored inverted in fixedText.
        fixedText = !editable;
    }

    public void setTextColor(int color) {
        setColor(color);
    }

    public int getBorderColor() {
        return strokeColor;
    }

    public void setBorderColor(int color) {
        setStrokeColor(color);
    }

    public float getBorderWidth() {
        return strokeWidth;
    }

    public void setBorderWidth(float width) {
        setStrokeWidth(width);
    }

    public void setLetterSpacing(float spacing) {
        setLetterSpacing(spacing, true);
    }

    public void setLetterSpacing(float spacing, boolean refresh) {
        // Letter spacing is in ems, as the paint takes it.
        paint.setLetterSpacing(spacing);
        if (refresh) {
            applyPadding();
        }
    }

    public void setLetterSpace(float spacing, boolean refresh) {
        setLetterSpacing(spacing, refresh);
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(float spacing) {
        setLineSpacing(spacing, true);
    }

    public int getLayoutBackgroundColor() {
        return layoutBackgroundColor;
    }

    public void setLayoutBackgroundColor(int color) {
        // Drawn only when backgroundMode is 3.
        layoutBackgroundColor = color;
        recycleCache();
    }

    public int getLineBackgroundColor() {
        return lineBackgroundColor;
    }

    public void setLineBackgroundColor(int color) {
        // Drawn only when backgroundMode is 2 on a straight text.
        lineBackgroundColor = color;
        recycleCache();
    }

    public void setShadowEnabled(boolean enabled) {
        setEnableShadowLayout(enabled);
    }

    public void setShadowRadius(float radius) {
        // Unlike setRadius, this also drops the cached rendering.
        shadowRadius = radius;
        if (isShadowEnabled()) {
            paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
        recycleCache();
    }

    public void setShadowDx(float dx) {
        // The on/off state is read before the change, so only a shadow that was already on gets
        // its paint layer updated.
        boolean on = isShadowEnabled();
        shadowDx = dx;
        if (on) {
            setShadowOffset(shadowDx, shadowDy);
        }
    }

    public void setShadowDy(float dy) {
        boolean on = isShadowEnabled();
        shadowDy = dy;
        if (on) {
            setShadowOffset(shadowDx, shadowDy);
        }
    }

    public int getTextStyle() {
        return textStyle;
    }

    /** Normal, bold, italic or both (Typeface styles). */
    public void setTextStyle(int style) {
        // Restyles from the unstyled baseTypeface, so bold then italic gives italic, not both;
        // fontIndex is left as it is.
        textStyle = style;
        Typeface base = baseTypeface;
        paint.setTypeface(Typeface.create(base, style));
        applyPadding();
    }

    public void setTypeface(Typeface typeface, int style) {
        // The style is set first so setTypeface applies it.
        textStyle = style;
        setTypeface(typeface);
    }

    public void setTextAlpha(int alpha) {
        textAlpha = alpha;
        paint.setAlpha(alpha);
        recycleCache();
    }

    public int getTextAlpha() {
        return textAlpha;
    }

    /** The text size in dp. */
    public float getTextSize() {
        // Example: 56px at density 2 gives 28dp.
        return paint.getTextSize() / density;
    }

    public void setTextSize(float size) {
        float strokeScale = getStrokeScale(); // the outline keeps its share of the letters
        // The size is given in dp: 40 at density 2 sets 80px, and a 5.6px stroke on 56px text
        // becomes 8px.
        paint.setTextSize(size * density);
        if (strokeWidth > 0) {
            strokeWidth = strokeScale * paint.getTextSize();
        }
        applyPadding();
    }

    public int getFontSize() {
        return Math.round(getTextSize());
    }

    public void setFontSize(int size) {
        setTextSize(size);
    }

    /** Fits one line of text into the height of the view it is shown in. */
    public void updateTextSize() {
        // Stops when the view is no taller than the two paddings.
        int height = getViewHeight();
        if (height <= 2 * padding) {
            return;
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        if (lineHeight > 0) {
            // The size scales so one line fills the height between the paddings: padding 16,
            // height 132, 56px text with a 64px line, density 2 gives 56 × 100 / 64 / 2 = 43.75dp.
            setTextSize(paint.getTextSize() * (height - 2 * padding) / lineHeight / density);
        }
    }

    public void createTextLayout() {
        applyPadding();
    }

    public void setLayoutWidth(int width, boolean refresh) {
        // The width includes the padding on both sides: 416 with 16px padding wraps at 384. A
        // width at or below the padding gives 0, which turns wrapping off.
        wrapWidth = Math.max(0, width - 2 * padding);
        if (refresh) {
            applyPadding();
        }
    }

    public void setTextSelections(ArrayList<TextSelectionColor> selections) {
        // The selections are kept by reference, so later changes to the list show at the next
        // layout.
        textSelections = selections;
        applyPadding();
    }

    public void setScreenWidth(int width) {
        setCanvasWidth(width);
    }

    public void setScreenHeight(int height) {
        setCanvasHeight(height);
    }

    public void setViewSize(int width, int height) {
        // The view size also becomes the canvas size, which getDefaultX and getDefaultY centre in.
        setViewWidth(width);
        setViewHeight(height);
        setCanvasWidth(width);
        setCanvasHeight(height);
    }

    public void setAngle(float degrees, boolean refresh) {
        // With refresh false the turn shows at the next updateMatrix, which drawText always calls.
        setRotation(degrees);
        if (refresh) {
            updateMatrix();
        }
    }

    public void setRotateDegree(float degrees, boolean refresh) {
        setAngle(degrees, refresh);
    }

    public void setScale(float scale, boolean refresh) {
        setScale(scale);
        scaleY = scale;
        if (refresh) {
            updateMatrix();
        }
    }

    public void setScaleFactor(float scale, boolean refresh) {
        setScale(scale, refresh);
    }

    public void applyScale(float scale) {
        setScale(scale, true);
    }

    public void setOffset(float x, float y) {
        // The offset is added to the translation in updateMatrix.
        setOffsetX(x);
        setOffsetY(y);
        updateMatrix();
    }

    public void moveTo(float x, float y) {
        setPosition(x, y);
    }

    public void setPosX(float x) {
        setTranslateX(x);
        updateMatrix();
    }

    public void setPosY(float y) {
        setTranslateY(y);
        updateMatrix();
    }

    /** The leftmost x of the item on the canvas. */
    public float getLeftX() {
        // The matrix is refreshed first; entries 0, 4, 8 and 12 are the x of the four corners.
        updateMatrix();
        float[] p = getDstPoints();
        return Math.min(Math.min(p[0], p[4]), Math.min(p[8], p[12]));
    }

    public TextLayerParams saveState() {
        return getState();
    }

    public void applyTextAttrib(Context context, TextLayerParams attr, boolean touchable, boolean isSticker, boolean replace) {
        applyAttrib(context, attr, touchable, isSticker, replace);
    }

    /** The place of typeface in the font list, or -1. */
    public int getFontIndex(Typeface typeface) {
        // Compares with the list's loaded typefaces, so a typeface made elsewhere is not found.
        return TextTypefaceUtils.getInstance(getContext()).indexOf(typeface);
    }

    public Typeface getTypefaceAt(int position) {
        return TextTypefaceUtils.getInstance(getContext()).getTypefaces().get(position);
    }

    public void setOutOfMemory(boolean value) {
        outOfMemory = value;
    }

    public void setTextOutOfMemory(boolean value) {
        textOutOfMemory = value;
    }

    public void setStyleOutOfMemory(boolean value) {
        styleOutOfMemory = value;
    }

    /** False once a font or style could not be drawn for lack of memory. */
    public boolean canContinueEditing() {
        // Any one of the three flags stops editing.
        return !outOfMemory && !textOutOfMemory && !styleOutOfMemory;
    }
}
