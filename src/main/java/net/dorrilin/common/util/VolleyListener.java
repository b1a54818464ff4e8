package net.dorrilin.common.util;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.dorrilin.common.PLLog;

/**
 * Listener for an Api request. The pre-response extra runs before onResponse, so work that must
 * happen for every response (caching, timestamps) is done before the caller sees it.
 */
public class VolleyListener<T> implements Response.Listener<T>, Response.ErrorListener
{
    public static final VolleyListener<String> stringNoop = new VolleyListener<>();

    private final Context context;
    private Response.Listener<T> preResponseExtra;

    public VolleyListener()
    {
        this(null);
    }

    public VolleyListener(Context context)
    {
        this.context = context;
    }

    public void setPreResponseExtra(Response.Listener<T> extra)
    {
        preResponseExtra = extra;
    }

    void deliverResponse(T response)
    {
        if (preResponseExtra != null)
        {
            preResponseExtra.onResponse(response);
        }
        onResponse(response);
    }

    @Override
    public void onResponse(T response)
    {
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        PLLog.error(context, "Request failed", error);
    }
}
