/*
 * Unit checks for PLUtil's helpers under Robolectric, with no test server. They cover update-time
 * tracking and staleness per resource, id and qualifier, which source types need a login, the
 * login and public-info flags, the API root built from the stored host, ad placement in a list,
 * and email linking in HTML. The staleness tests write times straight into the updated-times
 * preferences through updatedMinutesAgo, so an age can be set in minutes without waiting. Two
 * PLUtil classes are used: the one in this package, and the one in the app's package, which is
 * written out in full.
 */
package net.dorrilin.common;

import com.melnofen.community.wcasd.SourceSelection;

import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.model.Advertisement;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PLUtilTest
{
    /**
     * Stores a time this many minutes in the past under the raw key; the long literal keeps the
     * multiply in long arithmetic, and commit writes at once so the next read sees the value.
     */
    private static void updatedMinutesAgo(String key, int minutes)
    {
        com.melnofen.community.wcasd.PLUtil.GetUpdatedTimes().edit()
            .putLong(key, System.currentTimeMillis() - minutes * 60000L).commit();
    }

    @Test
    public void resourceIsStaleUntilUpdatedAndAfterClearing()
    {
        // With no time stored, a resource counts as stale and has no update time.
        assertTrue(PLUtil.isResourceStale(Resource.SCHOOL_INFO));
        assertNull(PLUtil.getUpdateTime(Resource.SCHOOL_INFO));
        PLUtil.setUpdatedTime(Resource.SCHOOL_INFO);
        assertFalse(PLUtil.isResourceStale(Resource.SCHOOL_INFO));
        PLUtil.clearUpdatedTime(Resource.SCHOOL_INFO);
        assertTrue(PLUtil.isResourceStale(Resource.SCHOOL_INFO));
    }

    @Test
    public void staleAfterTheResourcesMinutesOrTheOverrideInSeconds()
    {
        // The resource's own staleness limit, in minutes.
        int minutes = (Integer) PLUtil.getResourceInfo(Resource.SCHOOL_INFO, PLUtil.ResourceSetting.STALE_MINUTES);
        // One minute inside the limit is fresh; one minute past it is stale.
        updatedMinutesAgo("SCHOOL_INFO", minutes - 1);
        assertFalse(PLUtil.isResourceStale(Resource.SCHOOL_INFO));
        updatedMinutesAgo("SCHOOL_INFO", minutes + 1);
        assertTrue(PLUtil.isResourceStale(Resource.SCHOOL_INFO));

        // The override is in seconds: (minutes + 2) * 60 makes a time one minute past the resource
        // limit fresh again, so the override takes the place of the limit.
        SettingsManager.setInteger(Setting.OverriddenStaleThreshold, (minutes + 2) * 60);
        assertFalse(PLUtil.isResourceStale(Resource.SCHOOL_INFO));
        // A zero override is still applied, so even a resource updated just now reads as stale.
        SettingsManager.setInteger(Setting.OverriddenStaleThreshold, 0);
        PLUtil.setUpdatedTime(Resource.SCHOOL_INFO);
        assertTrue(PLUtil.isResourceStale(Resource.SCHOOL_INFO));
    }

    @Test
    public void qualifiersKeepTheirOwnTimesAndClearingCoversTheLongerOnes()
    {
        // Times are kept per resource, id and qualifier: feed 3 "news" is fresh, while "sports"
        // and feed 3 with no qualifier stay stale.
        PLUtil.setUpdatedTime(Resource.FEEDS, 3, "news");
        assertFalse(PLUtil.isResourceStale(Resource.FEEDS, 3, "news"));
        assertTrue(PLUtil.isResourceStale(Resource.FEEDS, 3, "sports"));
        assertTrue(PLUtil.isResourceStale(Resource.FEEDS, 3));

        // SourceSelection passes a null qualifier for the default calendar
        PLUtil.setUpdatedTime(Resource.CALENDAR_ORGS, (String) null);
        // The null qualifier counts as no qualifier, so the plain lookup is fresh, while
        // "_CAFETERIA" is a separate time.
        assertFalse(PLUtil.isResourceStale(Resource.CALENDAR_ORGS));
        assertTrue(PLUtil.isResourceStale(Resource.CALENDAR_ORGS, "_CAFETERIA"));

        PLUtil.setUpdatedTime(Resource.CALENDAR_EVENTS, 1);
        PLUtil.setUpdatedTime(Resource.CALENDAR_EVENTS, 12);
        PLUtil.setUpdatedTime(Resource.CALENDARS, "native");
        // Clearing with id 1 clears only that id; clearing the resource with no id below also
        // clears id 12, but leaves the CALENDARS time alone.
        PLUtil.clearUpdatedTime(Resource.CALENDAR_EVENTS, 1);
        assertTrue(PLUtil.isResourceStale(Resource.CALENDAR_EVENTS, 1));
        assertFalse(PLUtil.isResourceStale(Resource.CALENDAR_EVENTS, 12));
        PLUtil.clearUpdatedTime(Resource.CALENDAR_EVENTS);
        assertTrue(PLUtil.isResourceStale(Resource.CALENDAR_EVENTS, 12));
        assertFalse(PLUtil.isResourceStale(Resource.CALENDARS, "native"));
    }

    @Test
    public void clearUpdatedTimesClearsEveryTimeIncludingTheCalendarMonths()
    {
        PLUtil.setUpdatedTime(Resource.INBOX);
        // A calendar-month key written directly must also be removed by clearUpdatedTimes, so it
        // reads back as the default 0.
        updatedMinutesAgo("calendar-7-2026-4", 1);
        PLUtil.clearUpdatedTimes();
        assertTrue(PLUtil.isResourceStale(Resource.INBOX));
        assertEquals(0, com.melnofen.community.wcasd.PLUtil.GetUpdatedTimes().getLong("calendar-7-2026-4", 0));
    }

    @Test
    public void protectedSourceTypesNeedALogin()
    {
        // Marketplace is made a protected type: without a token it is off while News stays on, and
        // setting a token turns it on.
        SettingsManager.setJsonArray(Setting.fromKey("protectedSourceTypes"), new JSONArray().put("MARKETPLACE"));
        assertFalse(com.melnofen.community.wcasd.PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MARKETPLACE));
        assertTrue(com.melnofen.community.wcasd.PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.NEWS));
        PLUtil.setAuthToken("token");
        assertTrue(com.melnofen.community.wcasd.PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MARKETPLACE));
        // Setting the token to null logs the user out.
        PLUtil.setAuthToken(null);
        assertFalse(PLUtil.isLoggedIn());
    }

    @Test
    public void loginIsNeededWhenForcedOrWithoutPublicInfo()
    {
        // Both flags start off and turn on from their own settings keys.
        assertFalse(PLUtil.isLoginForced());
        assertFalse(com.melnofen.community.wcasd.PLUtil.isPublicInfoEnabled());
        SettingsManager.setBoolean(Setting.fromKey("PublicInfoEnabled"), true);
        assertTrue(com.melnofen.community.wcasd.PLUtil.isPublicInfoEnabled());
        SettingsManager.setBoolean(Setting.fromKey("loginForced"), true);
        assertTrue(PLUtil.isLoginForced());
    }

    @Test
    public void apiRootIsTheChosenDistrictsHost()
    {
        SettingsManager.setString(Setting.VirtualHost, "127.0.0.1:8080");
        // The scheme is https unless ServerScheme is stored, and /api/v1 is appended to the stored
        // host.
        assertEquals("https://127.0.0.1:8080/api/v1", PLUtil.getApiRoot());
        SettingsManager.setString(Setting.ServerScheme, "http");
        assertEquals("http://127.0.0.1:8080/api/v1", PLUtil.getApiRoot());
    }

    @Test
    public void adsComeAfterEveryFrequencyItems()
    {
        // with a frequency of 3 the list reads i i i AD i i i AD ...
        assertEquals(3, PLUtil.generateAdvertisementIndex(0, 3, Advertisement.Location.STREAM));
        // Each block is three items plus an ad, so ad n sits at n * 4 + 3: ad 0 at 3 and ad 1 at
        // 7, with STREAM and NEWS spaced the same here.
        assertEquals(7, PLUtil.generateAdvertisementIndex(1, 3, Advertisement.Location.NEWS));
    }

    @Test
    public void bareEmailAddressesBecomeLinksOnce()
    {
        // The address becomes a mailto link with itself as the text, and the sentence's period
        // stays outside the link.
        assertEquals("<p>Mail <a href=\"mailto:a.b@x.org\">a.b@x.org</a>.</p>", PLUtil.linkifyHtmlForEmail("<p>Mail a.b@x.org.</p>"));
        String linked = "<a href=\"mailto:a@x.org\">a@x.org</a>";
        // An address already inside a mailto link is left as it is, not linked a second time.
        assertEquals(linked, PLUtil.linkifyHtmlForEmail(linked));
    }
}
