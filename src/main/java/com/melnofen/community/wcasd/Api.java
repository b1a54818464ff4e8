/*
 * Builds and queues this app's HTTP calls to its server, one static method per call. Most methods
 * pick a PLUtil.Resource, add parameters through one of the network request builders and return
 * what buildAndAdd gives back. Several methods read the user's selections from SettingsManager to
 * choose parameters, and answer through shortCircuitObjectRequest instead of sending when there is
 * nothing to ask for. The two calendar methods work out which calendars are new or stale and
 * record fetch times only once a response arrives. GcmTokenRegister posts the messaging token and
 * can then chain the anonymous alert-trigger delete and put in a fixed order.
 */
package com.melnofen.community.wcasd;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.ApiStringRequest;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.DownloadRequestBuilder;
import net.dorrilin.common.util.network.JsonArrayRequestBuilder;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;
import net.dorrilin.common.util.network.StringRequestBuilder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is a static factory, so the class holds no state of its own. All state lives in
 * SettingsManager, shared preferences and the listener passed in, and several methods attach work
 * to that listener through setPreResponseExtra.
 */
@SuppressWarnings("ALL")
public class Api extends net.dorrilin.common.Api
{
    //Anonymous - pass token explicitly
    public static void AlertTriggersDeleteAnonymous(VolleyListener<String> volleyListener)
    {
        // The token read here is the one the requests carry. When validateString rejects it,
        // nothing is sent and the listener is never called back, so a caller waiting for answers
        // must allow for silence.
        String token = GCMRegistrar.getRegistrationId(PLApplication.getContext());
        if (PLUtil.validateString(token))
        {
            // Two separate requests share one listener, one for each alert type, so the listener
            // is called back twice. GcmTokenRegister counts on exactly these two answers before it
            // sends its put.
            StringRequestBuilder.with(PLUtil.Resource.ALERT_TRIGGERS_DELETE, volleyListener)
                .addParam("alertType", "NewMessage")
                .addParam("token", token)
                .addParam("deviceType", "Android")
                .buildAndAdd();
            StringRequestBuilder.with(PLUtil.Resource.ALERT_TRIGGERS_DELETE, volleyListener)
                .addParam("alertType", "OrgStatusChange")
                .addParam("token", token)
                .addParam("deviceType", "Android")
                .buildAndAdd();

        }
    }

    /**
     * The organization set becomes a JSON array, so an empty set is sent as an empty array rather
     * than skipped. The mobile flag goes as the number 1 or 0, not as a boolean.
     */
    public static void AlertTriggersPutAnonymous(Set<Integer> organizationIDs, boolean mobile, VolleyListener<String> volleyListener)
    {
        // Both a registration and a token that passes validateString are required; if either check
        // fails, no request goes out and the listener gets no callback.
        if (GCMRegistrar.isRegistered(PLApplication.getContext()))
        {
            String token = GCMRegistrar.getRegistrationId(PLApplication.getContext());
            if (PLUtil.validateString(token))
            {
                // One put is sent per alert type, the same two types that
                // AlertTriggersDeleteAnonymous removes. Both share the listener, so it also gets
                // two answers.
                for (String alertType : new String[]{"NewMessage", "OrgStatusChange"})
                {
                    StringRequestBuilder.with(PLUtil.Resource.ALERT_TRIGGERS_PUT, volleyListener)
                        .addParam("alertType", alertType)
                        .addParam("mobile", mobile ? 1 : 0)
                        .addParam("token", token)
                        .addParam("deviceType", "Android")
                        .addParam("orgIDs", new JSONArray(organizationIDs))
                        .buildAndAdd();
                }
            }
        }
    }

    public static ApiStringRequest AlertTypeDelete(String alertType, VolleyListener<String> volleyListener)
    {
        return StringRequestBuilder.with(PLUtil.Resource.ALERTS_DELETE, volleyListener).addParam("alertType", alertType).buildAndAdd();
    }

    public static ApiJsonObjectRequest AlertsCountGet(VolleyListener<JSONObject> volleyListener)
    {
        // unviewedCount goes as the number 1, not as true.
        return JsonObjectRequestBuilder.with(PLUtil.Resource.ALERTS_COUNT, volleyListener).addParam("unviewedCount", 1).buildAndAdd();
    }

    public static ApiJsonObjectRequest AlertsGet(String alertType, int studentPersonID, String sectionID, int organizationID, VolleyListener<JSONObject> volleyListener)
    {
        // A studentPersonID of 0 leaves the request unscoped. The sectionID and organizationID
        // passed in are then dropped even if they are set. With studentPersonID 42, all three are
        // added.
        Parameters p = new Parameters("alertType", alertType);
        if (studentPersonID != 0)
        {
            p.add("studentPersonID", studentPersonID).add("sectionID", sectionID).add("organizationID", organizationID);
        }
        return JsonObjectRequestBuilder.with(PLUtil.Resource.ALERTS, volleyListener).withParams(p).buildAndAdd();
    }

    public static ApiStringRequest AlertsSetViewed(String alertType, boolean viewed, int studentPersonID, String sectionID, int organizationID, VolleyListener<String> volleyListener)
    {
        // viewed is sent as a boolean. The student scoping follows the same zero rule as
        // AlertsGet.
        Parameters p = new Parameters("alertType", alertType).add("viewed", viewed);
        if (studentPersonID != 0)
        {
            p.add("studentPersonID", studentPersonID).add("sectionID", sectionID).add("organizationID", organizationID);
        }
        return StringRequestBuilder.with(PLUtil.Resource.ALERTS_MARK_READ, volleyListener).withParams(p).buildAndAdd();
    }

