/*
 * Checks that Setting.fromKey, given a key string assembled at run time from a prefix and a suffix
 * such as "_selected", "_multiple", "_entries" or "_recent", returns the very Setting instance of
 * the matching named constant, whatever the case of the prefix. Keys with no constant still yield
 * one shared instance per name. The remaining tests write through a built key and read through the
 * constant, or the other way round, to show both reach the same stored value.
 */
package net.dorrilin.common;

import com.melnofen.community.wcasd.Constants;
import com.melnofen.community.wcasd.Resources;
import com.melnofen.community.wcasd.SourceSelection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Keys the code builds at run time reach the values stored under the named constants, and back. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest
{
    @Test
    public void builtKeysAreTheConstants()
    {
        // MashName comes from the app's own PLUtil, not net.dorrilin.common.PLUtil; whatever names
        // it gives for mash IDs 1 and 3 must land on NewsSelected and SuperSelected.
        assertSame(Setting.NewsSelected, Setting.fromKey(com.melnofen.community.wcasd.PLUtil.MashName(1) + "_selected"));
        assertSame(Setting.SportsSelected, Setting.fromKey("Sports".toLowerCase() + "_selected"));
        assertSame(Setting.SuperSelected, Setting.fromKey(com.melnofen.community.wcasd.PLUtil.MashName(3) + "_selected"));
        assertSame(Setting.SportScoreSelected, Setting.fromKey(Constants.SPORT_SCORES + "_selected"));
        assertSame(Setting.SportWebsiteSelected, Setting.fromKey(Constants.SPORT_SITES + "_selected"));
        assertSame(Setting.SportScoreMultiple, Setting.fromKey(Constants.SPORT_SCORES + "_multiple"));
        // Unlike the score keys, this prefix is lowercased first, so the lookup has to match
        // whatever case the constant's prefix has.
        assertSame(Setting.SportWebsiteMultiple, Setting.fromKey(Constants.SPORT_SITES.toLowerCase() + "_multiple"));
        assertSame(Setting.OrgsWithResources, Setting.fromKey(Resources.ORGS_WITH_RESOURCES_SETTING));
        assertSame(Setting.LastResourcesOrgID, Setting.fromKey(Resources.LAST_VIEWED_ORG_ID));
        // server-fed settings arrive under their names in any case
        assertSame(Setting.PublicInfoEnabled, Setting.fromKey("publicInfoEnabled"));
        assertSame(Setting.LoginForced, Setting.fromKey("LoginForced"));
    }

    @Test
    public void keysWithoutConstantAreMadeOnceInAnyCase()
    {
        // A key with no named constant still gets a Setting; asking again in another case must
        // give that same instance, and another prefix a different one.
        Setting entries = Setting.fromKey("news_entries");
        assertSame(entries, Setting.fromKey("NEWS_entries"));
        assertNotSame(entries, Setting.fromKey("sports_entries"));
        // Written under one spelling and read under another, the list comes back as 3, 1, in its
        // stored order.
        SettingsManager.setIntegerList(Setting.fromKey("facebook_recent"), Arrays.asList(3, 1));
        assertEquals(Arrays.asList(3, 1), SettingsManager.getIntegerList(Setting.fromKey("FACEBOOK_recent")));
    }

    @Test
    public void selectedNewsSourcesAreReadBackThroughTheBuiltKey() throws Exception
    {
        // Marks the news entry IDs as just fetched, so the staleness check at the end can only
        // pass if the task clears that time.
        PLUtil.setUpdatedTime(PLUtil.Resource.FEED_ENTRY_IDS, "news");
        Map<SourceSelection.SourceType, List<Integer>> selection = Collections.singletonMap(SourceSelection.SourceType.NEWS, Arrays.asList(4, 5));
        // The callback does nothing; the test waits through get() on the executed task instead.
        PLCallback<Void, Void> done = new PLCallback<Void, Void>()
        {
            @Override
            public void onPostExecute(Void result)
            {
            }
        };
        // SelectOrgsSourcesTask is the app's class; get() is used to wait for it before the
        // assertions read its writes.
        PLUtil.executeSerialAsyncTask(new com.melnofen.community.wcasd.PLUtil.SelectOrgsSourcesTask(selection, done)).get();

        // The selection for SourceType.NEWS is stored under the built key "news_selected" and
        // reads back as the set 4, 5.
        assertEquals(new HashSet<>(Arrays.asList(4, 5)), SettingsManager.getIntegerSet(Setting.fromKey("news_selected")));
        // Changing the selection must make the news entry IDs stale again, so they are fetched
        // anew.
        assertTrue(PLUtil.isResourceStale(PLUtil.Resource.FEED_ENTRY_IDS, "news"));
    }

    @Test
    public void sportsLinkChosenUnderTheBuiltKeyIsTheSelectedOne()
    {
        // Stored under an upper-case built key, 7 is read through SportScoreSelected;
        // SportWebsiteSelected, never written, returns its default -1.
        SettingsManager.setInteger(Setting.fromKey("SPORTSCORE_selected"), 7);
        assertEquals(7, SettingsManager.getInteger(Setting.SportScoreSelected, -1));
        assertEquals(-1, SettingsManager.getInteger(Setting.SportWebsiteSelected, -1));
    }
}
