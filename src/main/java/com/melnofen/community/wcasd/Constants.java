/*
 * Groups app-wide values on top of the shared base constants: calendar type strings, mash IDs,
 * sport feed types, broadcast action names, two integer values and OAuth settings. Most are
 * compile-time literals, but the Google key fields are read from string resources while the class
 * initializes, so the application context must already be available the first time any field here
 * is used.
 */
package com.melnofen.community.wcasd;

import net.dorrilin.common.PLApplication;

/**
 * Constants global to the app.
 */
public class Constants extends net.dorrilin.common.Constants {


    /**
     * The NATIVE and WEB strings equal the literal type values that CommunityDataUtil filters on
     * when it deletes calendars the server no longer returns.
     */
    public static final String CALENDAR_NATIVE = "NATIVE";
    public static final String CALENDAR_NATIVE_LIST = "LIST";
    public static final String CALENDAR_NATIVE_MONTH = "MONTH";
    public static final String CALENDAR_WEB = "WEB";

    public static final int MASH_ID_NEWS = 1;
    public static final int MASH_ID_SPORTS = 2;
    public static final int MASH_ID_SUPER = 3;

    public static final String SPORT_SCORES = "SPORTSCORE";
    public static final String SPORT_SITES = "SPORTWEBSITE";

    // Broadcast Intent Strings
    public static final String BROADCAST_CALENDAR_CHANGED = "BROADCAST_CALENDAR_CHANGED";
    public static final String BROADCAST_FLYER_CHANGED = "BROADCAST_FLYER_CHANGED";
    public static final String BROADCAST_INBOX_CHANGED = "BROADCAST_INBOX_CHANGED";
    public static final String BROADCAST_MARKETPLACE_CHANGED = "BROADCAST_MARKETPLACE_CHANGED";
    public static final String BROADCAST_MEDIA_CHANGED = "BROADCAST_MEDIA_CHANGED";
    public static final String BROADCAST_MENUS_CHANGED = "BROADCAST_MENUS_CHANGED";
    public static final String BROADCAST_NEWS_CHANGED = "BROADCAST_NEWS_CHANGED";
    public static final String BROADCAST_SPORTS_CHANGED = "BROADCAST_SPORTS_CHANGED";

    public static final int VALUE_ORG = 10;
    public static final int VALUE_HEADER = 11;



    // Google OAuth
    public static final String OAUTH2_ENDPOINT = "https://accounts.google.com/o/oauth2/";
    public static final String OAUTH2_REDIRECT = "urn:ietf:wg:oauth:2.0:oob";
    public static final String OAUTH2_SCOPE = "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";

    /**
     * Each of these runs PLApplication.getContext() during static initialization. A null context
     * there throws, and the class then fails to initialize.
     */
    public static final String GOOGLE_API_KEY = PLApplication.getContext().getString(R.string.google_api_key);
    public static final String GOOGLE_CLIENT_ID = PLApplication.getContext().getResources().getString(R.string.google_client_id);
    public static final String GOOGLE_CLIENT_SECRET = PLApplication.getContext().getResources().getString(R.string.google_client_secret);

}
