/*
 * Parses ads from the ADS resource and caches them per location, together with that location's
 * frequency, in static maps. A load serves a copy from the cache when one is present. Otherwise it
 * registers the callback under the tag and sends a request. The reply fills the cache and is
 * handed to whatever callback the tag still holds. Cancelling removes the tag's callback, so a
 * late reply only updates the cache. removeCachedAds makes the next load fetch again.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A sponsor's ad, shown every so many items in the stream or the news. Ads are fetched once per
 * location and kept until removeCachedAds.
 */
public class Advertisement
{
    public enum Location
    {
        STREAM, NEWS
    }

    public enum Event
    {
        IMPRESSION, TAP, CONVERSION
    }

    /**
     * The three static maps are read and written only while holding this map's monitor.
     */
    private static final Map<Location, List<Advertisement>> cachedAds = new EnumMap<>(Location.class);
    private static final Map<Location, Integer> frequencies = new EnumMap<>(Location.class);
    /**
     * Keyed by tag. A second load with the same tag replaces the first callback, which then never
     * hears back.
     */
    private static final Map<String, PLUtil.Callback<List<Advertisement>>> callbacks = new HashMap<>();

    private int id;
    private String title;
    private String content;
    private String imageUrl;
    private String thumbnailImageUrl;
    private String link;
    private String sponsorName;
    private String sponsorThumbnailImageUrl;

    private Advertisement(JSONObject o)
    {
        id = o.optInt("id");
        title = o.optString("title");
        content = o.optString("content");
        imageUrl = o.optString("imageUrl");
        thumbnailImageUrl = o.optString("thumbnailImageUrl");
        link = o.optString("link");
        sponsorName = o.optString("sponsorName");
        sponsorThumbnailImageUrl = o.optString("sponsorThumbnailImageUrl");
    }

    public int getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getContent()
    {
        return content;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getThumbnailImageUrl()
    {
        return thumbnailImageUrl;
    }

    public String getLink()
    {
        return link;
    }

    public String getSponsorName()
    {
        return sponsorName;
    }

    public String getSponsorThumbnailImageUrl()
    {
        return sponsorThumbnailImageUrl;
    }

    /**
     * Hands the location's ads to the callback (a copy of the cached ones, else fetched), unless the
     * tag's callback is cancelled first.
     */
    public static void loadAdvertisementsFromServer(PLUtil.Callback<List<Advertisement>> cb, final Location location, final String tag)
    {
        synchronized (cachedAds)
        {
            if (cachedAds.containsKey(location))
            {
                // The caller gets a copy, so changing its list does not change the cache. This
                // callback runs while the lock is still held.
                cb.onSuccess(new ArrayList<>(cachedAds.get(location)));
                return;
            }
            // With no cache entry, loads for the same location under different tags each send
            // their own request.
            callbacks.put(tag, cb);
        }
        JsonObjectRequestBuilder.with(PLUtil.Resource.ADS, new VolleyListener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                List<Advertisement> ads = new ArrayList<>();
                JSONArray list = response.optJSONArray("ads");
                // A missing "ads" array gives an empty list. That list is still cached, so later
                // loads return empty without fetching.
                for (int i = 0; list != null && i < list.length(); i++)
                {
                    ads.add(new Advertisement(list.optJSONObject(i)));
                }
                PLUtil.Callback<List<Advertisement>> callback;
                synchronized (cachedAds)
                {
                    cachedAds.put(location, ads);
                    // optInt gives 0 when "frequency" is missing, which getFrequency reports as no
                    // ads.
                    frequencies.put(location, response.optInt("frequency"));
                    // Removing the callback makes each one fire at most once. The result is null
                    // when the tag was cancelled or already served.
                    callback = callbacks.remove(tag);
                }
                // Unlike the cached path, this callback runs outside the lock.
                if (callback != null)
                {
                    callback.onSuccess(new ArrayList<>(ads));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                PLUtil.Callback<List<Advertisement>> callback;
                synchronized (cachedAds)
                {
                    // Nothing is cached on error, so the next load for the location tries the
                    // server again.
                    callback = callbacks.remove(tag);
                }
                if (callback != null)
                {
                    callback.onError(error);
                }
            }
        }).addParam("location", location.name()).buildAndAdd();
    }

    public static void cancelLoadAdvertisementsCallback(String tag)
    {
        synchronized (cachedAds)
        {
            callbacks.remove(tag);
        }
    }

    /**
     * Items between two ads at the location; 0 = no ads.
     */
    public static int getFrequency(Location location)
    {
        synchronized (cachedAds)
        {
            // Before any successful load, or after removeCachedAds, there is no entry and the
            // result is 0.
            Integer frequency = frequencies.get(location);
            return frequency == null ? 0 : frequency;
        }
    }

    public static void removeCachedAds()
    {
        synchronized (cachedAds)
        {
            // Pending callbacks are kept, so a reply already in flight still reaches them and
            // fills the cache again.
            cachedAds.clear();
            frequencies.clear();
        }
    }

    /**
     * Opens the ad's link, titled with the ad's title.
     */
    public static Intent viewDetailIntent(Context context, Advertisement ad)
    {
        return new Intent(context, CustomLink.class).putExtra("url", ad.link).putExtra("title", ad.title);
    }
}
