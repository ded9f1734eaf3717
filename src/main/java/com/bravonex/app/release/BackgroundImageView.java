package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.bravonex.baselib.bitmap.BitmapUtils;
import com.bravonex.baselib.common.BgBorder;
import com.bravonex.baselib.common.BgItemRegistry;
import com.bravonex.baselib.common.LocalBgItem;

import java.io.File;

/**
 * The collage background under the photos. Types: 1 colour (or pattern) fill, 2 blurred photo,
 * 3 fitted image, 4 tiled image, 5 full-frame image. With no background nothing is drawn.
 */
public class BackgroundImageView extends View {
    private final int viewWidth;
    private final int viewHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int backgroundType = 1;
    private boolean noBg;
    private boolean notShape;
    private int shapeIndex;
    private int color = Color.WHITE;
    private int patternIndex0;
    private int patternIndex1;
    private Bitmap image;
    private String imagePath;
    private boolean repeat;
    Bitmap blurBitmap; // a grid laid out again keeps showing it until its own blur is ready
    private Bitmap pattern;
    /** The border tool's frame (PhotoView.frameStyle, 0 none); a grid sets it as it lays the background. */
    int frameStyle;

    public BackgroundImageView(Context context, int width, int height) {
        super(context);
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setNoBg(boolean noBg) {
        this.noBg = noBg;
    }

    public void setIsNotShape(boolean notShape) {
        this.notShape = notShape;
    }

    public void setShapeIndex(int shapeIndex) {
        this.shapeIndex = shapeIndex;
    }

    public void setBackgroundType(int type) {
        backgroundType = type;
    }

    /** The type set last. */
    public int getLastBackgroundType() {
        return backgroundType;
    }

    /** A colour fill; colour -20 marks a pattern, tiled over the canvas colour. */
    public void updateFill(boolean refresh, int shapeIndex, int color, int patternIndex0, int patternIndex1) {
        this.shapeIndex = shapeIndex;
        this.color = color == -20 ? Color.WHITE : color;
        if (color != -20) {
            pattern = null;
        } else if (pattern == null || patternIndex0 != this.patternIndex0 || patternIndex1 != this.patternIndex1) {
            pattern = patternTile(getContext(), patternIndex0, patternIndex1);
        }
        this.patternIndex0 = patternIndex0;
        this.patternIndex1 = patternIndex1;
        if (refresh) {
            invalidate();
        }
    }

    public void setColorOrPattern(boolean refresh, int shapeIndex, int color, int patternIndex0, int patternIndex1) {
        updateFill(refresh, shapeIndex, color, patternIndex0, patternIndex1);
    }

    /** An image background, tiled with repeat. */
    public void setBackgroundImage(String path, boolean repeat) {
        this.repeat = repeat;
        if (path != null && !path.equals(imagePath)) {
            imagePath = path;
            image = BitmapUtils.getInstance().correctOrientation(BitmapFactory.decodeFile(path), path); // upright, as the gallery shows it
        }
    }

    public void loadImage(String path, boolean repeat) {
        setBackgroundImage(path, repeat);
    }

    /**
     * The image drawn for type 3, 4 or 5 when its file is gone (its pack removed in My items), for a
     * save to show what the canvas still does; else null, and the save reads the file.
     */
    public Bitmap imageIfFileGone(String bgPath) {
        return backgroundType >= 3 && bgPath != null && !new File(bgPath).exists() ? image : null;
    }

    public void setBlurBitmap(Bitmap bitmap) {
        blurBitmap = bitmap;
    }

    /** Reloads the image of the current type from its path. */
    public void refreshView() {
        String path = imagePath;
        imagePath = null;
        if (path != null) {
            setBackgroundImage(path, repeat);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (noBg) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        Bitmap bitmap = backgroundType == 2 ? blurBitmap : image;
        canvas.drawColor(color); // under an image too, as in the save: its see-through parts show the colour
        if (backgroundType == 1 || bitmap == null || bitmap.isRecycled()) {
            if (backgroundType == 1 && pattern != null) {
                paint.setShader(new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                canvas.drawRect(0, 0, w, h, paint);
            }
            return;
        }
        paint.setShader(null);
        if (backgroundType == 4) {
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            canvas.drawRect(0, 0, w, h, paint);
        } else {
            canvas.drawBitmap(bitmap, centerCrop(bitmap.getWidth(), bitmap.getHeight(), new RectF(0, 0, w, h)), paint);
        }
    }

    /** The frame over the background, in the outer spacing the cells are laid out with. */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        float side = ImageContainer.getInstance().getScale() < 1.0f ? getWidth() : getHeight();
        drawFrame(getContext(), canvas, frameStyle, ImageContainer.getInstance().getOuter_space() / 100f * side, getWidth(), getHeight());
    }

    /**
     * The border tool's frame at style (its index in the frame list, 0 none) over the outer spacing,
     * band pixels deep: its top and bottom pieces stretched across the canvas above and below the
     * cells, its middle piece down either side between them.
     */
    static void drawFrame(Context context, Canvas canvas, int style, float band, int width, int height) {
        if (style == 0) {
            return;
        }
        Bitmap[] pieces = framePieces(context, style);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(pieces[0], null, new RectF(0, 0, width, band), paint);
        canvas.drawBitmap(pieces[1], null, new RectF(0, band, band, height - band), paint);
        canvas.drawBitmap(pieces[1], null, new RectF(width - band, band, width, height - band), paint);
        canvas.drawBitmap(pieces[2], null, new RectF(0, height - band, width, height), paint);
    }

    private static int framePiecesStyle;
    private static Bitmap[] framePieces;

    /**
     * The top, middle and bottom pieces of the frame at style, decoded once for the frame last
     * drawn rather than on every draw; the canvas and the save's thread share them.
     */
    private static synchronized Bitmap[] framePieces(Context context, int style) {
        if (framePieces == null || framePiecesStyle != style) {
            BgBorder border = BgItemRegistry.Companion.getBorder(style);
            framePieces = new Bitmap[] {
                    BitmapFactory.decodeResource(context.getResources(), border.getTop()),
                    BitmapFactory.decodeResource(context.getResources(), border.getMiddle()),
                    BitmapFactory.decodeResource(context.getResources(), border.getBottom())};
            framePiecesStyle = style;
        }
        return framePieces;
    }

    /** The tile of a built-in pattern: group 2 or 3 (the two pattern packs) at position, or null. */
    public static Bitmap patternTile(Context context, int group, int position) {
        LocalBgItem[] items = group == 2 ? BgItemRegistry.Companion.getBasicGridItems()
                : group == 3 ? BgItemRegistry.Companion.getShapeGridItems() : null;
        if (items == null || position < 0 || position >= items.length) {
            return null;
        }
        return BitmapFactory.decodeResource(context.getResources(), items[position].getPatternResId());
    }

    /** Scales src to cover dst and centres it. */
    static Matrix centerCrop(int srcWidth, int srcHeight, RectF dst) {
        float scale = Math.max(dst.width() / srcWidth, dst.height() / srcHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(dst.left + (dst.width() - srcWidth * scale) / 2f, dst.top + (dst.height() - srcHeight * scale) / 2f);
        return matrix;
    }
}
