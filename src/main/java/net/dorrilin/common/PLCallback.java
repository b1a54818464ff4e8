package net.dorrilin.common;

/**
 * A completion callback handed to background work; the result arrives on the main thread.
 */
public abstract class PLCallback<Result, Progress>
{
    public abstract void onPostExecute(Result result);
}
