package net.dorrilin.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ResponseDelivery;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.network.DownloadRequestBuilder;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * The app's Volley RequestQueue and ImageLoader, made on first use. Responses of requests that a
 * plain VolleyListener waits for (and of image requests) are delivered on the main looper, as
 * Volley does; those only a VolleyFuture waits for are completed on Volley's own threads.
 */
public class NetworkUtil
{
    private static NetworkUtil instance;

    private static final ExecutorDelivery directDelivery = new ExecutorDelivery(new Executor()
    {
        @Override
        public void execute(Runnable command)
        {
            command.run();
        }
    });

    private static final ResponseDelivery delivery = new ResponseDelivery()
    {
        @Override
        public void postResponse(Request<?> request, Response<?> response)
        {
            postResponse(request, response, null);
        }

        @Override
        public void postResponse(Request<?> request, Response<?> response, Runnable runnable)
        {
            deliveryFor(request).postResponse(request, response, runnable);
        }

        @Override
        public void postError(Request<?> request, VolleyError error)
        {
            deliveryFor(request).postError(request, error);
        }
    };

    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private NetworkUtil(Context context)
    {
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()), 4, delivery);
        requestQueue.start();
        imageLoader = newImageLoader(requestQueue, PLBitmapCache.buildCache());
    }

    /**
     * An ImageLoader on the queue that keeps its bitmaps in the given cache.
     */
    public static ImageLoader newImageLoader(RequestQueue queue, final LruCache<String, Bitmap> cache)
    {
        return new ImageLoader(queue, new ImageLoader.ImageCache()
        {
            @Override
            public Bitmap getBitmap(String url)
            {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap)
            {
                cache.put(url, bitmap);
            }
        });
    }

    private static ResponseDelivery deliveryFor(Request<?> request)
    {
        if (request instanceof ApiRequest && !((ApiRequest<?>) request).deliversOnMainLooper())
        {
            return directDelivery;
        }
        return new ExecutorDelivery(new Handler(Looper.getMainLooper()));
    }

    public static synchronized NetworkUtil getInstance()
    {
        if (instance == null)
        {
            instance = new NetworkUtil(PLApplication.getContext());
        }
        return instance;
    }

    public RequestQueue getRequestQueue()
    {
        return requestQueue;
    }

    public ImageLoader getImageLoader()
    {
        return imageLoader;
    }

    public static ImageLoader getSharedImageLoader()
    {
        return getInstance().getImageLoader();
    }

    /**
     * Hands a result to a request without a network call, the way the queue would: a response
     * when error is null, else the error.
     */
    public static <T> void deliver(Request<T> request, T response, VolleyError error)
    {
        if (error == null)
        {
            delivery.postResponse(request, Response.success(response, null));
        }
        else
        {
            delivery.postError(request, error);
        }
    }

    /**
     * Downloads url into PLUtil.getCachedFile(url), blocking the calling thread. Null on failure.
     */
    public static File download(String url)
    {
        try
        {
            return DownloadRequestBuilder.with(PLUtil.HttpMethod.GET, new URL(url), new VolleyFuture<File>()).buildAndAdd().getOrNull();
        }
        catch (MalformedURLException e)
        {
            PLLog.error("Bad download url " + url, e);
            return null;
        }
    }
}
