/*
 * Builds requests whose response is parsed as a JSON object. with() accepts an Api resource, which
 * sets the API root URL, method and auth and language headers, or a raw method and URL, which get
 * no extra headers.
 */
package net.dorrilin.common.util.network;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

import java.net.URL;
import java.util.Map;

public class JsonObjectRequestBuilder extends RequestBuilder<JSONObject, ApiJsonObjectRequest, JsonObjectRequestBuilder>
{
    private JsonObjectRequestBuilder(PLUtil.Resource resource, VolleyListener<JSONObject> listener)
    {
        super(resource, listener);
    }

    private JsonObjectRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<JSONObject> listener)
    {
        super(method, url, listener);
    }

    public static JsonObjectRequestBuilder with(PLUtil.Resource resource, VolleyListener<JSONObject> listener)
    {
        return new JsonObjectRequestBuilder(resource, listener);
    }

    public static JsonObjectRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<JSONObject> listener)
    {
        return new JsonObjectRequestBuilder(method, url, listener);
    }

    @Override
    protected ApiJsonObjectRequest build(int method, String url, Map<String, String> headers, String bodyContentType, byte[] body, VolleyListener<JSONObject> listener)
    {
        // Invoked by buildAndAdd with the prepared method, target, headers and body. buildAndAdd
        // then either queues the result or delivers a file-reading error to it.
        return new ApiJsonObjectRequest(method, url, headers, bodyContentType, body, listener);
    }
}
