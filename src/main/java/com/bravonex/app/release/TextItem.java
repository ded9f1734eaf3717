package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.TextView;

import com.bravonex.app.release.model2.TextLayerParams;
import com.bravonex.app.release.textitem.TextEditable;
import com.bravonex.app.release.textitem.TextItem2;

/**
 * A text on the canvas: the text laid out in lines (wrapped at wrapWidth when set) with its
 * colour, stroke, shadow, spacing and alignment, on an optional background, moved, scaled and
 * turned like the other items. Its translation is the top-left of the text box; cacheBitmap holds
 * the rendered box for the selection overlay.
 */
public class TextItem extends BaseItem implements TextItem2, BaseItem.ItemCallback {
    public boolean drawFailed;
    public Bitmap cacheBitmap;
    /** Maps the text box onto the canvas; the same transform as getMatrix(). */
    public Matrix textMatrix = new Matrix();
    public String label;
    public String fontName;
    public int backgroundMode;
    public int backgroundEnabled;
    public boolean backgroundVisible;
    public int backgroundType;
    public int backgroundKind;
    public String backgroundPath;
    public float wrapWidth;
    public float lastWrapWidth;
    public float wrapOffset;
    /** The item's text attributes; their listener hears every change. */
    public TextLayerParams textLayerParams;
    /** The attributes captured after the item was set up, to return to. */
    public TextLayerParams savedState;
    public TextLayerParams defaultState;
    public int fontIndex = -1;
    public int bgType = 2;
    public int bgColor = 2;
    public int bgPattern0;
    public int bgPattern1;
    public int bgValueType = 4;
    public String bgProductId = "";

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float padding;
    private String text = "";
    private String fontPath = "";
    protected StaticLayout layout;
    private String laidOutText;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private int gravity = Gravity.CENTER;
    private float lineSpacing = 1f;
    private float scaleY = 1f;
    private int strokeColor = Color.BLACK;
    private float strokeWidth;
    private int shadowColor = Color.BLACK;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private boolean wrapping;
    private boolean editing;
    private boolean fixedText;
    private boolean highlighted;
    private boolean underlined;
    private int textMode;
    private TextView attachedView;
    private int alignMode;
    private float pivotX = -1f;
    private float pivotY = -1f;

    public TextItem(Context context, boolean fixedText) {
        this(context);
        this.fixedText = fixedText;
    }

