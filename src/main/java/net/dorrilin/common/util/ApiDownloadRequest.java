/*
 * Saves a download's raw response body to a cache file derived from the request's URL and
 * completes the request with that File. A failed write becomes a Volley error rather than a
 * result.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.dorrilin.common.PLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Downloads the response bytes into PLUtil.getCachedFile(url) of the requested URL, where the
 * callers look for them, and yields that file.
 */
public class ApiDownloadRequest extends ApiRequest<File>
{
    public ApiDownloadRequest(int method, String url, Map<String, String> headers, String bodyContentType, byte[] body, VolleyListener<File> listener)
    {
        super(method, url, headers, bodyContentType, body, listener);
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response)
    {
        // Uses Volley's getOriginUrl() rather than getUrl(), so the file location follows the URL
        // the request was built with, query string included, even after a redirect.
        File file = PLUtil.getCachedFile(getOriginUrl());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(response.data);
            // No cache entry is passed, which matches the base class turning Volley's cache off.
            return Response.success(file, null);
        }
        catch (IOException e)
        {
            return Response.error(new VolleyError(e));
        }
    }
}
