package net.dorrilin.common;

import android.graphics.Bitmap;
import android.util.LruCache;

public class PLBitmapCache
{
    /**
     * A bitmap cache sized in kilobytes to an eighth of the memory the VM may use.
     */
    public static LruCache<String, Bitmap> buildCache()
    {
        int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        return new LruCache<String, Bitmap>(maxKilobytes)
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                return bitmap.getByteCount() / 1024;
            }
        };
    }
}
