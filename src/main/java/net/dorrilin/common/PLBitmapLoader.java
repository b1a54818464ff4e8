/*
 * Builds one image request step by step and then runs it. load shows the placeholder, answers from
 * the optional LruCache when it holds the url, and otherwise asks the shared Volley ImageLoader
 * for the image scaled to at most width x height. Both the cache hit and the network answer go
 * through deliver. deliver drops the result when the activity is finishing, and otherwise sets the
 * bitmap and optional height on the image view and calls the callback. The request is kept so
 * cancel can stop it.
 */
package net.dorrilin.common;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import net.dorrilin.common.util.NetworkUtil;

/**
 * Loads an image through the shared ImageLoader, scaled to at most the size given, into an
 * ImageView and/or a callback (which gets null when the load fails):
 * getLoader(url, w, h).withPlaceholderID(..).intoImageView(..).load().
 */
public class PLBitmapLoader
{
    public enum Gravity
    {
        CENTER, TOPCENTER
    }

    private final String url;
    private final int width;
    private final int height;
    /**
     * 0 means no placeholder: load only shows one when this is non-zero.
     */
    private int placeholderID;
    private ImageView imageView;
    private PLActivity activity;
    /**
     * Keyed by url; filled with each bitmap the network delivers.
     */
    private LruCache<String, Bitmap> cache;
    private boolean resizeToFitDefaultImage;
    private boolean resizeToFitImage;
    private ImageLoader.ImageContainer request;

    private PLBitmapLoader(String url, int width, int height)
    {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public static PLBitmapLoader getLoader(String url, int width, int height)
    {
        return new PLBitmapLoader(url, width, height);
    }

    public PLBitmapLoader withPlaceholderID(int resID)
    {
        placeholderID = resID;
        return this;
    }

    public PLBitmapLoader intoImageView(ImageView view)
    {
        imageView = view;
        return this;
    }

    /**
     * Nothing is delivered once the activity is finishing.
     */
    public PLBitmapLoader withActivity(PLActivity activity)
    {
        this.activity = activity;
        return this;
    }

    public PLBitmapLoader withCache(LruCache<String, Bitmap> cache)
    {
        this.cache = cache;
        return this;
    }

    /**
     * Sizes the image view's height to the placeholder's proportions while it is shown.
     */
    public PLBitmapLoader resizeToFitDefaultImage(boolean resize)
    {
        resizeToFitDefaultImage = resize;
        return this;
    }

    /**
     * Sizes the image view's height to the loaded image's proportions.
     */
    public PLBitmapLoader resizeToFitImage(boolean resize)
    {
        resizeToFitImage = resize;
        return this;
    }

    public PLBitmapLoader load()
    {
        return load(null);
    }

    public PLBitmapLoader load(final PLUtil.BitmapLoadedCallback callback)
    {
        if (imageView != null && placeholderID != 0)
        {
            Drawable placeholder = imageView.getResources().getDrawable(placeholderID);
            imageView.setImageDrawable(placeholder);
            if (resizeToFitDefaultImage)
            {
                fitHeight(placeholder.getIntrinsicWidth(), placeholder.getIntrinsicHeight());
            }
        }
        // A cache hit is delivered at once, on the calling thread, and no request is made, so
        // request stays null.
        Bitmap cached = cache != null ? cache.get(url) : null;
        if (cached != null)
        {
            deliver(cached, callback);
            return this;
        }
        // Volley may call onResponse first with a null bitmap while the image is still being
        // fetched. That call is skipped, and the later call with the bitmap delivers it.
        request = NetworkUtil.getSharedImageLoader().get(url, new ImageLoader.ImageListener()
        {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
            {
                if (response.getBitmap() != null)
                {
                    if (cache != null)
                    {
                        cache.put(url, response.getBitmap());
                    }
                    deliver(response.getBitmap(), callback);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On failure the image view keeps the placeholder and the callback gets null.
                deliver(null, callback);
            }
        }, width, height);
        return this;
    }

    private void deliver(Bitmap bitmap, PLUtil.BitmapLoadedCallback callback)
    {
        if (activity != null && activity.isFinishing())
        {
            return;
        }
        if (imageView != null && bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
            if (resizeToFitImage)
            {
                fitHeight(bitmap.getWidth(), bitmap.getHeight());
            }
        }
        if (callback != null)
        {
            callback.bitmapLoaded(url, bitmap);
        }
    }

    private void fitHeight(int imageWidth, int imageHeight)
    {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Does nothing while the view is not laid out yet (width 0) or when the image has no
        // width. Example: a 300 px wide view and a 600 x 400 image give a height of 300 * 400 /
        // 600 = 200.
        if (params != null && imageView.getWidth() > 0 && imageWidth > 0)
        {
            params.height = imageView.getWidth() * imageHeight / imageWidth;
            imageView.setLayoutParams(params);
        }
    }

    /**
     * Stops the load; nothing is delivered after this.
     */
    public void cancel()
    {
        // Null when load was never called or the image came from the cache; then there is nothing
        // to stop.
        if (request != null)
        {
            request.cancelRequest();
        }
    }
}
