/*
 * Completes the request with the response body as text, decoded with the charset from the headers
 * or UTF-8; this class has no failure path and stores nothing in Volley's cache.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.util.Map;

public class ApiStringRequest extends ApiRequest<String>
{
    public ApiStringRequest(int method, String url, Map<String, String> headers, String bodyContentType, byte[] body, VolleyListener<String> listener)
    {
        super(method, url, headers, bodyContentType, body, listener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response)
    {
        return Response.success(text(response), null);
    }
}
