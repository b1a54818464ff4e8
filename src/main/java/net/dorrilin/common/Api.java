/*
 * Static wrappers over the request builders: each call picks a resource, adds its parameters and
 * queues the request, and most return it to the caller. Parameters is an insertion-ordered map
 * with a chaining add. shortCircuitObjectRequest lets callers hand a listener a ready response or
 * error through the same delivery path as a real request. Ad impressions are counted in a static
 * map until clearAdImpressions empties it.
 */
package net.dorrilin.common;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gcm.GCMRegistrar;

import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Directory;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.JsonArrayRequestBuilder;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;
import net.dorrilin.common.util.network.StringRequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The district server's calls shared by the apps; each returns its request, already queued.
 */
public class Api
{
    // Ad impressions of this session, per ad id.
    private static final Map<Integer, Integer> adImpressions = new HashMap<>();

    /**
     * Keeps parameters in the order added; add returns this, so new Parameters("a", 1).add("b", 2)
     * holds a then b.
     */
    public static class Parameters extends LinkedHashMap<String, Object>
    {
        public Parameters(String key, Object value)
        {
            add(key, value);
        }

        public Parameters add(String key, Object value)
        {
            put(key, value);
            return this;
        }
    }

    /**
     * A request that makes no network call: the listener gets response, or error when one is
     * given, as if from the queue.
     */
    protected static ApiJsonObjectRequest shortCircuitObjectRequest(VolleyListener<JSONObject> listener, JSONObject response, VolleyError error)
    {
        // A GET with an empty URL and no headers; NetworkUtil.deliver passes the given response or
        // error to the listener.
        ApiJsonObjectRequest request = new ApiJsonObjectRequest(Request.Method.GET, "", Collections.<String, String>emptyMap(), null, null, listener);
        NetworkUtil.deliver(request, response, error);
        return request;
    }

    public static ApiJsonObjectRequest Login(String username, String password, VolleyListener<JSONObject> listener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.LOGIN, listener).addParam("username", username).addParam("password", password).buildAndAdd();
    }

    public static ApiJsonObjectRequest UserDataGet(VolleyListener<JSONObject> listener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.USER_DATA, listener).buildAndAdd();
    }

    public static ApiJsonObjectRequest FacebookLogin(String token, VolleyListener<JSONObject> listener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.LOGIN_FACEBOOK, listener).addParam("accessToken", token).buildAndAdd();
    }

    /**
     * Removes this device's push token from the server. Without a token nothing is sent.
     */
    public static void GcmTokenDelete(VolleyListener<String> listener)
    {
        // The registration id is read from the push registrar; when validateString rejects it, no
        // request is built.
        String token = GCMRegistrar.getRegistrationId(PLApplication.getContext());
        if (PLUtil.validateString(token))
        {
            StringRequestBuilder.with(PLUtil.Resource.DEVICE_TOKEN_DELETE, listener).addParam("token", token).addParam("deviceType", "Android").buildAndAdd();
        }
    }

    public static ApiJsonArrayRequest OrganizationsGet(boolean includeDetails, VolleyListener<JSONArray> listener)
    {
        return JsonArrayRequestBuilder.with(PLUtil.Resource.SCHOOLS, listener).addParam("includeDetails", includeDetails).buildAndAdd();
    }

    public static ApiJsonObjectRequest OrganizationAnonymousInfoGet(VolleyListener<JSONObject> listener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.SCHOOL_INFO, listener).buildAndAdd();
    }

    public static ApiJsonObjectRequest getSchoolsThatContainLocation(double latitude, double longitude, VolleyListener<JSONObject> listener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.SCHOOLS_CONTAINING_LOCATION, listener).addParam("latitude", latitude).addParam("longitude", longitude).buildAndAdd();
    }

    public static ApiJsonObjectRequest DirectorySearchAccounts(String query, Directory directory, VolleyListener<JSONObject> listener)
    {
        // The directory's id is substituted into the resource and the query goes as searchString.
        return JsonObjectRequestBuilder.with(PLUtil.Resource.DIRECTORY_SEARCH, listener).withSubstitutions(directory.getId()).addParam("searchString", query).buildAndAdd();
    }

    public static ApiJsonObjectRequest BusinessGet(int businessID, VolleyListener<JSONObject> listener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.BUSINESS, listener).withSubstitutions(businessID).buildAndAdd();
    }

    public static ApiJsonArrayRequest CalendarsGetAllNative(VolleyListener<JSONArray> listener)
    {
        return JsonArrayRequestBuilder.with(PLUtil.Resource.CALENDARS, listener).addParam("calendarType", "NATIVE").buildAndAdd();
    }

    public static ApiJsonArrayRequest AlertTriggersGet(VolleyListener<JSONArray> listener)
    {
        return JsonArrayRequestBuilder.with(PLUtil.Resource.ALERT_TRIGGERS, listener).buildAndAdd();
    }

    /**
     * Sets the logged-in user's trigger for an alert type. A null threshold or orgIDs is not sent.
     */
    public static void AlertTriggersPut(String alertType, boolean mobile, String threshold, List<Integer> orgIDs)
    {
        // The no-op listener ignores the answer; mobile is sent as 1 or 0, and null threshold or
        // orgIDs are passed to addParam as null.
        StringRequestBuilder.with(PLUtil.Resource.ALERT_TRIGGERS_PUT, VolleyListener.stringNoop)
            .addParam("alertType", alertType)
            .addParam("mobile", mobile ? 1 : 0)
            .addParam("threshold", threshold)
            .addParam("orgIDs", orgIDs != null ? new JSONArray(orgIDs) : null)
            .buildAndAdd();
    }

    /**
     * Resets the per-session impression counts.
     */
    public static void clearAdImpressions()
    {
        adImpressions.clear();
    }

    /**
     * Reports an ad event. Every impression is sent, a repeated one too; the session's count is
     * logged.
     */
    public static void AdvertisementTrackEvent(Advertisement.Event event, int adID)
    {
        if (event == Advertisement.Event.IMPRESSION)
        {
            Integer count = adImpressions.get(adID);
            // The first impression of an ad stores 1 and each later one adds 1; e.g. the third
            // impression of ad 42 logs 3.
            adImpressions.put(adID, count == null ? 1 : count + 1);
            PLLog.debug("Ad " + adID + " impressions this session: " + adImpressions.get(adID));
        }
        // Sent for every event type, not just impressions, with the event's enum name.
        StringRequestBuilder.with(PLUtil.Resource.AD_EVENT, VolleyListener.stringNoop).withSubstitutions(adID).addParam("event", event.name()).buildAndAdd();
    }
}
