/*
 * Maps string keys to single shared Setting objects, so that code which builds a key as text at
 * run time gets the same object as the named constant. Each constant registers itself in a static
 * map under its lowercased key while the class initializes. fromKey looks a key up in that map
 * without regard to case. When a key is not found, fromKey makes a new Setting and registers it,
 * so later lookups of that key reuse it. The key string each Setting holds is what SettingsManager
 * uses as the stored preference name.
 */
package net.dorrilin.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A stored setting, named by its key. fromKey finds a constant by its key in any case, so keys the
 * code builds at run time ("news_selected", "orgsWithResources", "SPORTSCORE_selected") reach the
 * same value as the constant; other built keys get a setting made on the fly.
 */
public final class Setting
{
    /**
     * Lookup table from lowercased key to its Setting. It is declared before the constants so that
     * it already exists when their constructors call put; moving it below them would make the
     * first constructor throw a NullPointerException. If two keys differ only in case, the later
     * one replaces the earlier here.
     */
    private static final Map<String, Setting> settings = new HashMap<>();

    /**
     * Each string here is the exact name under which SettingsManager stores the value. Changing
     * one would leave values saved under the old name unread.
     */
    public static final Setting AlertTriggers = new Setting("AlertTriggers");
    public static final Setting AlertTriggersNeedUpdating = new Setting("AlertTriggersNeedUpdating");
    public static final Setting BusinessTagV = new Setting("BusinessTagV");
    public static final Setting BusinessTypes = new Setting("BusinessTypes");
    public static final Setting BusinessesTagsV = new Setting("BusinessesTagsV");
    public static final Setting BusinessesV = new Setting("BusinessesV");
    public static final Setting ButtonTitleV = new Setting("ButtonTitleV");
    public static final Setting CafeteriaMenusSelected = new Setting("CafeteriaMenusSelected");
    public static final Setting CalendarDefaultViewNativeV = new Setting("CalendarDefaultViewNativeV");
    public static final Setting CalendarNativeListViewV = new Setting("CalendarNativeListViewV");
    public static final Setting CalendarTracks = new Setting("CalendarTracks");
    public static final Setting CalendarV = new Setting("CalendarV");
    public static final Setting CalendarsSelectedNativeV = new Setting("CalendarsSelectedNativeV");
    public static final Setting CalendarsWebSelectedV = new Setting("CalendarsWebSelectedV");
    public static final Setting CanConfigureAlerts = new Setting("CanConfigureAlerts");
    public static final Setting DirectoryInfo = new Setting("DirectoryInfo");
    public static final Setting FacebookLogin = new Setting("FacebookLogin");
    public static final Setting FlyerGridView = new Setting("FlyerGridView");
    public static final Setting FlyerOrgIDs = new Setting("FlyerOrgIDs");
    public static final Setting GoogleLogin = new Setting("GoogleLogin");
    public static final Setting GoogleToken = new Setting("GoogleToken");
    public static final Setting GroupEventsByTime = new Setting("GroupEventsByTime");
    public static final Setting HasEula = new Setting("HasEula");
    public static final Setting InboxFollowing = new Setting("InboxFollowing");
    public static final Setting LastHomeInfoRequestDateTime = new Setting("LastHomeInfoRequestDateTime");
    public static final Setting LoginHelpText = new Setting("LoginHelpText");
    public static final Setting LoginOrganization = new Setting("LoginOrganization");
    public static final Setting MarketplaceOrgIDs = new Setting("MarketplaceOrgIDs");
    public static final Setting MarketplaceSource = new Setting("MarketplaceSource");
    public static final Setting MarqueeEntryIDs = new Setting("MarqueeEntryIDs");
    public static final Setting MediaGridView = new Setting("MediaGridView");
    public static final Setting MediaSourcesSelected = new Setting("MediaSourcesSelected");
    public static final Setting MyEventsEnabled = new Setting("MyEventsEnabled");
    public static final Setting MyOrgs = new Setting("MyOrgs");
    public static final Setting NativeCalendarsV = new Setting("NativeCalendarsV");
    public static final Setting OrgsWithCafeteriaMenus = new Setting("OrgsWithCafeteriaMenus");
    public static final Setting OrgsWithCalendarsV = new Setting("OrgsWithCalendarsV");
    public static final Setting OrgsWithMediaSources = new Setting("OrgsWithMediaSources");
    public static final Setting OrgsWithNews = new Setting("OrgsWithNews");
    public static final Setting OrgsWithSports = new Setting("OrgsWithSports");
    public static final Setting OverriddenStaleThreshold = new Setting("OverriddenStaleThreshold");
    public static final Setting ProtectedSourceTypes = new Setting("ProtectedSourceTypes");
    public static final Setting PublicInfoEnabled = new Setting("PublicInfoEnabled");
    public static final Setting RequestedHomeInfoAfterLoggingIn = new Setting("RequestedHomeInfoAfterLoggingIn");
    public static final Setting ReturnSelectedSources = new Setting("ReturnSelectedSources");
    public static final Setting SamlEnabledCommunity = new Setting("SamlEnabledCommunity");
    public static final Setting SamlSsoLabel = new Setting("SamlSsoLabel");
    public static final Setting SelectedLanguageID = new Setting("SelectedLanguageID");
    public static final Setting SelectedLanguageName = new Setting("SelectedLanguageName");
    public static final Setting SetupWizardShown = new Setting("SetupWizardShown");
    public static final Setting SharePopupLaunchCount = new Setting("SharePopupLaunchCount");
    public static final Setting SharePopupShown = new Setting("SharePopupShown");
    public static final Setting ShowForgotPassword = new Setting("ShowForgotPassword");
    public static final Setting SingleBusinessTypeID = new Setting("SingleBusinessTypeID");
    public static final Setting Sports = new Setting("Sports");
    public static final Setting SuperBio = new Setting("SuperBio");
    public static final Setting Super = new Setting("Super");
    public static final Setting TipCategories = new Setting("TipCategories");
    public static final Setting TipLineAlertText = new Setting("TipLineAlertText");
    public static final Setting TipLineAnonymous = new Setting("TipLineAnonymous");
    public static final Setting TipLineCategory = new Setting("TipLineCategory");
    public static final Setting TipLineDefaultAnonymous = new Setting("TipLineDefaultAnonymous");
    public static final Setting TipLineEmail = new Setting("TipLineEmail");
    public static final Setting TipLineForceIdentity = new Setting("TipLineForceIdentity");
    public static final Setting TipLineHasImage = new Setting("TipLineHasImage");
    public static final Setting TipLineLocation = new Setting("TipLineLocation");
    public static final Setting TipLineName = new Setting("TipLineName");
    public static final Setting TipLineOrganization = new Setting("TipLineOrganization");
    public static final Setting TipLinePhone = new Setting("TipLinePhone");
    public static final Setting TipLinePlaceholder = new Setting("TipLinePlaceholder");
    public static final Setting TipLineShow = new Setting("TipLineShow");
    public static final Setting TipLineShow911Alert = new Setting("TipLineShow911Alert");
    public static final Setting TipLineShowOrgSelection = new Setting("TipLineShowOrgSelection");
    public static final Setting TipLineTip = new Setting("TipLineTip");
    public static final Setting TracksEventsV = new Setting("TracksEventsV");
    public static final Setting TranslationLanguages = new Setting("TranslationLanguages");
    public static final Setting ValidPhoneLengths = new Setting("ValidPhoneLengths");
    public static final Setting WebCalendarsMultipleV = new Setting("WebCalendarsMultipleV");
    public static final Setting WebCalendarsV = new Setting("WebCalendarsV");
    public static final Setting WebRecentV = new Setting("WebRecentV");
    public static final Setting ServerScheme = new Setting("ServerScheme");
    public static final Setting VirtualHost = new Setting("VirtualHost");
    public static final Setting AuthToken = new Setting("AuthToken");
    public static final Setting LoginID = new Setting("LoginID");
    public static final Setting MyAccountID = new Setting("MyAccountID");
    public static final Setting LoginForced = new Setting("LoginForced");
    public static final Setting LoginOrgTimezone = new Setting("LoginOrgTimezone");
    public static final Setting Permissions = new Setting("Permissions");
    public static final Setting DeveloperMode = new Setting("DeveloperMode");

