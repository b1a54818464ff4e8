/*
 * Keeps only the first outcome (response, error or cancellation), stores it under the object's
 * monitor, and wakes every thread blocked in get(). Later outcomes are ignored: a cancel after a
 * response returns false, and a response after a cancel is dropped. get() then replays the stored
 * outcome. Cancellation throws CancellationException, an error is wrapped in ExecutionException,
 * and otherwise the response is returned, which may be null.
 */
package net.dorrilin.common.util;

import android.content.Context;

import com.android.volley.VolleyError;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A listener that can be waited on. Requests whose listener is a VolleyFuture are completed on
 * Volley's own threads, so get() may block any thread, the main thread included.
 */
public class VolleyFuture<T> extends VolleyListener<T> implements Future<T>
{
    private T result;
    private VolleyError error;
    private boolean done;
    private boolean cancelled;

    public VolleyFuture()
    {
    }

    public VolleyFuture(Context context)
    {
        super(context);
    }

    @Override
    public synchronized void onResponse(T response)
    {
        if (!done)
        {
            result = response;
            done = true;
            notifyAll();
        }
    }

    @Override
    public synchronized void onErrorResponse(VolleyError volleyError)
    {
        if (!done)
        {
            // A null error is replaced so that result() still reports a failure instead of
            // returning a null result.
            error = volleyError != null ? volleyError : new VolleyError();
            done = true;
            notifyAll();
        }
    }

    @Override
    public synchronized T get() throws InterruptedException, ExecutionException
    {
        while (!done)
        {
            wait();
        }
        return result();
    }

    @Override
    public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        // The deadline is fixed once, so an early wakeup waits only the time left. For example, a
        // 5 s timeout woken after 2 s waits 3 s more.
        long end = System.currentTimeMillis() + unit.toMillis(timeout);
        while (!done)
        {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
            {
                throw new TimeoutException();
            }
            wait(left);
        }
        return result();
    }

    /**
     * get() that answers null when the request failed, was cancelled or the wait was interrupted.
     */
    public T getOrNull()
    {
        try
        {
            return get();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            return null;
        }
        catch (ExecutionException | CancellationException e)
        {
            return null;
        }
    }

    private T result() throws ExecutionException
    {
        // Cancellation is checked first. It never coexists with an error, since only the first
        // outcome is stored.
        if (cancelled)
        {
            throw new CancellationException();
        }
        if (error != null)
        {
            throw new ExecutionException(error);
        }
        return result;
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning)
    {
        if (done)
        {
            return false;
        }
        cancelled = true;
        done = true;
        notifyAll();
        return true;
    }

    @Override
    public synchronized boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone()
    {
        return done;
    }
}
