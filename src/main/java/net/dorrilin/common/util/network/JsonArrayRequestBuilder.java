/*
 * Builds requests whose response is parsed as a JSON array. with() starts from either an Api
 * resource, with API root, method and auth and language headers, or an explicit method and URL
 * without those headers.
 */
package net.dorrilin.common.util.network;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;

import java.net.URL;
import java.util.Map;

public class JsonArrayRequestBuilder extends RequestBuilder<JSONArray, ApiJsonArrayRequest, JsonArrayRequestBuilder>
{
    private JsonArrayRequestBuilder(PLUtil.Resource resource, VolleyListener<JSONArray> listener)
    {
        super(resource, listener);
    }

    private JsonArrayRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<JSONArray> listener)
    {
        super(method, url, listener);
    }

    public static JsonArrayRequestBuilder with(PLUtil.Resource resource, VolleyListener<JSONArray> listener)
    {
        return new JsonArrayRequestBuilder(resource, listener);
    }

    public static JsonArrayRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<JSONArray> listener)
    {
        return new JsonArrayRequestBuilder(method, url, listener);
    }

    @Override
    protected ApiJsonArrayRequest build(int method, String url, Map<String, String> headers, String bodyContentType, byte[] body, VolleyListener<JSONArray> listener)
    {
        // Called from RequestBuilder.buildAndAdd once body, query and headers are ready. The
        // request it returns is then queued, or failed at once if a file part could not be read.
        return new ApiJsonArrayRequest(method, url, headers, bodyContentType, body, listener);
    }
}
