/*
 * Collects a request's URL, method, params and parts through chained calls that return the
 * concrete builder type B. buildAndAdd then turns them into a body or query string, has the
 * subclass create the typed ApiRequest, and adds it to the shared NetworkUtil queue. If reading a
 * file part fails, nothing is queued; the error goes to the listener and the request's future
 * through NetworkUtil.deliver instead.
 */
package net.dorrilin.common.util.network;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.ApiRequest;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Builds an Api request and adds it to the queue. GET and DELETE send the params in the query
 * string; POST and PUT send them as a form body, or as multipart/form-data once a text or file
 * part is added. Requests for a Resource go to PLUtil.getApiRoot() and carry the login token and
 * the chosen language as headers; requests for a given URL carry neither.
 */
public abstract class RequestBuilder<T, R extends ApiRequest<T>, B extends RequestBuilder<T, R, B>>
{
    /**
     * Separates multipart parts; it must not occur inside any part's content.
     */
    private static final String BOUNDARY = "PLFormBoundary7MA4YWxkTrZu0gW";

    private final VolleyListener<T> listener;
    private final boolean apiRequest;
    private String url;
    private PLUtil.HttpMethod method;
    /**
     * Insertion-ordered, and the query string and form body follow that order. Adding a key again
     * overwrites its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<Part> parts = new ArrayList<>();

    protected RequestBuilder(PLUtil.Resource resource, VolleyListener<T> listener)
    {
        this.listener = listener;
        apiRequest = true;
        url = PLUtil.getApiRoot() + resource.getPath();
        method = resource.getMethod();
    }

    protected RequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<T> listener)
    {
        this.listener = listener;
        apiRequest = false;
        this.url = url.toString();
        this.method = method;
    }

    protected abstract R build(int method, String url, Map<String, String> headers, String bodyContentType, byte[] body, VolleyListener<T> listener);

    @SuppressWarnings("unchecked")
    private B self()
    {
        // This cast holds because each subclass passes itself as B, as the three builders here do.
        return (B) this;
    }

    /**
     * Values are sent as String.valueOf(value), so a JSONArray or JSONObject goes as its JSON
     * text. A null value is left out.
     */
    public B addParam(String key, Object value)
    {
        if (value != null)
        {
            params.put(key, String.valueOf(value));
        }
        return self();
    }

    public B withParams(Api.Parameters parameters)
    {
        for (Map.Entry<String, Object> entry : parameters.entrySet())
        {
            addParam(entry.getKey(), entry.getValue());
        }
        return self();
    }

    /**
     * Fills the path's placeholders ("{id}") in order with the values given.
     */
    public B withSubstitutions(Object... values)
    {
        for (Object value : values)
        {
            // Each value replaces the leftmost remaining {...}. quoteReplacement keeps $ and \ in
            // a value from being read as group references. Example: "/users/{id}/posts/{post}"
            // with (7, 3) becomes "/users/7/posts/3".
            url = url.replaceFirst("\\{[^}]*\\}", Matcher.quoteReplacement(String.valueOf(value)));
        }
        return self();
    }

    public B withMethod(PLUtil.HttpMethod method)
    {
        this.method = method;
        return self();
    }

    public B addTextPart(String name, String value)
    {
        // Once any part is added, buildAndAdd sends a multipart body whatever the method is.
        parts.add(new Part(name, value, null, null));
        return self();
    }

    public B addFilePart(String name, File file, String fileName)
    {
        // The file is read only in buildAndAdd, so it must still exist and be readable then.
        parts.add(new Part(name, null, file, fileName));
        return self();
    }

    public R buildAndAdd()
    {
        // Works on a copy, so the builder's url never gains the query string.
        String target = url;
        String contentType = null;
        byte[] body = null;
        VolleyError error = null;
        try
        {
            if (!parts.isEmpty())
            {
                contentType = "multipart/form-data; boundary=" + BOUNDARY;
                body = multipartBody();
            }
            else if (!params.isEmpty())
            {
                if (method == PLUtil.HttpMethod.POST || method == PLUtil.HttpMethod.PUT)
                {
                    contentType = "application/x-www-form-urlencoded; charset=UTF-8";
                    body = formEncoded().getBytes("UTF-8");
                }
                else
                {
                    // Example: params a=1 and b="x y" on "/items?page=2" give
                    // "/items?page=2&a=1&b=x+y".
                    target += (target.contains("?") ? "&" : "?") + formEncoded();
                }
            }
        }
        catch (IOException e)
        {
            // The failure is kept and delivered after the request is built, so the listener and
            // get() still receive it.
            error = new VolleyError(e);
        }
        // Built even on failure, so there is a request to deliver the error to and to return.
        R request = build(volleyMethod(), target, headers(), contentType, body, listener);
        if (error == null)
        {
            NetworkUtil.getInstance().getRequestQueue().add(request);
        }
        else
        {
            NetworkUtil.deliver(request, null, error);
        }
        return request;
    }

    private int volleyMethod()
    {
        switch (method)
        {
            case POST:
                return Request.Method.POST;
            case PUT:
                return Request.Method.PUT;
            case DELETE:
                return Request.Method.DELETE;
            // Any HttpMethod other than POST, PUT or DELETE is sent as GET.
            default:
                return Request.Method.GET;
        }
    }

    private Map<String, String> headers()
    {
        Map<String, String> headers = new HashMap<>();
        if (apiRequest)
        {
            String token = PLUtil.getAuthToken();
            if (PLUtil.validateString(token))
            {
                headers.put("Authorization", "Bearer " + token);
            }
            String languageID = SettingsManager.getString(Setting.SelectedLanguageID, "");
            if (PLUtil.validateString(languageID))
            {
                headers.put("X-Language-ID", languageID);
            }
        }
        return headers;
    }

    private String formEncoded() throws IOException
    {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet())
        {
            if (encoded.length() > 0)
            {
                encoded.append('&');
            }
            encoded.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return encoded.toString();
    }

    private byte[] multipartBody() throws IOException
    {
        List<Part> all = new ArrayList<>();
        for (Map.Entry<String, String> param : params.entrySet())
        {
            // Plain params become text parts placed before the added parts.
            all.add(new Part(param.getKey(), param.getValue(), null, null));
        }
        all.addAll(parts);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Part part : all)
        {
            // Each part is written as a boundary line, a Content-Disposition header, a blank line,
            // the content and a closing CRLF.
            String header = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + part.name + "\"";
            if (part.file != null)
            {
                out.write((header + "; filename=\"" + part.fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                try (InputStream in = new FileInputStream(part.file))
                {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                    {
                        out.write(buffer, 0, n);
                    }
                }
            }
            else
            {
                out.write((header + "\r\n\r\n" + part.text).getBytes("UTF-8"));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        // The closing delimiter is the boundary followed by "--".
        out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    private static final class Part
    {
        final String name;
        final String text;
        final File file;
        final String fileName;

        Part(String name, String text, File file, String fileName)
        {
            this.name = name;
            this.text = text;
            this.file = file;
            this.fileName = fileName;
        }
    }
}
