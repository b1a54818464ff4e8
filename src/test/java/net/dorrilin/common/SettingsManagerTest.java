/*
 * Checks how SettingsManager stores and hands back typed values: integer sets and lists, variant
 * keys with a suffix or a numeric part, recent-ID lists and JSON arrays. Two tests go through the
 * app's PLUtil helpers that read these settings, to pin down their fallbacks. No server is
 * involved.
 */
package net.dorrilin.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest
{
    @Test
    public void followedInboxOrgsFallBackToTheLoginOrgOnlyWhenNeverStored()
    {
        // InboxFollowing has never been stored, so the inbox organizations fall back to the login
        // organization 9.
        SettingsManager.setInteger(Setting.LoginOrganization, 9);
        assertEquals(Collections.singleton(9), com.melnofen.community.wcasd.PLUtil.getInboxOrganizationIDs());
        // Storing an empty set is not the same as never storing: the fallback stops and the result
        // is empty.
        SettingsManager.setIntegerSet(Setting.InboxFollowing, new HashSet<Integer>());
        assertTrue(com.melnofen.community.wcasd.PLUtil.getInboxOrganizationIDs().isEmpty());
    }

    @Test
    public void storedSetsAreNewMutableSets()
    {
        // Adding to the set read for an unset key stores nothing, and removing 2 from a later read
        // does not touch storage; the final read still gives 1 and 2.
        Set<Integer> unset = SettingsManager.getIntegerSet(Setting.FlyerOrgIDs);
        unset.add(1);
        SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, new HashSet<>(Arrays.asList(1, 2)));
        Set<Integer> stored = SettingsManager.getIntegerSet(Setting.FlyerOrgIDs);
        stored.removeAll(Collections.singleton(2));
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), SettingsManager.getIntegerSet(Setting.FlyerOrgIDs));
    }

    @Test
    public void cafeteriaCalendarsAreAVariantOfTheCalendarSelection()
    {
        // The empty suffix and "_CAFETERIA" give two separate stored sets;
        // getSelectedCalendarIDs(true) reads the cafeteria one.
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", Collections.singleton(1));
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA", Collections.singleton(2));
        assertEquals(Collections.singleton(1), com.melnofen.community.wcasd.PLUtil.getSelectedCalendarIDs(false));
        assertEquals(Collections.singleton(2), com.melnofen.community.wcasd.PLUtil.getSelectedCalendarIDs(true));
        // CalendarV for part 1 was never written, so the null default comes back.
        assertNull(SettingsManager.getDateTimeV(Setting.CalendarV, 1, null));
    }

    @Test
    public void recentIdsAreNewestFirstWithoutRepeats()
    {
        Setting recent = Setting.fromKey("SPORTSCORE_recent");
        // After 1 to 6 the repeated 2 moves to the front and the oldest, 1, drops off; the
        // expected list shows at most five IDs kept, newest first.
        for (int id : new int[]{1, 2, 3, 4, 5, 6, 2})
        {
            SettingsManager.addRecentInteger(recent, id);
        }
        assertEquals(Arrays.asList(2, 6, 5, 4, 3), SettingsManager.getIntegerList(recent));
    }

    @Test
    public void jsonArraysAreReadAsListsAndSets()
    {
        SettingsManager.setJsonArray(Setting.MyOrgs, new org.json.JSONArray(Arrays.asList(4, 1)));
        // A stored JSON array keeps its order, 4 then 1, when read as a list.
        assertEquals(Arrays.asList(4, 1), SettingsManager.getIntegerList(Setting.MyOrgs));
        // Storing null leaves the key reading as an empty set rather than null.
        SettingsManager.setJsonArray(Setting.MyOrgs, null);
        assertTrue(SettingsManager.getIntegerSet(Setting.MyOrgs).isEmpty());
    }
}
