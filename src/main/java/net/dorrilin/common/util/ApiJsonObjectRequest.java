/*
 * Decodes the response body as a JSON object, using the charset from the response headers or
 * UTF-8. Malformed or non-object text becomes a ParseError delivered to the error path.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class ApiJsonObjectRequest extends ApiRequest<JSONObject>
{
    public ApiJsonObjectRequest(int method, String url, Map<String, String> headers, String bodyContentType, byte[] body, VolleyListener<JSONObject> listener)
    {
        super(method, url, headers, bodyContentType, body, listener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            // No cache entry is returned, so Volley keeps nothing.
            return Response.success(new JSONObject(text(response)), null);
        }
        catch (JSONException e)
        {
            return Response.error(new ParseError(e));
        }
    }
}