    // Keys the code also builds at run time: "<mash>_selected", "<feed type>_selected|_multiple", "orgsWithResources"
    public static final Setting NewsSelected = new Setting("news_selected");
    public static final Setting SportsSelected = new Setting("sports_selected");
    public static final Setting SuperSelected = new Setting("super_selected");
    /**
     * The uppercase prefix is kept in the key, because lookup lowercases only the map key. So
     * fromKey("sportscore_selected") returns this constant, and the stored name stays
     * "SPORTSCORE_selected".
     */
    public static final Setting SportScoreSelected = new Setting("SPORTSCORE_selected");
    public static final Setting SportWebsiteSelected = new Setting("SPORTWEBSITE_selected");
    public static final Setting SportScoreMultiple = new Setting("SPORTSCORE_multiple");
    public static final Setting SportWebsiteMultiple = new Setting("SPORTWEBSITE_multiple");
    public static final Setting LastResourcesOrgID = new Setting("lastResourcesOrgID");
    public static final Setting OrgsWithResources = new Setting("orgsWithResources");

    /**
     * Keeps the case it was given. For constants this is the case written above; for settings made
     * by fromKey it is always lowercase.
     */
    private final String key;

    /**
     * Private, so instances come only from the constants above and from fromKey. Each one
     * registers itself as soon as it is built.
     */
    private Setting(String key)
    {
        this.key = key;
        // Locale.US keeps lowercasing the same on every device. A locale such as Turkish would map
        // "I" to a dotless i, so "CalendarV" would no longer match "calendarv". A null key throws
        // here.
        settings.put(key.toLowerCase(Locale.US), this);
    }

    public String getKey()
    {
        return key;
    }

    /**
     * Resolves a key in any case to one Setting. An unknown key gets a new lowercase Setting,
     * which is registered, so later calls return that same object. For example,
     * fromKey("Foo_Selected") creates a Setting with key "foo_selected", and
     * fromKey("FOO_SELECTED") then returns it.
     */
    public static Setting fromKey(String key)
    {
        // The lock matters because HashMap is not safe for concurrent use and this path can add
        // entries. The constants are put in during class initialization, which the JVM already
        // guards.
        synchronized (settings)
        {
            Setting s = settings.get(key.toLowerCase(Locale.US));
            // The new Setting's key is the lowercased string, not the caller's. Values stored
            // through it therefore use the lowercase name.
            return s != null ? s : new Setting(key.toLowerCase(Locale.US));
        }
    }
}
