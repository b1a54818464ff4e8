/*
 * Builds requests that save the response body to a file. with() takes either an Api resource, sent
 * under the API root with the login and language headers, or a plain method and URL, sent with
 * neither.
 */
package net.dorrilin.common.util.network;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.VolleyListener;

import java.io.File;
import java.net.URL;
import java.util.Map;

public class DownloadRequestBuilder extends RequestBuilder<File, ApiDownloadRequest, DownloadRequestBuilder>
{
    private DownloadRequestBuilder(PLUtil.Resource resource, VolleyListener<File> listener)
    {
        super(resource, listener);
    }

    private DownloadRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<File> listener)
    {
        super(method, url, listener);
    }

    public static DownloadRequestBuilder with(PLUtil.Resource resource, VolleyListener<File> listener)
    {
        return new DownloadRequestBuilder(resource, listener);
    }

    public static DownloadRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<File> listener)
    {
        return new DownloadRequestBuilder(method, url, listener);
    }

    @Override
    protected ApiDownloadRequest build(int method, String url, Map<String, String> headers, String bodyContentType, byte[] body, VolleyListener<File> listener)
    {
        // Called by buildAndAdd with the final URL, query string included, which is also the URL
        // the download's cache file is derived from.
        return new ApiDownloadRequest(method, url, headers, bodyContentType, body, listener);
    }
}
