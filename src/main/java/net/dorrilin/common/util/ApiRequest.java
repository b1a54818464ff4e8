/*
 * Base of the typed Api requests: it carries the headers, content type and body a builder
 * prepared, and turns Volley's cache off. Each outcome goes first to the optional listener, then
 * to an internal VolleyFuture that backs the Future methods. Subclasses only parse the
 * NetworkResponse; text() gives them the body as a string. Cancelling reaches both Volley and the
 * future, so blocked get() calls wake with a CancellationException.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Volley request built by a request builder, and a Future of its result. The listener is called
 * first (its pre-response extra before onResponse), then waiting get() calls return.
 */
public abstract class ApiRequest<T> extends Request<T> implements Future<T>
{
    private final VolleyListener<T> listener;
    private final Map<String, String> headers;
    private final String bodyContentType;
    private final byte[] body;
    /**
     * This future is the only state read by get(), isDone() and isCancelled().
     */
    private final VolleyFuture<T> result = new VolleyFuture<>();

    protected ApiRequest(int method, String url, Map<String, String> headers, String bodyContentType, byte[] body, VolleyListener<T> listener)
    {
        // No Volley error listener is passed, because errors reach the listener through
        // deliverError below.
        super(method, url, null);
        this.listener = listener;
        this.headers = headers;
        this.bodyContentType = bodyContentType;
        this.body = body;
        setShouldCache(false);
    }

    /**
     * Requests that nobody but a VolleyFuture listens to are completed off the main looper, so a
     * thread blocked in get() never waits on itself.
     */
    boolean deliversOnMainLooper()
    {
        return listener != null && !(listener instanceof VolleyFuture);
    }

    protected static String text(NetworkResponse response)
    {
        // Example: "application/json; charset=ISO-8859-1" decodes as ISO-8859-1. When there is no
        // charset parameter, UTF-8 is used.
        return new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
    }

    @Override
    public Map<String, String> getHeaders()
    {
        return headers;
    }

    @Override
    public String getBodyContentType()
    {
        return bodyContentType;
    }

    @Override
    public byte[] getBody()
    {
        return body;
    }

    @Override
    protected void deliverResponse(T response)
    {
        try
        {
            if (listener != null)
            {
                listener.deliverResponse(response);
            }
        }
        finally
        {
            // Runs in finally, so waiting get() calls are released even when the listener throws.
            result.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error)
    {
        try
        {
            if (listener != null)
            {
                listener.onErrorResponse(error);
            }
        }
        finally
        {
            // Runs in finally for the same reason: waiters must wake even if onErrorResponse
            // throws.
            result.onErrorResponse(error);
        }
    }

    @Override
    public T get() throws InterruptedException, ExecutionException
    {
        return result.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        return result.get(timeout, unit);
    }

    public T getOrNull()
    {
        return result.getOrNull();
    }

    @Override
    public void cancel()
    {
        super.cancel();
        // Wakes threads blocked in get(). This has no effect once a response or error has already
        // completed the future.
        result.cancel(false);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        cancel();
        // Reports the future's state, so the result is false when the request had already
        // finished.
        return isCancelled();
    }

    @Override
    public boolean isCancelled()
    {
        return result.isCancelled();
    }

    @Override
    public boolean isDone()
    {
        return result.isDone();
    }
}
