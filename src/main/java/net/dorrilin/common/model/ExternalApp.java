package net.dorrilin.common.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Another Android app the district links to (e.g. a cafeteria payment app).
 */
public class ExternalApp
{
    /**
     * Starts the app named by "packageName", or opens its "url" when it is not installed.
     */
    public static void launch(JSONObject app, Activity activity)
    {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(app.optString("packageName"));
        if (intent == null)
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.optString("url")));
        }
        activity.startActivity(intent);
    }
}
