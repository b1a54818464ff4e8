/*
 * Specializes the generic RequestBuilder for requests whose response is a String. Both
 * constructors are private, so the two static with factories are the only way to get an instance.
 * They start either from a PLUtil.Resource or from an explicit HTTP method and URL. The build hook
 * turns the collected method code, url, headers, body type and body into an ApiStringRequest bound
 * to the listener.
 */
package net.dorrilin.common.util.network;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiStringRequest;
import net.dorrilin.common.util.VolleyListener;

import java.net.URL;
import java.util.Map;

public class StringRequestBuilder extends RequestBuilder<String, ApiStringRequest, StringRequestBuilder>
{
    private StringRequestBuilder(PLUtil.Resource resource, VolleyListener<String> listener)
    {
        super(resource, listener);
    }

    private StringRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<String> listener)
    {
        super(method, url, listener);
    }

    public static StringRequestBuilder with(PLUtil.Resource resource, VolleyListener<String> listener)
    {
        return new StringRequestBuilder(resource, listener);
    }

    public static StringRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<String> listener)
    {
        return new StringRequestBuilder(method, url, listener);
    }

    @Override
    protected ApiStringRequest build(int method, String url, Map<String, String> headers, String bodyContentType, byte[] body, VolleyListener<String> listener)
    {
        return new ApiStringRequest(method, url, headers, bodyContentType, body, listener);
    }
}