    public TextItem(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        padding = 8 * density;
        paint.setTextSize(28 * density);
        paint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);
        outlinePaint.setColor(0xff3c64d5);
    }

    // ---- layout

    private int layoutWidth() {
        if (wrapWidth > 0) {
            return (int) Math.max(paint.getTextSize(), wrapWidth);
        }
        int width = 1;
        for (String line : text.split("\n", -1)) {
            width = Math.max(width, (int) Math.ceil(paint.measureText(line)));
        }
        return width;
    }

    /** Lays the text out again and sizes the item to it. */
    public void applyPadding() {
        layout = new StaticLayout(text, paint, layoutWidth(), alignment, lineSpacing, 0f, false);
        laidOutText = text;
        float w = layout.getWidth() + 2 * padding;
        float h = layout.getHeight() + 2 * padding;
        setItemWidth((int) w);
        setItemHeight((int) h);
        setSrcPoints(new float[]{0, 0, w / 2, 0, w, 0, w, h / 2, w, h, w / 2, h, 0, h, 0, h / 2, w / 2, h / 2});
        if (getDstPoints().length != 18) {
            setDstPoints(new float[18]);
        }
        recycleCache();
        updateMatrix();
    }

    public boolean isTextApplied() {
        return layout != null && text.equals(laidOutText);
    }

    @Override
    public void updateMatrix() {
        float w = getItemWidth();
        float h = getItemHeight();
        Matrix m = getMatrix();
        m.reset();
        float px = pivotX >= 0 ? pivotX : w / 2f;
        float py = pivotY >= 0 ? pivotY : h / 2f;
        m.postScale(getScale(), scaleY, px, py);
        m.postRotate(getRotation(), px, py);
        m.postTranslate(getTranslateX() + getOffsetX(), getTranslateY() + getOffsetY());
        textMatrix.set(m);
        m.mapPoints(getDstPoints(), getSrcPoints());
    }

    /** Scale (x and y), rotation and position of the text box in one step. */
    public void setTransform(float scaleX, float scaleY, float degrees, float x, float y) {
        setScale(scaleX);
        this.scaleY = scaleY;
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

    @Override
    public boolean scaleBy(float factor) {
        setScale(getScale() * factor);
        scaleY *= factor;
        setLastScale(getScale());
        updateMatrix();
        return true;
    }

    // ---- drawing

    public void drawText(Canvas canvas) {
        if (!isTextApplied()) {
            applyPadding();
        }
        updateMatrix();
        canvas.save();
        canvas.concat(textMatrix);
        drawBox(canvas);
        canvas.restore();
    }

    private void drawBox(Canvas canvas) {
        if (backgroundEnabled == 1 && backgroundVisible) {
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(0x80000000);
            canvas.drawRect(0, 0, getItemWidth(), getItemHeight(), bg);
        }
        canvas.translate(padding, padding);
        if (strokeWidth > 0) {
            int color = paint.getColor();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            layout.draw(canvas);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
        }
        layout.draw(canvas);
    }

    /** The selection outline only. */
    public void drawBorder(Canvas canvas) {
        if (!isSelected()) {
            return;
        }
        updateMatrix();
        canvas.save();
        canvas.concat(textMatrix);
        canvas.drawRect(0, 0, getItemWidth(), getItemHeight(), outlinePaint);
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        drawText(canvas);
        drawBorder(canvas);
    }

    /** Renders the text box into cacheBitmap. */
    public void buildCacheBitmap() {
        if (!isTextApplied()) {
            applyPadding();
        }
        recycleCache();
        cacheBitmap = Bitmap.createBitmap(Math.max(1, getItemWidth()), Math.max(1, getItemHeight()), Bitmap.Config.ARGB_8888);
        drawBox(new Canvas(cacheBitmap));
    }

    private void recycleCache() {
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

    /** Whether the text runs along a drawn path; texts here are laid out in lines. */
    public boolean hasTextPath() {
        return false;
    }

    public int getTextMode() {
        return textMode;
    }

    /** While the wrap handle is dragged, the drag distance adds to the last wrap width. */
    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
        if (wrapping && lastWrapWidth <= 0) {
            lastWrapWidth = layout != null ? layout.getWidth() : layoutWidth();
        }
    }

    public void setWrapWidth(float distance) {
        wrapOffset = distance;
        wrapWidth = Math.max(paint.getTextSize(), lastWrapWidth + distance / Math.max(0.01f, getScale()));
        applyPadding();
    }

    public void setText(String text) {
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
        if (textLayerParams == null) {
            textLayerParams = new TextLayerParams();
        }
        return textLayerParams;
    }

    public TextLayerParams getState() {
        TextLayerParams state = getTextAttributes();
        state.setValid(true);
        return state;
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
        item.copyStyleFrom(this);
        copyLayoutTo(item);
        item.textMode = textMode;
        item.fixedText = fixedText;
        item.label = label;
        item.textLayerParams = textLayerParams;
    }

    public void copyStyleTo(TextItem item) {
        item.copyStyleFrom(this);
    }

    /** Gives item this item's size and place. */
    public void copyLayoutTo(TextItem item) {
        item.setCanvasWidth(getCanvasWidth());
        item.setCanvasHeight(getCanvasHeight());
        item.wrapWidth = wrapWidth;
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
        return layout == null ? 0 : (int) (layout.getHeight() + 2 * padding);
    }

    public void setLayoutHeight(int height) {
        setItemHeight(height);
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
        return fontPath.isEmpty() && fontIndex <= 0;
    }

    public boolean needsDefaultFont() {
        return shouldApplyDefaultTypeface();
    }

    public Typeface loadTypeface(int index) {
        return TextTypefaceUtils.getInstance(getContext()).getTypeface(index);
    }

    public void setTypefaceId(int id) {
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
        paint.setTypeface(typeface);
        return new StaticLayout(text, paint, layoutWidth(), alignment, lineSpacing, 0f, false);
    }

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
        shadowRadius = radius;
        if (isShadowEnabled()) {
            paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
    }

    public float getShadowOffsetX() {
        return shadowDx;
    }

    public void setShadowOffsetX(float dx) {
        shadowDx = dx;
    }

    public float getShadowOffsetX2() {
        return shadowDy;
    }

    public void setShadowOffsetX2(float dy) {
        shadowDy = dy;
    }

    public boolean getEnableShadowLayout() {
        return isShadowEnabled();
    }

    public void setEnableShadowLayout(boolean enabled) {
        if (enabled) {
            setShadowOffset(shadowDx, shadowDy);
        } else {
            clearShadow();
        }
    }

    public void setStrokeScale(float scale) {
        setStrokeWidth(scale * paint.getTextSize());
    }

    public int getAlpha() {
        return paint.getAlpha();
    }

    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        recycleCache();
        onAlphaChanged(alpha);
    }

    /** Called after the alpha changed. */
    public void onAlphaChanged(int alpha) {
    }

    // ---- TextItem2

    @Override
    public void setSize(float width, float height) {
        wrapWidth = width;
        applyPadding();
    }

    @Override
    public TextItem2 create(Context context) {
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
        setText(editable.toString());
    }

    @Override
    public void setPoints(PointF topLeft, PointF bottomLeft) {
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
        int at = Math.max(0, Math.min(index, text.length()));
        setText(text.substring(0, at) + str + text.substring(at));
    }

    @Override
    public String getFontPath() {
        return fontPath;
    }

    @Override
    public void setFontPath(String fontPath) {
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
        if (!(sourceItem instanceof TextItem)) {
            return;
        }
        TextItem source = (TextItem) sourceItem;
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
        setText(source.text);
    }

    @Override
    public void applyTo(TextView targetTextView) {
        targetTextView.setText(text);
        targetTextView.setTextColor(paint.getColor());
        targetTextView.setTypeface(paint.getTypeface());
        targetTextView.setGravity(gravity);
        targetTextView.setLineSpacing(0f, lineSpacing);
        targetTextView.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
    }

    @Override
    public void applyStyle() {
        if (attachedView != null) {
            applyTo(attachedView);
        }
        applyPadding();
    }

    @Override
    public void clearStyle() {
        clearShadow();
        clearStroke();
        setUnderlined(false);
    }

    @Override
    public void setUnderlined(boolean value) {
        underlined = value;
        paint.setUnderlineText(value);
        applyPadding();
    }

    @Override
    public void setShadowed(boolean value) {
        if (value) {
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
    public int getLineCount() {
        return layout == null ? 0 : layout.getLineCount();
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
        paint.setColor(color);
        recycleCache();
    }

    @Override
    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        applyPadding();
    }

    @Override
    public void setStrokeWidth(float width) {
        strokeWidth = width;
        recycleCache();
    }

    @Override
    public boolean isShadowEnabled() {
        return shadowRadius > 0 || shadowDx != 0 || shadowDy != 0;
    }

    @Override
    public void setShadowOffset(float dx, float dy) {
        shadowDx = dx;
        shadowDy = dy;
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
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        setAlignment(horizontal == Gravity.LEFT ? Layout.Alignment.ALIGN_NORMAL
                : horizontal == Gravity.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_CENTER);
    }

    @Override
    public void setLineSpacing(float spacing, boolean update) {
        lineSpacing = spacing;
        if (update) {
            applyPadding();
        }
    }

    @Override
    public void clearShadow() {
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
        TextLayerParams params = getTextItemAttrib();
        params.setOffsetX(getTranslateX());
        params.setOffsetY(getTranslateY());
        params.setScale(getScale());
        params.setRotation(getRotation());
        params.setEditName(text);
        params.setTextForegroundColor(paint.getColor());
        params.setTextStrokeColor(strokeColor);
        params.setEnableStroke(strokeWidth > 0);
        params.setEnableShadowLayout(isShadowEnabled());
        params.setTextShadowColor(shadowColor);
        params.setWrap(wrapWidth > 0);
        params.setWrapLength(wrapWidth);
        params.setLineSpace(lineSpacing);
        params.setFontName(fontPath);
        return params;
    }

    @Override
    public void applyTextItemAttrib(Context context, TextLayerParams attr, boolean touchable, boolean isSticker, boolean replace) {
        applyAttrib(context, attr, touchable, isSticker, replace);
    }

    /** Takes text, colours, stroke, shadow, wrap and (when valid) the transform from attr. */
    public void applyAttrib(Context context, TextLayerParams attr, boolean touchable, boolean isSticker, boolean replace) {
        if (attr.getEditName() != null && (replace || text.isEmpty())) {
            text = attr.getEditName();
        }
        paint.setColor(attr.getTextForegroundColor());
        strokeColor = attr.getTextStrokeColor();
        if (!Boolean.TRUE.equals(attr.getEnableStroke())) {
            strokeWidth = 0;
        } else if (strokeWidth <= 0) {
            strokeWidth = 2f;
        }
        shadowColor = attr.getTextShadowColor();
        if (Boolean.TRUE.equals(attr.getEnableShadowLayout())) {
            setShadowOffset(attr.getShadowOffsetX() == null ? 1f : attr.getShadowOffsetX(),
                    attr.getShadowOffsetY() == null ? 1f : attr.getShadowOffsetY());
        } else {
            clearShadow();
        }
        wrapWidth = attr.getWrap() ? attr.getWrapLength() : 0f;
        lineSpacing = attr.getLineSpace();
        if (attr.getValid()) {
            setTransform(attr.getScale(), attr.getScale(), attr.getRotation(), attr.getOffsetX(), attr.getOffsetY());
        }
        applyPadding();
    }
}
