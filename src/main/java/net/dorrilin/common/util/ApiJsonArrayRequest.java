/*
 * Decodes the response body as a JSON array, using the charset named in the headers. Text that is
 * not a JSON array fails the request with a ParseError, so onResponse never sees it.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONArray;

import java.util.Map;

public class ApiJsonArrayRequest extends ApiRequest<JSONArray>
{
    public ApiJsonArrayRequest(int method, String url, Map<String, String> headers, String bodyContentType, byte[] body, VolleyListener<JSONArray> listener)
    {
        super(method, url, headers, bodyContentType, body, listener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            // A null cache entry means the response is not stored by Volley.
            return Response.success(new JSONArray(text(response)), null);
        }
        catch (JSONException e)
        {
            return Response.error(new ParseError(e));
        }
    }
}
