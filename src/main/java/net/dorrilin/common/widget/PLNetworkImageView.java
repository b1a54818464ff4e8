/*
 * Loads images through whichever ImageLoader is current: the shared one, until setCache swaps in
 * another. Shaping turns on once setOval or setRounded gives a non-null gravity. From then on
 * setImageBitmap passes each bitmap through shape, which crops it to the ratio around the offset
 * and gravity. It then paints the result as an oval or a rounded rectangle. Shape and border
 * settings affect only bitmaps set afterwards.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.util.NetworkUtil;

/**
 * A NetworkImageView on the shared ImageLoader (or one over a given LruCache) that can show its
 * bitmaps cropped to an oval or rounded rectangle with an optional border.
 */
public class PLNetworkImageView extends NetworkImageView
{
    private ImageLoader imageLoader = NetworkUtil.getSharedImageLoader();
    private boolean oval;
    private int radius;
    private float ratio;
    private Point cropOffset;
    private PLBitmapLoader.Gravity gravity;
    private int borderWidth;
    private int borderColor;

    public PLNetworkImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Loads the url through the shared ImageLoader, or the one of the cache set; null clears.
     */
    public void setImageUrl(String url)
    {
        setImageUrl(url, imageLoader);
    }

    /**
     * Loads the url again even when it is the one already shown.
     */
    public void overwriteImageUrl(String url)
    {
        // The null call clears the current url and image, so the second call is not treated as the
        // url already in place.
        setImageUrl(null, imageLoader);
        setImageUrl(url, imageLoader);
    }

    /**
     * Takes bitmaps from and keeps them in the given cache.
     */
    public void setCache(LruCache<String, Bitmap> cache)
    {
        // Each call builds a new loader on the app's request queue, and only later setImageUrl
        // calls use it.
        imageLoader = NetworkUtil.newImageLoader(NetworkUtil.getInstance().getRequestQueue(), cache);
    }

    public void setOval(float ratio, Point cropOffset, PLBitmapLoader.Gravity gravity)
    {
        setShape(true, 0, ratio, cropOffset, gravity);
    }

    public void setRounded(int radius, float ratio, Point cropOffset, PLBitmapLoader.Gravity gravity)
    {
        setShape(false, radius, ratio, cropOffset, gravity);
    }

    private void setShape(boolean oval, int radius, float ratio, Point cropOffset, PLBitmapLoader.Gravity gravity)
    {
        this.oval = oval;
        this.radius = radius;
        this.ratio = ratio;
        this.cropOffset = cropOffset;
        this.gravity = gravity;
    }

    public void setBorder(int width, int color)
    {
        borderWidth = width;
        borderColor = color;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        // Null bitmaps, such as a cleared image, pass through unchanged; shaping needs a non-null
        // cropOffset and a positive ratio.
        super.setImageBitmap(bitmap == null || gravity == null ? bitmap : shape(bitmap));
    }

    private Bitmap shape(Bitmap source)
    {
        float sourceRatio = (float) source.getWidth() / source.getHeight();
        // Keeps the side that limits the crop. A 400 by 300 source at ratio 1 keeps height 300 and
        // gets width 300. A 300 by 600 source keeps width 300 and gets height 300.
        int width = ratio > sourceRatio ? source.getWidth() : Math.round(source.getHeight() * ratio);
        int height = ratio > sourceRatio ? Math.round(source.getWidth() / ratio) : source.getHeight();
        float dx = (source.getWidth() - width) / 2f + cropOffset.x;
        // Only CENTER centres vertically, and any other gravity crops from the top: for the 300 by
        // 600 source, CENTER gives dy 150 plus the offset, otherwise just the offset.
        float dy = (gravity == PLBitmapLoader.Gravity.CENTER ? (source.getHeight() - height) / 2f : 0) + cropOffset.y;
        // Clamping keeps the crop window inside the source, so for 400 by 300 at ratio 1, dx stays
        // between 0 and 100 whatever the offset.
        dx = Math.max(0, Math.min(dx, source.getWidth() - width));
        dy = Math.max(0, Math.min(dy, source.getHeight() - height));

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifting the shader by the crop origin puts source pixel (dx, dy) at the result's
        // top-left corner.
        matrix.setTranslate(-dx, -dy);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // A stroke is centred on the shape's edge, so insetting by half its width keeps the whole
        // border inside the bitmap.
        float inset = borderWidth / 2f;
        RectF bounds = new RectF(inset, inset, width - inset, height - inset);
        drawShape(canvas, bounds, paint);
        if (borderWidth > 0)
        {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(borderWidth);
            border.setColor(borderColor);
            drawShape(canvas, bounds, border);
        }
        return result;
    }

    private void drawShape(Canvas canvas, RectF bounds, Paint paint)
    {
        if (oval)
        {
            canvas.drawOval(bounds, paint);
        }
        else
        {
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }
    }
}