    public static ApiStringRequest AlertSetViewed(long alertID, boolean viewed, VolleyListener<String> volleyListener)
    {
        // The alert is named through withSubstitutions rather than as a parameter, while viewed
        // goes as a normal parameter.
        return StringRequestBuilder.with(PLUtil.Resource.ALERT_MARK_READ, volleyListener).withSubstitutions(alertID).addParam("viewed", viewed).buildAndAdd();
    }

    public static ApiJsonObjectRequest BusinessTypesGet(VolleyListener<JSONObject> volleyListener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.BUSINESSES_TYPES, volleyListener).addParam("checkForBusiness", true).buildAndAdd();
    }

    public static ApiJsonObjectRequest BusinessesGet(int businessTypeID, VolleyListener<JSONObject> volleyListener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.BUSINESSES, volleyListener).addParam("businessTypeID", businessTypeID).addParam("display", true).buildAndAdd();
    }

    public static ApiJsonObjectRequest BusinessesSearch(String searchTerm, int page, VolleyListener<JSONObject> volleyListener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.BUSINESSES_SEARCH, volleyListener).addParam("searchString", searchTerm).addParam("page", page).buildAndAdd();
    }

    public static ApiJsonArrayRequest BusinessesTagsGet(int businessTypeID, VolleyListener<JSONArray> volleyListener)
    {
        return JsonArrayRequestBuilder.with(PLUtil.Resource.BUSINESSES_TAGS, volleyListener).addParam("businessTypeID", businessTypeID).buildAndAdd();
    }

    /**
     * Fetches events for the given months, but only for selected calendars that have never been
     * loaded for a month or whose stored time for a month is older than the stale threshold.
     * Freshness is kept per calendar and per month in the updated-times preferences.
     */
    public static ApiJsonObjectRequest CalendarEventsForMonthsGet(final List<LocalDate> monthList, String category, VolleyListener<JSONObject> volleyListener)
    {
        ApiJsonObjectRequest request;
        // The category picks which selection list is read, so each category tracks its own
        // calendars.
        final Set<Integer> selectedCalendars = SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, category);
        // With nothing selected, no request is sent and the listener is answered with an empty
        // JSONObject.
        if (selectedCalendars.size() == 0)
        {
            request = shortCircuitObjectRequest(volleyListener, new JSONObject(), null);
        }
        else
        {
            Set<Integer> newCalsSet = new HashSet<>();
            Set<Integer> modifiedCalsSet = new HashSet<>();

            // This starts at the current time and is lowered to the oldest stale timestamp found,
            // so the modified-since window covers every modified calendar.
            DateTime earliestUpdatedTime = DateTime.now();
            SharedPreferences updatedTimes = PLUtil.GetUpdatedTimes();
            LocalDate start = null;
            LocalDate end = null;
            // Taken once, so the same instant judges staleness and is later written as the new
            // fetch time.
            final long now = DateTime.now().getMillis();
            int staleMillis;
            // An override is in seconds, as the developer menu asks. The resource setting is in
            // minutes and is scaled here, so 15 minutes becomes 15*60*1000 = 900000 ms.
            if (SettingsManager.exists(Setting.OverriddenStaleThreshold))
            {
                // The existence check means the default of 1 is never used here. An override of 30
                // gives 30*1000 = 30000 ms.
                staleMillis = SettingsManager.getInteger(Setting.OverriddenStaleThreshold, 1)*1000;
            }
            else
            {
                // The resource info is cast to Integer, so it must hold an Integer or the cast
                // throws.
                staleMillis = (Integer) PLUtil.getResourceInfo(PLUtil.Resource.CALENDAR_EVENTS, PLUtil.ResourceSetting.STALE_MINUTES)*60*1000;
            }

            for (LocalDate monthDate : monthList)
            {
                // start is the earliest month date exactly as passed in, not forced to the first
                // day of its month.
                if (start == null || monthDate.isBefore(start))
                {
                    start = monthDate;
                }
                // end is the last day of the latest month. For months given as January, March and
                // February, end moves from the end of January to the end of March, and February is
                // not after that, so it stays.
                if (end == null || monthDate.isAfter(end))
                {
                    end = monthDate.dayOfMonth().withMaximumValue();
                }

                for (Integer calID : selectedCalendars)
                {
                    // Keys take the form calendar-<id>-<year>-<month>, with the month from 1 to 12
                    // and no padding, so calendar 7 in March is calendar-7-<year>-3.
                    long updatedTime = updatedTimes.getLong("calendar-" + calID + "-" + monthDate.getYear() + "-" + monthDate.getMonthOfYear(), 0);
                    // The default of 0 is read as never fetched for that month.
                    if (updatedTime == 0)
                    {
                        // Being new in any month outranks being modified. A calendar found new in
                        // a later month is taken out of the modified set, and the check below keeps
                        // it from being added back.
                        newCalsSet.add(calID);
                        modifiedCalsSet.remove(calID);
                    }
                    else
                    {
                        // The age must be strictly greater than the threshold. With 900000 ms, a
                        // month fetched 900001 ms ago is stale and one fetched exactly 900000 ms
                        // ago is not.
                        if (now - updatedTime > staleMillis && !newCalsSet.contains(calID))
                        {
                            DateTime updated = new DateTime(updatedTime);
                            modifiedCalsSet.add(calID);
                            if (updated.isBefore(earliestUpdatedTime))
                            {
                                earliestUpdatedTime = updated;
                            }
                        }
                    }
                }
            }
            // Every selected calendar is fresh for every month, so the listener gets an empty
            // JSONObject and no request is sent.
            if (newCalsSet.size() == 0 && modifiedCalsSet.size() == 0)
            {
                request = shortCircuitObjectRequest(volleyListener, new JSONObject(), null);
            }
            else
            {
                // To reach this point at least one month went through the loop, so start and end
                // are both set.
                assert end != null;
                // Both bounds are midnights in the login organization's time zone. The end is the
                // day after the last day, which makes it an exclusive bound: a range ending on the
                // 31st sends midnight of the next day.
                String startStr = DateUtil.formatDateTime(start.toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone()), "yyyy-MM-dd HH:mm:ss");
                String endStr = DateUtil.formatDateTime(end.plusDays(1).toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone()), "yyyy-MM-dd HH:mm:ss");
                Parameters p = new Parameters("startDateTime", startStr).add("endDateTime", endStr);
                // The new-calendar array is sent only when it has entries, unlike
                // EventsForCalendars, which always sends it.
                if (newCalsSet.size() != 0)
                {
                    p.add("newCalendarIDs", new JSONArray(newCalsSet));
                }
                if (modifiedCalsSet.size() != 0)
                {
                    // All modified calendars share one modified-since time, the oldest among them,
                    // so a calendar refreshed more recently may get back changes it already has.
                    p.add("modifiedCalendarIDs", new JSONArray(modifiedCalsSet))
                        .add("modifiedSinceDateTime", DateUtil.formatDateTime(earliestUpdatedTime, "yyyy-MM-dd HH:mm:ss"))
                        .add("modifiedEndDateTime", endStr);
                }

                // The timestamps are stored only when a response arrives, so a failed request
                // leaves the months due for another try. They use now, taken before the request
                // was sent. The new and modified calendars are marked for every month; a calendar
                // that was neither keeps its times, so it goes stale when due.
                volleyListener.setPreResponseExtra(new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        SharedPreferences.Editor updatedTimesEditor = PLUtil.GetUpdatedTimes().edit();
                        for (LocalDate monthDate : monthList)
                        {
                            for (Integer calID : selectedCalendars)
                            {
                                if (newCalsSet.contains(calID) || modifiedCalsSet.contains(calID))
                                {
                                    // A calendar in either set gets the same timestamp for every
                                    // requested month, even for months where it was still fresh.
                                    updatedTimesEditor.putLong("calendar-" + calID + "-" + monthDate.getYear() + "-" + monthDate.getMonthOfYear(), now);
                                }
                            }
                        }
                        // apply updates the in-memory preferences at once and writes them to disk
                        // in the background.
                        updatedTimesEditor.apply();
                    }
                });
                // The pre-response extra is set on the listener before the request is queued, so
                // it is in place when the response arrives.
                request = JsonObjectRequestBuilder.with(PLUtil.Resource.CALENDAR_EVENTS, volleyListener).withParams(p).buildAndAdd();
            }
        }
        return request;
    }

    public static ApiJsonObjectRequest CalendarTracksEventsGet(int trackID, VolleyListener<JSONObject> listener)
    {
        // The track is named through withSubstitutions, not as a parameter.
        return JsonObjectRequestBuilder.with(PLUtil.Resource.CALENDAR_TRACKS_EVENTS, listener).withSubstitutions(trackID).buildAndAdd();
    }

    public static ApiJsonArrayRequest CalendarsGet(Organization organization, VolleyListener<JSONArray> volleyListener)
    {
        // organization is dereferenced right away, so it must not be null.
        return JsonArrayRequestBuilder.with(PLUtil.Resource.CALENDARS, volleyListener).addParam("organizationID", organization.getId()).buildAndAdd();
    }

    public static ApiJsonArrayRequest CalendarsGetAllWeb(VolleyListener<JSONArray> volleyListener)
    {
        // The same resource as CalendarsGet, but filtered by calendar type instead of
        // organization.
        return JsonArrayRequestBuilder.with(PLUtil.Resource.CALENDARS, volleyListener).addParam("calendarType", "WEB").buildAndAdd();
    }

    public static ApiJsonArrayRequest CalendarsGetValidity(List<Integer> calendarIDs, VolleyListener<JSONArray> volleyListener)
    {
        return
            JsonArrayRequestBuilder.with(PLUtil.Resource.CALENDARS_VALIDITY, volleyListener)
                .addParam("calendarIDs", new JSONArray(calendarIDs)).buildAndAdd();
    }

    public static ApiJsonObjectRequest CommunityMediaGet(int page, JSONArray sourceIDs, int limit, VolleyListener<JSONObject> listener)
    {
        // sourceIDs is passed through as the JSONArray the caller built.
        return JsonObjectRequestBuilder.with(PLUtil.Resource.COMMUNITY_MEDIA, listener)
            .addParam("page", page).addParam("sourceIDs", sourceIDs).addParam("limit", limit).buildAndAdd();
    }

    public static ApiJsonObjectRequest CommunityMediaSourcesGet(Organization organization, VolleyListener<JSONObject> listener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.COMMUNITY_MEDIA_SOURCES, listener)
            .addParam("organizationID", organization.getId()).buildAndAdd();
    }

    /**
     * Fetches events between start and end for the calendars selected under the empty category.
     * Each calendar is tracked by two values: when it was last updated and the end it has been
     * loaded up to.
     */
    public static ApiJsonObjectRequest EventsForCalendars(DateTime start, final DateTime end, VolleyListener<JSONObject> listener)
    {
        ApiJsonObjectRequest request;
        // The empty category is the same selection HomeScreenInfoGet sends as selectedCalendarIDs.
        final Set<Integer> selectedCalendars = SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, "");
        if (selectedCalendars.size() == 0)
        {
            request = shortCircuitObjectRequest(listener, new JSONObject(), null);
        }
        else
        {
            Set<Integer> newCalendars = new HashSet<>();
            Set<Integer> modCalendars = new HashSet<>();
            DateTime lastUpdated, loadedUpTil;
            DateTime earliestUpdate = DateTime.now();
            for (Integer id : selectedCalendars)
            {
                loadedUpTil = SettingsManager.getDateTimeV(Setting.CalendarV, id, null);
                lastUpdated = PLUtil.getUpdateTime(PLUtil.Resource.CALENDAR_EVENTS, id);
                // A calendar is new when it has never been fetched, or when what was loaded ends
                // before the requested end. Its events are then fetched for the whole range, not
                // just the changes.
                if (lastUpdated == null || loadedUpTil == null || loadedUpTil.isBefore(end))
                {
                    newCalendars.add(id);
                }
                else if (PLUtil.isResourceStale(PLUtil.Resource.CALENDAR_EVENTS, id))
                {
                    modCalendars.add(id);
                    if (lastUpdated.isBefore(earliestUpdate))
                    {
                        earliestUpdate = lastUpdated;
                    }
                }
            }

            if (newCalendars.isEmpty() && modCalendars.isEmpty())
            {
                // No calendar needs loading, so an empty JSONObject answers the listener without a
                // request.
                request = shortCircuitObjectRequest(listener, new JSONObject(), null);
            }
            else
            {
                // Only after a response are the update time and loaded-until value of every new or
                // modified calendar set to end. A failed request changes neither, and the other
                // calendars keep theirs.
                listener.setPreResponseExtra(new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        for (Integer id : selectedCalendars)
                        {
                            if (newCalendars.contains(id) || modCalendars.contains(id))
                            {
                                PLUtil.setUpdatedTime(PLUtil.Resource.CALENDAR_EVENTS, id);
                                // Only the end is stored, not the start. A later call with an
                                // earlier start but no later end therefore treats the calendar as
                                // loaded, unless it is stale.
                                SettingsManager.setDateTimeV(Setting.CalendarV, id, end.toDateTime());
                            }
                        }
                    }
                });
                JsonObjectRequestBuilder builder = JsonObjectRequestBuilder.with(PLUtil.Resource.CALENDAR_EVENTS, listener);
                builder.addParam("startDateTime", DateUtil.formatDateTime(start, "yyyy-MM-dd HH:mm:ss"))
                    .addParam("endDateTime", DateUtil.formatDateTime(end, "yyyy-MM-dd HH:mm:ss"))
                    .addParam("newCalendarIDs", new JSONArray(newCalendars));
                if (!modCalendars.isEmpty())
                {
                    // The modified window runs from the oldest stale update time to the requested
                    // end.
                    builder.addParam("modifiedSinceDateTime", DateUtil.formatDateTime(earliestUpdate, "yyyy-MM-dd HH:mm:ss"))
                        .addParam("modifiedEndDateTime", DateUtil.formatDateTime(end, "yyyy-MM-dd HH:mm:ss"))
                        .addParam("modifiedCalendarIDs", new JSONArray(modCalendars));
                }
                request = builder.buildAndAdd();
            }
        }

        return request;
    }

    public static ApiJsonArrayRequest FeedEntriesGet(Map<String, String> entries, VolleyListener<JSONArray> volleyListener)
    {
        // The map becomes a JSON object keyed by entry ID, with string values.
        return JsonArrayRequestBuilder.with(PLUtil.Resource.FEED_ENTRIES, volleyListener).addParam("feedEntryIDs", new JSONObject(entries)).buildAndAdd();
    }

    public static ApiJsonArrayRequest FeedEntryGet(int feedEntryID, boolean complete, VolleyListener<JSONArray> volleyListener)
    {
        return JsonArrayRequestBuilder.with(PLUtil.Resource.FEED_ENTRIES, volleyListener)
            .addParam("feedEntryIDs", new JSONObject(PLUtil.newHashMap(String.valueOf(feedEntryID), "0")))
            .addParam("complete", complete)
            .buildAndAdd();
    }

    public static ApiJsonObjectRequest FeedEntryIDsGet(int mash, VolleyListener<JSONObject> volleyListener)
    {
        // The setting key is the mash name followed by _selected.
        Set<Integer> selected = SettingsManager.getIntegerSet(Setting.fromKey(PLUtil.MashName(mash) + "_selected"));

        // The array is built before the check, but it is only used when the selection passes
        // validateCollection. Otherwise the listener gets an empty JSONObject.
        JSONArray feeds = new JSONArray(selected);
        if (PLUtil.validateCollection(selected))
        {
            return JsonObjectRequestBuilder.with(PLUtil.Resource.FEED_ENTRY_IDS, volleyListener)
                .addParam("feedIDs", feeds)
                .addParam("includeMaxAge", true)
                .buildAndAdd();
        }
        else
        {
            return shortCircuitObjectRequest(volleyListener, new JSONObject(), null);
        }
    }

    public static ApiJsonArrayRequest FeedsGet(String type, VolleyListener<JSONArray> volleyListener)
    {
        // The feed type is uppercased before sending, so "news" goes out as "NEWS".
        return JsonArrayRequestBuilder.with(PLUtil.Resource.FEEDS, volleyListener).addParam("feedType", type.toUpperCase()).buildAndAdd();
    }

    public static ApiJsonArrayRequest FeedsGetValidity(List<Integer> mobileFeedIDs, VolleyListener<JSONArray> volleyListener)
    {
        return
            JsonArrayRequestBuilder.with(PLUtil.Resource.FEEDS_VALIDITY, volleyListener)
                .addParam("feedIDs", new JSONArray(mobileFeedIDs)).buildAndAdd();
    }

    public static ApiJsonArrayRequest FeedsNewsGet(Organization organization, VolleyListener<JSONArray> volleyListener)
    {
        return JsonArrayRequestBuilder.with(PLUtil.Resource.FEEDS, volleyListener).addParam("organizationID", organization.getId()).addParam("mashID", Constants.MASH_ID_NEWS).buildAndAdd();
    }

    public static ApiJsonArrayRequest FeedsSportsGet(Organization organization, VolleyListener<JSONArray> volleyListener)
    {
        return JsonArrayRequestBuilder.with(PLUtil.Resource.FEEDS, volleyListener).addParam("organizationID", organization.getId()).addParam("mashID", Constants.MASH_ID_SPORTS).buildAndAdd();
    }

    public static ApiJsonObjectRequest FlyersGet(Set<Integer> organizationIDs, Integer page, VolleyListener<JSONObject> listener)
    {
        // The page size is fixed at 10. page is a boxed Integer and is passed on as given.
        return JsonObjectRequestBuilder.with(PLUtil.Resource.FLYERS, listener).addParam("orgIDs", new JSONArray(organizationIDs)).addParam("page", page).addParam("limit", 10).buildAndAdd();
    }

    //Automatic token retrieval
    public static void GcmTokenLogout()
    {
        // Get the registration token from Google Cloud Messaging
        String token = GCMRegistrar.getRegistrationId(PLApplication.getContext());

        // With no valid token nothing is sent. Unlike GcmTokenRegister, there is no retry through
        // GCMRegister.
        if (PLUtil.validateString(token))
        {
            // The noop listener throws away the result, so a failed logout put is neither reported
            // nor retried.
            StringRequestBuilder.with(PLUtil.Resource.DEVICE_TOKEN_PUT, VolleyListener.stringNoop)
                .addParam("token", token)
                .addParam("userLogout", true)
                .buildAndAdd();
        }
    }

    public static void GcmTokenRegister()
    {
        // Get the registration token from Google Cloud Messaging
        String token = GCMRegistrar.getRegistrationId(PLApplication.getContext());

        if (PLUtil.validateString(token))
        {
            StringRequestBuilder.with(PLUtil.Resource.DEVICE_TOKEN_POST, VolleyListener.stringNoop)
                .addParam("token", token)
                .addParam("deviceType", "Android")
                .addParam("disableNewMessageAlert", false)
                .addParam("disableOrgStatusChangeAlert", false)
                .buildAndAdd();
            // The flag is cleared before the requests are sent. A failed delete or put is
            // therefore not tried again at the next registration.
            if (SettingsManager.getBoolean(Setting.AlertTriggersNeedUpdating, false))
            {
                SettingsManager.setBoolean(Setting.AlertTriggersNeedUpdating, false);
                // Old triggers are deleted first, so the put below starts from a clean state. The
                // server applies requests in the order it handles them, so the put is sent only
                // once both deletes have been answered; a delete handled later would remove the
                // new triggers.
                AlertTriggersDeleteAnonymous(new VolleyListener<String>()
                {
                    // This counter belongs to this one listener instance, and it counts errors as
                    // well as successes.
                    private int answered = 0;

                    @Override
                    public void onResponse(String response)
                    {
                        // The put goes out only on the second answer, and public info is checked
                        // at that moment, not when registration began.
                        if (++answered == 2 && PLUtil.isPublicInfoEnabled())
                        {
                            int loginOrgID = PLUtil.getLoginOrgID();
                            // A login organization of -1 means none, and then no triggers are put
                            // back.
                            if (loginOrgID != -1)
                            {
                                // The triggers are restored only for the login organization, with
                                // mobile set to true.
                                AlertTriggersPutAnonymous(PLUtil.newHashSet(loginOrgID), true, VolleyListener.stringNoop);
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // After the parent handles the error, calling onResponse counts it as an
                        // answer. A failed delete still lets the put go out once both deletes have
                        // returned.
                        super.onErrorResponse(error);
                        onResponse(null);
                    }
                });
            }
        }
        else
        {
            //Try again
            PLUtil.GCMRegister();
        }
    }

    public static ApiJsonObjectRequest GoogleLogin(String accessToken, VolleyListener<JSONObject> volleyListener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.LOGIN_GOOGLE, volleyListener).addParam("accessToken", accessToken).buildAndAdd();
    }

    public static ApiJsonObjectRequest GoogleTokenExchange(String auth_code, VolleyListener<JSONObject> volleyListener)
    {
        // Making a URL throws the checked MalformedURLException, so it is caught here. The error
        // reaches the listener through shortCircuitObjectRequest with a null response.
        URL target;
        try
        {
            target = new URL("https://accounts.google.com/o/oauth2/token");
        }
        catch (MalformedURLException e)
        {
            return shortCircuitObjectRequest(volleyListener, null, new VolleyError(e));
        }
        // This call goes to an absolute URL with an explicit POST instead of a Resource. Its
        // parameters follow the OAuth 2.0 authorization-code grant, and the redirect value is the
        // out-of-band form used when no redirect page exists.
        return JsonObjectRequestBuilder.with(PLUtil.HttpMethod.POST, target, volleyListener)
            .addParam("code", auth_code)
            .addParam("client_id", Constants.GOOGLE_CLIENT_ID)
            .addParam("client_secret", Constants.GOOGLE_CLIENT_SECRET)
            .addParam("redirect_uri", "urn:ietf:wg:oauth:2.0:oob")
            .addParam("grant_type", "authorization_code")
            .buildAndAdd();
    }

    public static ApiJsonObjectRequest HomeScreenInfoGet(VolleyListener<JSONObject> volleyListener)
    {
        // POST is the default method.
        return HomeScreenInfoGet(PLUtil.HttpMethod.POST, volleyListener);
    }

    public static ApiJsonObjectRequest HomeScreenInfoGet(PLUtil.HttpMethod method, VolleyListener<JSONObject> volleyListener)
    {
        JsonObjectRequestBuilder builder = JsonObjectRequestBuilder.with(PLUtil.Resource.HOME_SCREEN, volleyListener);

        // This flag is sent as the string "true", while most other flags in this class go as
        // booleans.
        if (PLUtil.isParentApp())
        {
            builder.addParam("isParentApp", "true");
        }

        // An empty stored value means no previous request time is sent. This method does not write
        // the setting itself.
        String lastRequestDateTime = SettingsManager.getString(Setting.LastHomeInfoRequestDateTime, "");
        if (PLUtil.validateString(lastRequestDateTime))
        {
            builder.addParam("lastRequestDateTime", lastRequestDateTime);
        }

        // includeMyOrgStuff is sent only while logged in and before
        // RequestedHomeInfoAfterLoggingIn exists. This method never sets that setting, so it keeps
        // being sent until something else does.
        if (PLUtil.isLoggedIn() && !SettingsManager.exists(Setting.RequestedHomeInfoAfterLoggingIn))
        {
            builder.addParam("includeMyOrgStuff", true);
        }

        String[] feedNames = {"News", "Sports"};
        Setting setting;
        JSONArray feeds;
        for (String s : feedNames)
        {
            // The keys are news_selected and sports_selected, and the parameters become
            // selectedNewsFeedIDs and selectedSportsFeedIDs.
            setting = Setting.fromKey(s.toLowerCase() + "_selected");
            if (SettingsManager.exists(setting))
            {
                List<Integer> feedList = PLUtil.newArrayList(SettingsManager.getIntegerSet(setting));
                feeds = new JSONArray(feedList);
                // A setting that exists but holds an empty set adds no parameter.
                if (feeds.length() != 0)
                {
                    builder.addParam("selected" + s + "FeedIDs", feeds);
                }
            }
        }

        Set<Integer> selectedMediaSources = SettingsManager.getIntegerSet(Setting.MediaSourcesSelected);
        if (!selectedMediaSources.isEmpty())
        {
            // These selections go as JSON text through toString, while the feed selections above
            // go as JSONArray values.
            builder.addParam("selectedMediaSourceIDs", new JSONArray(selectedMediaSources).toString());
        }

        Set<Integer> selectedCalendars = SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, "");
        if (!selectedCalendars.isEmpty())
        {
            builder.addParam("selectedCalendarIDs", new JSONArray(selectedCalendars).toString());
        }

        // The _CAFETERIA category selects the cafeteria calendars, kept apart from the ordinary
        // calendars read just above.
        selectedCalendars = SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA");
        if (!selectedCalendars.isEmpty())
        {
            builder.addParam("selectedCafeteriaCalendarIDs", new JSONArray(selectedCalendars).toString());
        }
        
        Set<Integer> selectedMenus = SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected);
        if (!selectedMenus.isEmpty())
        {
            builder.addParam("selectedCafeteriaMenuIDs", new JSONArray(selectedMenus).toString());
        }

        if (SettingsManager.getBoolean(Setting.ReturnSelectedSources, false))
        {
            builder.addParam("returnSelectedSources", true);
        }

        // Before the listener's own handling, the raw response is written to home_screen.json in
        // private storage. Each successful response replaces the file.
        volleyListener.setPreResponseExtra(new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    FileOutputStream out = PLApplication.getContext().openFileOutput("home_screen.json", Context.MODE_PRIVATE);
                    try
                    {
                        // getBytes uses the platform's default charset.
                        out.write(response.toString().getBytes());
                    }
                    finally
                    {
                        // Closing in finally releases the stream even when the write fails. A
                        // failure while closing is caught by the same handler.
                        out.close();
                    }
                }
                catch (IOException e)
                {
                    // A write failure is only logged and does not turn into an error for the
                    // request.
                    PLLog.printStackTrace(e);
                }
            }
        });


        // The method is applied last, so the caller's choice holds for every parameter above.
        return builder.withMethod(method).buildAndAdd();
    }

    public static ApiDownloadRequest InboxAudioGet(long messageID, VolleyListener<File> listener)
    {
        // The message audio is downloaded and delivered to the listener as a File.
        return DownloadRequestBuilder.with(PLUtil.Resource.INBOX_MESSAGE_AUDIO, listener).withSubstitutions(messageID).buildAndAdd();
    }

    public static ApiStringRequest InboxMessageDelete(long messageID, VolleyListener<String> listener)
    {
        return StringRequestBuilder.with(PLUtil.Resource.INBOX_MESSAGE_DELETE, listener).withSubstitutions(messageID).buildAndAdd();
    }

    public static ApiJsonObjectRequest InboxMessageGet(long messageID, VolleyListener<JSONObject> listener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.INBOX_MESSAGE, listener).withSubstitutions(messageID).buildAndAdd();
    }

    public static ApiStringRequest InboxMessageMarkAsRead(long inboxID, VolleyListener<String> listener)
    {
        return StringRequestBuilder.with(PLUtil.Resource.INBOX_MESSAGE_MARK_READ, listener).withSubstitutions(inboxID).buildAndAdd();
    }

    public static ApiJsonArrayRequest InboxMessagesGet(VolleyListener<JSONArray> listener)
    {
        Set<Integer> anonymousOrganizationIDs;
        // InboxFollowing wins whenever it exists, even when empty, which sends an empty array.
        // Otherwise the login organization is used, and a missing one defaults to 0, giving [0].
        if (SettingsManager.exists(Setting.InboxFollowing))
        {
            anonymousOrganizationIDs = SettingsManager.getIntegerSet(Setting.InboxFollowing);
        }
        else
        {
            anonymousOrganizationIDs = PLUtil.newHashSet(SettingsManager.getInteger(Setting.LoginOrganization, 0));
        }
        return JsonArrayRequestBuilder.with(PLUtil.Resource.INBOX, listener).addParam("anonymousMessageOrganizationIDs", new JSONArray(anonymousOrganizationIDs)).buildAndAdd();
    }

    public static ApiJsonArrayRequest LinksGet(String linksType, VolleyListener<JSONArray> volleyListener)
    {
        return JsonArrayRequestBuilder.with(PLUtil.Resource.LINKS, volleyListener).addParam("type", linksType).buildAndAdd();
    }

    public static ApiJsonArrayRequest LinksGet(String linksType, int organizationID, VolleyListener<JSONArray> volleyListener)
    {
        return JsonArrayRequestBuilder.with(PLUtil.Resource.LINKS, volleyListener).addParam("type", linksType).addParam("organizationID", organizationID).buildAndAdd();
    }

    public static ApiJsonArrayRequest LinksGet(String linksType, int organizationID, int parentLinkID, VolleyListener<JSONArray> volleyListener)
    {
        JsonArrayRequestBuilder builder = JsonArrayRequestBuilder.with(PLUtil.Resource.LINKS, volleyListener);
        builder.addParam("type", linksType).addParam("organizationID", organizationID);
        // A parentLinkID of 0 asks for the top level, so no parentID is sent.
        if (parentLinkID != 0)
        {
            builder.addParam("parentID", parentLinkID);
        }
        return builder.buildAndAdd();
    }

    public static ApiJsonArrayRequest LinksGetValidity(List<Integer> customLinkIDs, VolleyListener<JSONArray> customLinkMainVolleyListener)
    {
        return
            JsonArrayRequestBuilder.with(PLUtil.Resource.LINKS_VALIDITY, customLinkMainVolleyListener)
                .addParam("customLinkIDs", new JSONArray(customLinkIDs)).buildAndAdd();
    }

    public static ApiJsonObjectRequest MarketplaceItemsGet(Set<Integer> organizationIDs, Integer page, VolleyListener<JSONObject> listener)
    {
        // This uses the same paging shape as FlyersGet, with a fixed limit of 10.
        return JsonObjectRequestBuilder.with(PLUtil.Resource.MARKETPLACE_ITEMS, listener).addParam("orgIDs", new JSONArray(organizationIDs)).addParam("page", page).addParam("limit", 10).buildAndAdd();
    }

    public static ApiJsonObjectRequest OrganizationSourcesGet(int organizationID, VolleyListener<JSONObject> volleyListener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.ORG_SOURCES, volleyListener).withSubstitutions(organizationID).buildAndAdd();
    }

    public static ApiJsonArrayRequest OrganizationsWithCalendars(String category, VolleyListener<JSONArray> volleyListener)
    {
        return JsonArrayRequestBuilder.with(PLUtil.Resource.CALENDAR_ORGS, volleyListener).addParam("category", category).buildAndAdd();
    }

    public static ApiJsonObjectRequest OrganizationsWithCommunityMediaSources(VolleyListener<JSONObject> volleyListener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.COMMUNITY_MEDIA_ORGS, volleyListener).buildAndAdd();
    }

    public static ApiJsonArrayRequest OrganizationsWithLinks(String type, VolleyListener<JSONArray> volleyListener)
    {
        return JsonArrayRequestBuilder.with(PLUtil.Resource.LINKS_ORGS, volleyListener).addParam("type", type).buildAndAdd();
    }

    public static ApiJsonArrayRequest OrganizationsWithNews(VolleyListener<JSONArray> volleyListener)
    {
        return JsonArrayRequestBuilder.with(PLUtil.Resource.FEEDS_ORGS, volleyListener).addParam("mashID", Constants.MASH_ID_NEWS).buildAndAdd();
    }

    public static ApiJsonArrayRequest OrganizationsWithSports(VolleyListener<JSONArray> volleyListener)
    {
        return JsonArrayRequestBuilder.with(PLUtil.Resource.FEEDS_ORGS, volleyListener).addParam("mashID", Constants.MASH_ID_SPORTS).buildAndAdd();
    }

    public static ApiJsonObjectRequest OrganizationsWithCafeteriaMenus(VolleyListener<JSONObject> volleyListener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.CAFETERIA_MENU_ORGS, volleyListener).buildAndAdd();
    }

    public static ApiJsonArrayRequest CafeteriaMenusGet(VolleyListener<JSONArray> volleyListener)
    {
        // A null organization asks for menus without an organization filter.
        return CafeteriaMenusGet(null, volleyListener);
    }

    public static ApiJsonArrayRequest CafeteriaMenusGet(@Nullable Integer organizationID, VolleyListener<JSONArray> volleyListener)
    {
        JsonArrayRequestBuilder builder = JsonArrayRequestBuilder.with(PLUtil.Resource.CAFETERIA_MENUS, volleyListener);
        if (organizationID != null)
        {
            builder.addParam("organizationID", organizationID);
        }
        return builder.buildAndAdd();
    }

    public static ApiJsonObjectRequest CafeteriaMenuDaysGet(Set<Integer> menuIDs, LocalDate startDate, LocalDate endDate, VolleyListener<JSONObject> volleyListener)
    {
        // The menu IDs go as JSON text, and both dates are formatted as yyyy-MM-dd with no time
        // part.
        return JsonObjectRequestBuilder.with(PLUtil.Resource.CAFETERIA_MENU_DAYS, volleyListener)
            .addParam("menuIDs", new JSONArray(menuIDs).toString())
            .addParam("startDate", startDate.toString("yyyy-MM-dd"))
            .addParam("endDate", endDate.toString("yyyy-MM-dd"))
            .buildAndAdd();
    }

    /**
     * Requests one page of the combined stream. Each source type adds its IDs only when that type
     * is enabled, but every ID array is sent anyway, as an empty array when disabled.
     */
    public static ApiJsonObjectRequest StreamGetPage(DateTime startTime, JSONObject tiebreakerIDs, VolleyListener<JSONObject> volleyListener)
    {
        JsonObjectRequestBuilder builder = JsonObjectRequestBuilder.with(PLUtil.Resource.STREAM_PAGED, volleyListener);

        builder.addParam("includeSourceDetails", true);

        String maxTime;
        // A null startTime leaves out maxTime. Otherwise it is formatted in UTC, unlike the
        // calendar times, which carry no explicit zone.
        if (startTime != null)
        {

            maxTime = DateUtil.formatDateTime(startTime, "yyyy-MM-dd HH:mm:ss", DateTimeZone.UTC);
            PLLog.debug("Stream max time: " + maxTime);
            builder.addParam("maxTime", maxTime);
        }

        Set<Integer> calendarIDs = new HashSet<>();
        if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.CALENDAR))
        {
            calendarIDs.addAll(PLUtil.getSelectedCalendarIDs(false));
        }
        builder.addParam("calendarIDs", new JSONArray(calendarIDs));

        Set<Integer> feedIDs = new HashSet<>();
        if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.NEWS))
        {
            // The IDs collect in one HashSet, so a feed selected under both news and sports is
            // sent once.
            feedIDs.addAll(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_NEWS));
        }
        if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.SPORTS))
        {
            feedIDs.addAll(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_SPORTS));
        }
        // Feeds of the super mash are always included, without any source-type check.
        feedIDs.addAll(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_SUPER));

        builder.addParam("feedIDs", new JSONArray(feedIDs));

        Set<Integer> mediaSourceIDs = new HashSet<>();
        if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MEDIA))
        {
            mediaSourceIDs.addAll(PLUtil.getSelectedMediaSources());
        }
        builder.addParam("mediaSourceIDs", new JSONArray(mediaSourceIDs));

        Set<Integer> cafeteriaMenuIDs = new HashSet<>();
        if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MENUS))
        {
            cafeteriaMenuIDs.addAll(SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected));
        }
        builder.addParam("cafeteriaMenuIDs", new JSONArray(cafeteriaMenuIDs));

        // Message, flyer and marketplace organizations are sent on every call, with no source-type
        // check.
        builder.addParam("messageOrgIDs", new JSONArray(PLUtil.getInboxOrganizationIDs()));

        builder.addParam("flyerOrgIDs", new JSONArray(SettingsManager.getIntegerSet(Setting.FlyerOrgIDs)));

        builder.addParam("marketplaceOrgIDs", new JSONArray(SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs)));

        // tiebreakerIDs is passed through as the caller's JSON object, and only when one is given.
        if (tiebreakerIDs != null)
        {
            builder.addParam("tiebreakerIDs", tiebreakerIDs);
        }

        return builder.buildAndAdd();
    }

    public static ApiJsonObjectRequest SuperBioGet(VolleyListener<JSONObject> volleyListener)
    {
        return JsonObjectRequestBuilder.with(PLUtil.Resource.SUPER_BIO, volleyListener).buildAndAdd();
    }

    public static ApiStringRequest TopStories(VolleyListener<String> volleyListener)
    {
        // Only the news mash selection is used, and the response comes back as a raw String.
        Set<Integer> feeds = PLUtil.getSelectedFeedIDs(Constants.MASH_ID_NEWS);

        return
            StringRequestBuilder.with(PLUtil.Resource.TOP_STORIES, volleyListener)
                .addParam("feedIDs", new JSONArray(feeds)).buildAndAdd();
    }

    public static ApiJsonArrayRequest TranslationLanguages(VolleyListener<JSONArray> volleyListener)
    {
        return JsonArrayRequestBuilder.with(PLUtil.Resource.TRANSLATION_LANGUAGES, volleyListener).buildAndAdd();
    }
}
