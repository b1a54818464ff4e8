// Stand-in for the district's server (stubs/server): the sample district's data and one handler per resource family,
// computing each answer from the data and the request and keeping what the app changes in memory.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import server.DistrictServer.HttpError;
import server.DistrictServer.Reply;

/**
 * The sample district and the answers computed from it. Dates in the data are tokens relative to today
 * (see the data file's _comment), resolved anew for every request; what the app changes is kept here.
 */
final class District
{
    /**
     * Text form of an instant as the data's tokens and the stream's times carry it; an instant
     * taken at UTC prints its zone as +0000, and time() parses the same form back.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");
    /**
     * Local date-time without zone, as the app sends startDateTime, maxTime and similar parameters
     * and as lastRequestDateTime is returned.
     */
    private static final DateTimeFormatter SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Matches {{host}}, {{d+N}} or {{d-N HH:MM}}: group 1 is the signed day offset and groups 2
     * and 3 the hour and minute, so {{host}} is the only match with group 1 null.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{\\{(?:host|d([+-]\\d+)(?: (\\d\\d):(\\d\\d))?)}}");
    /**
     * Page size of the stream, of business search and of directory search; media and flyers take a
     * limit parameter instead.
     */
    private static final int PAGE = 20;

    /**
     * The parsed data file with its tokens unresolved; handlers read view() copies, and only
     * deliveryAddress writes here, which is why its change outlives the request.
     */
    private final JsonObject data;
    private final String host;
    private final File files;
    private final ZoneId zone;
    /**
     * Server start time, used as the modification time of events that have no "modified" field, so
     * such events count as changed since the server started.
     */
    private final Instant loaded = Instant.now();
    /**
     * Keys are owner(account) followed by the messageID, so read and deleted state is kept per
     * caller, and all callers without a login share the "anonymous|" prefix.
     */
    private final Set<String> readMessages = new HashSet<>();
    private final Set<String> deletedMessages = new HashSet<>();
    /**
     * Per alert id, the viewed state the app last set; it takes precedence over the data's own
     * viewed flag in alertsOf.
     */
    private final Map<Integer, Boolean> alertViewed = new HashMap<>();
    private final Set<Integer> deletedAlerts = new HashSet<>();
    /**
     * Keyed "account <id>|<alertType>" or "device <token>|<alertType>"; the value holds mobile,
     * threshold and orgIDs as last sent.
     */
    private final Map<String, JsonObject> triggers = new HashMap<>();
    /**
     * Push devices by token, each holding the last parameters sent for it plus the accountID of
     * the caller who registered it.
     */
    private final Map<String, JsonObject> devices = new HashMap<>();
    /**
     * Submitted tips in order; a tip's id is its position plus one.
     */
    private final List<JsonObject> tips = new ArrayList<>();
    /**
     * Counts per "<adID> <EVENT>" key, incremented by adEvent.
     */
    private final Map<String, Integer> adEvents = new HashMap<>();

    District(File file, String host) throws IOException
    {
        // The file is read once, so edits to it need a restart, while the day tokens still move
        // with the date on each request.
        data = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
        this.host = host;
        // Audio and other served files sit in a folder named "files" beside the data file.
        files = new File(file.getAbsoluteFile().getParentFile(), "files");
        // The district's timezone is required: every day token, start of day and local date-time
        // is taken in this zone, and ZoneId.of throws here when it is unknown.
        zone = ZoneId.of(data.getAsJsonObject("district").get("timezone").getAsString());
    }

    // ---- data helpers

    JsonObject view()
    {
        // A fresh tree is built on every call, resolved against today in the district zone, so
        // dates roll forward at midnight while the server runs, and any change a handler makes to
        // the view is gone after the request.
        return resolve(data, LocalDate.now(zone)).getAsJsonObject();
    }

    /**
     * Rebuilds objects and arrays member by member, so no object or array of the result is shared
     * with data.
     */
    private JsonElement resolve(JsonElement e, LocalDate today)
    {
        if (e.isJsonObject())
        {
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(x -> o.add(x.getKey(), resolve(x.getValue(), today)));
            return o;
        }
        if (e.isJsonArray())
        {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(resolve(x, today)));
            return a;
        }
        // JsonNull, numbers, booleans and strings without "{{" are returned as the same element.
        if (!e.isJsonPrimitive() || !e.getAsString().contains("{{"))
        {
            return e;
        }
        // Example: "{{d+2}}" becomes today plus two days as yyyy-MM-dd, and "{{d-1 08:30}}"
        // becomes yesterday at 08:30 in the district zone, converted to UTC and printed by stamp;
        // quoteReplacement keeps a $ or backslash in the host from being read as a group
        // reference.
        Matcher m = TOKEN.matcher(e.getAsString());
        return new JsonPrimitive(m.replaceAll(t -> Matcher.quoteReplacement(t.group(1) == null ? host
            : t.group(2) == null ? today.plusDays(Integer.parseInt(t.group(1))).toString()
            : stamp(today.plusDays(Integer.parseInt(t.group(1))).atTime(Integer.parseInt(t.group(2)), Integer.parseInt(t.group(3))).atZone(zone).toInstant()))));
    }

    /**
     * Always written at UTC, so every stamp ends in +0000 whatever the district zone.
     */
    private static String stamp(Instant t)
    {
        return t.atOffset(ZoneOffset.UTC).format(STAMP);
    }

    /**
     * Accepts the forms resolve produces: an empty or missing value gives null, a 10-character
     * value is a date taken at its start of day in the district zone, and anything else must be a
     * STAMP string or OffsetDateTime.parse throws.
     */
    private Instant time(JsonObject o, String key)
    {
        String s = str(o, key);
        return s.isEmpty() ? null : s.length() == 10 ? LocalDate.parse(s).atStartOfDay(zone).toInstant() : OffsetDateTime.parse(s, STAMP).toInstant();
    }

    /** The date-time at key in ISO-8601, for the fields the screens parse with DateUtil.parseDateTime(String). */
    private JsonObject iso(JsonObject o, String key)
    {
        // Missing or empty values are left as they are; the object is changed in place, so callers
        // pass a copy.
        if (!str(o, key).isEmpty())
        {
            o.addProperty(key, time(o, key).atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        }
        return o;
    }

    /**
     * Reads a parameter in the SQL format as wall-clock time in the district zone; any other form
     * throws.
     */
    private Instant local(String s)
    {
        return LocalDateTime.parse(s, SQL).atZone(zone).toInstant();
    }

    /**
     * Midnight today in the district zone, the cut-off for events counted as current.
     */
    private Instant startOfToday()
    {
        return LocalDate.now(zone).atStartOfDay(zone).toInstant();
    }

    /**
     * Streams the array at key as objects; each element must be an object.
     */
    private static Stream<JsonObject> all(JsonObject v, String key)
    {
        return StreamSupport.stream(v.getAsJsonArray(key).spliterator(), false).map(JsonElement::getAsJsonObject);
    }

    /**
     * The first element whose idKey equals id; none gives an HttpError 404 naming the list and id,
     * which is how handlers reject unknown path ids.
     */
    private static JsonObject find(JsonObject v, String key, String idKey, int id)
    {
        return all(v, key).filter(o -> num(o, idKey) == id).findFirst().orElseThrow(() -> new HttpError(404, "No " + key + " " + id));
    }

    /**
     * Java null stays null, so with() can skip it; elements pass through, numbers and booleans
     * become primitives, and anything else its String.valueOf text.
     */
    private static JsonElement json(Object x)
    {
        return x == null ? null : x instanceof JsonElement j ? j : x instanceof Number n ? new JsonPrimitive(n)
            : x instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(String.valueOf(x));
    }

    private static JsonArray array(Stream<?> s)
    {
        JsonArray a = new JsonArray();
        s.forEach(x -> a.add(json(x)));
        return a;
    }

    /** Adds the key/value pairs to o and returns it. */
    private static JsonObject with(JsonObject o, Object... kv)
    {
        for (int i = 0; i < kv.length; i += 2)
        {
            if (kv[i + 1] != null)
            {
                o.add((String) kv[i], json(kv[i + 1]));
            }
        }
        return o;
    }

    private static JsonObject obj(Object... kv)
    {
        return with(new JsonObject(), kv);
    }

    /**
     * A deep copy, so removing or adding members never reaches the view it came from.
     */
    private static JsonObject copy(JsonObject o, String... drop)
    {
        JsonObject c = o.deepCopy();
        for (String k : drop)
        {
            c.remove(k);
        }
        return c;
    }

    /**
     * 0 when the key is missing or holds an object, array or null, so 0 acts as "no id" in filters
     * throughout.
     */
    private static int num(JsonObject o, String k)
    {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : 0;
    }

    /**
     * "" when the key is missing or JSON null; numbers come back as their text, which is how ids
     * are compared as strings.
     */
    private static String str(JsonObject o, String k)
    {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /**
     * False when the key is missing.
     */
    private static boolean flag(JsonObject o, String k)
    {
        return o.has(k) && o.get(k).getAsBoolean();
    }

    /**
     * Null gives an empty set, so accounts without studentIDs or orgIDs simply match nothing.
     */
    private static Set<Integer> ints(JsonElement a)
    {
        return a == null ? Set.of() : StreamSupport.stream(a.getAsJsonArray().spliterator(), false).map(JsonElement::getAsInt).collect(Collectors.toSet());
    }

    /**
     * Zero-based pages: page 2 with limit 20 skips 40 items and returns up to 20; the long cast
     * keeps page times limit from overflowing int.
     */
    private static JsonArray page(List<?> list, int page, int limit)
    {
        return array(list.stream().skip((long) page * limit).limit(limit));
    }

    /**
     * Distinct ids in ascending order, for the endpoints that list which organizations have a kind
     * of content.
     */
    private static JsonArray orgIDs(Stream<JsonObject> s, String key)
    {
        return array(s.map(o -> num(o, key)).distinct().sorted());
    }

    /**
     * An empty object when the id is unknown, so .get("name") gives null and with() then leaves
     * the field out.
     */
    private static JsonObject org(JsonObject v, int id)
    {
        return all(v, "organizations").filter(o -> num(o, "id") == id).findFirst().orElse(new JsonObject());
    }

    // ---- login

    private static JsonObject account(JsonObject v, Req r)
    {
        // Only a "Bearer " header counts; the text after it is matched against each account's
        // token field, and a missing header or empty token gives null without searching, so an
        // account with an empty token is never matched.
        String h = r.header("Authorization");
        String token = h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
        return token.isEmpty() ? null : all(v, "accounts").filter(a -> token.equals(str(a, "token"))).findFirst().orElse(null);
    }

    /**
     * Turns a missing or unknown token into HttpError 401.
     */
    private static JsonObject requireLogin(JsonObject v, Req r)
    {
        JsonObject a = account(v, r);
        if (a == null)
        {
            throw new HttpError(401, "Login required");
        }
        return a;
    }

    /**
     * The district settings plus a CalendarTracks list; for a logged-in account its own settings
     * overlay the district's key by key, and MyOrgs is its orgIDs.
     */
    private JsonObject settings(JsonObject v, JsonObject account)
    {
        JsonObject d = v.getAsJsonObject("district");
        JsonObject s = d.getAsJsonObject("settings").deepCopy();
        Instant today = startOfToday();
        // eventCount counts events of the track's calendars that end today or later; an event with
        // no end gives null from time() here.
        s.add("CalendarTracks", array(all(d, "calendarTracks").map(t -> obj("id", t.get("id"), "name", t.get("name"),
            "eventCount", all(v, "events").filter(e -> ints(t.get("calendarIDs")).contains(num(e, "calendarID")) && !time(e, "end").isBefore(today)).count()))));
        if (account != null)
        {
            own(account).entrySet().forEach(e -> s.add(e.getKey(), e.getValue()));
            s.add("MyOrgs", account.get("orgIDs"));
        }
        return s;
    }

    /**
     * A copy, so adding district keys in me() leaves the account untouched.
     */
    private static JsonObject own(JsonObject account)
    {
        return account.has("settings") ? account.getAsJsonObject("settings").deepCopy() : new JsonObject();
    }

    /**
     * Settings are built with no account, so no per-account overlay or MyOrgs appears.
     */
    Object schoolInfo(Req r)
    {
        JsonObject v = view(), d = v.getAsJsonObject("district");
        return obj("loginOrganization", d.get("loginOrganization"), "timezone", d.get("timezone"), "name", d.get("name"),
            "settings", settings(v, null), "variantSettings", d.get("variantSettings"));
    }

    /**
     * Username is matched trimmed and case-insensitively, the password exactly; accounts without a
     * password field take no part, so they can only sign in through thirdPartyLogin.
     */
    Object login(Req r)
    {
        JsonObject a = all(view(), "accounts").filter(x -> x.has("password") && str(x, "username").equalsIgnoreCase(r.get("username").trim()))
            .findFirst().orElse(null);
        // An unknown user and a wrong password give the same answer, with no role types.
        if (a == null || !str(a, "password").equals(r.get("password")))
        {
            return obj("canLoginToCommunityApp", false);
        }
        // Correct credentials on an account barred from the app return its roleTypes but no token.
        if (!flag(a, "canLoginToCommunityApp"))
        {
            return obj("canLoginToCommunityApp", false, "roleTypes", a.get("roleTypes"));
        }
        return obj("canLoginToCommunityApp", true, "token", a.get("token"), "myID", a.get("myID"), "accountID", a.get("accountID"), "roleTypes", a.get("roleTypes"));
    }

    /**
     * tokenKey names the account field holding the third-party token; an empty token matches
     * nothing, and every matching account that may use the app is listed, so one sign-in can yield
     * several accounts.
     */
    Object thirdPartyLogin(Req r, String tokenKey)
    {
        JsonObject v = view();
        String token = r.get("accessToken");
        JsonArray found = array(all(v, "accounts").filter(a -> !token.isEmpty() && token.equals(str(a, tokenKey)) && flag(a, "canLoginToCommunityApp"))
            .map(a -> obj("token", a.get("token"), "myID", a.get("myID"), "accountID", a.get("accountID"), "name", a.get("name"), "roleType", a.get("roleType"),
                "orgNames", array(ints(a.get("orgIDs")).stream().sorted().map(id -> str(org(v, id), "name"))))));
        return found.isEmpty() ? obj("ERROR", "No account of this district is linked to that sign-in.") : obj("SUCCESS", found);
    }

    /**
     * Strips passwords, tokens, usernames and per-account settings, and adds id as a copy of
     * accountID.
     */
    private static JsonObject person(JsonObject a)
    {
        return with(copy(a, "password", "token", "googleAccessToken", "facebookAccessToken", "username", "settings"),
            "id", a.get("accountID"));
    }

    /** A directory person, or the caller or one of the caller's students. */
    Object accountInfo(Req r)
    {
        // The account must exist (else 404); me may be null when the caller sent no token.
        JsonObject v = view(), me = account(v, r), a = find(v, "accounts", "accountID", Integer.parseInt(r.id));
        // By && binding tighter than ||: a directory account is always shown, otherwise the caller
        // must be logged in and be that account or have it among studentIDs; everything else is
        // answered as not found.
        if (!flag(a, "directory") && (me == null || num(me, "accountID") != num(a, "accountID") && !ints(me.get("studentIDs")).contains(num(a, "accountID"))))
        {
            throw new HttpError(404, "No account " + r.id);
        }
        // orgName is taken from the first entry of orgIDs, which must be present and non-empty.
        return with(person(a), "orgName", org(v, a.getAsJsonArray("orgIDs").get(0).getAsInt()).get("name"));
    }

    Object me(Req r)
    {
        // Login is required; 401 otherwise.
        JsonObject v = view(), a = requireLogin(v, r);
        // Unlike settings(), only the account's own settings plus LoginOrganization and MyOrgs are
        // returned.
        JsonObject s = with(own(a), "LoginOrganization", v.getAsJsonObject("district").get("loginOrganization"), "MyOrgs", a.get("orgIDs"));
        Set<Integer> students = ints(a.get("studentIDs"));
        // students lists the public form of each account whose accountID is in studentIDs, in data
        // order.
        return obj("canLoginToCommunityApp", flag(a, "canLoginToCommunityApp"), "accountID", a.get("accountID"), "myID", a.get("myID"), "name", a.get("name"),
            "roleTypes", a.get("roleTypes"), "settings", s, "account", person(a),
            "students", array(all(v, "accounts").filter(x -> students.contains(num(x, "accountID"))).map(District::person)));
    }

    // ---- organizations and home screen

    Object organizations(Req r)
    {
        // bounds is used only by containingLocation and is not sent.
        return array(all(view(), "organizations").map(o -> copy(o, "bounds")));
    }

    /**
     * Both coordinates must be present and numeric; Double.parseDouble throws otherwise.
     */
    Object containingLocation(Req r)
    {
        double lat = Double.parseDouble(r.get("latitude")), lng = Double.parseDouble(r.get("longitude"));
        JsonObject levels = new JsonObject();
        all(view(), "organizations").filter(o -> !"DISTRICT".equals(str(o, "type"))).forEach(o ->
        {
            JsonArray b = o.getAsJsonArray("bounds");
            // bounds is [minLat, minLng, maxLat, maxLng] with edges included; e.g. bounds [40.0,
            // -75.0, 40.1, -74.9] contains 40.05, -74.95 but not 40.2, -74.95.
            if (lat >= b.get(0).getAsDouble() && lng >= b.get(1).getAsDouble() && lat <= b.get(2).getAsDouble() && lng <= b.get(3).getAsDouble())
            {
                // Results are grouped by organization type, each type key made on first match;
                // DISTRICT organizations are never offered.
                if (!levels.has(str(o, "type")))
                {
                    levels.add(str(o, "type"), new JsonArray());
                }
                levels.getAsJsonArray(str(o, "type")).add(obj("id", o.get("id"), "name", o.get("name")));
            }
        });
        return obj("organizations", levels);
    }

    Object orgSources(Req r)
    {
        JsonObject v = view();
        // find here is only there to answer 404 for an unknown organization.
        int id = find(v, "organizations", "id", Integer.parseInt(r.id)).get("id").getAsInt();
        return obj("feeds", array(all(v, "feeds").filter(f -> num(f, "organizationID") == id)),
            "media", array(all(v, "mediaSources").filter(m -> num(m, "organizationID") == id)),
            "calendars", array(all(v, "calendars").filter(c -> num(c, "organizationID") == id)),
            "menus", array(all(v, "menus").filter(m -> num(m, "organizationID") == id).map(m -> copy(m, "rotation"))));
    }

    Object homeScreen(Req r)
    {
        JsonObject v = view(), a = account(v, r), d = v.getAsJsonObject("district");
        // The login organization is always included, so a caller without a login still gets its
        // sources.
        Set<Integer> orgs = new HashSet<>(Set.of(num(d, "loginOrganization")));
        if (a != null)
        {
            orgs.addAll(ints(a.get("orgIDs")));
        }
        // Unread counts every visible message not marked read by this owner plus every unviewed
        // alert; anonymous messages are visible here only for the login organization and the
        // caller's orgIDs.
        long unread = visibleMessages(v, a, orgs).filter(m -> !readMessages.contains(owner(a) + m.get("messageID"))).count()
            + (a == null ? 0 : alertsOf(v, a).filter(x -> !flag(x, "viewed")).count());
        // The X-Language-ID header selects a translation table; without the header the lookup is
        // for "null" and usually finds nothing.
        JsonObject words = d.getAsJsonObject("translations").getAsJsonObject(String.valueOf(r.header("X-Language-ID")));
        // A button with a login flag is shown only when that flag matches whether the caller is
        // logged in; when no translation is found, with() skips the null title and the button
        // keeps its own.
        JsonObject out = obj("buttons", array(all(d, "homeButtons").filter(b -> !b.has("login") || flag(b, "login") == (a != null))
            .map(b -> with(copy(b, "login"), "title", words != null ? words.get(str(b, "title")) : null))),
            "unreadCount", unread, "settings", settings(v, a), "variantSettings", d.get("variantSettings"),
            "lastRequestDateTime", LocalDateTime.now(zone).format(SQL));
        // The app asks for its effective source selection only on request; each kind goes through
        // chosen() with the caller's organizations as default.
        if (r.bool("returnSelectedSources"))
        {
            out.add("selectedSources", obj(
                "NEWS", chosen(r, "selectedNewsFeedIDs", all(v, "feeds").filter(f -> num(f, "mashID") == 1), "id", orgs),
                "SPORTS", chosen(r, "selectedSportsFeedIDs", all(v, "feeds").filter(f -> num(f, "mashID") == 2), "id", orgs),
                "MEDIA", chosen(r, "selectedMediaSourceIDs", all(v, "mediaSources"), "id", orgs),
                "CALENDAR", chosen(r, "selectedCalendarIDs", calendarsOf(v, "NATIVE", "DEFAULT"), "calendarID", orgs),
                "CAFETERIA", chosen(r, "selectedCafeteriaCalendarIDs", calendarsOf(v, "NATIVE", "CAFETERIA"), "calendarID", orgs),
                "MENUS", chosen(r, "selectedCafeteriaMenuIDs", all(v, "menus"), "id", orgs)));
        }
        return out;
    }

    /** The sent selection that still exists, or by default the sources of the caller's organizations. */
    private static JsonArray chosen(Req r, String param, Stream<JsonObject> sources, String idKey, Set<Integer> orgs)
    {
        // An empty parameter means nothing was chosen: then every source of orgs is returned;
        // otherwise only the sent ids that still exist, e.g. sent {3, 99} where only 3 exists
        // gives [3].
        Set<Integer> sent = r.ids(param);
        return array(sources.filter(s -> sent.isEmpty() ? orgs.contains(num(s, "organizationID")) : sent.contains(num(s, idKey))).map(s -> num(s, idKey)));
    }

    // ---- device tokens and alert triggers

    Object deviceToken(Req r)
    {
        JsonObject a = account(view(), r);
        String token = r.get("token");
        // A token is required for both registering and removing.
        if (token.isEmpty())
        {
            throw new HttpError(400, "token missing");
        }
        if (r.method.equals("DELETE"))
        {
            devices.remove(token);
            return "OK";
        }
        // Repeated registrations of a token add to the same entry, later parameters replacing
        // earlier ones.
        JsonObject device = devices.computeIfAbsent(token, t -> new JsonObject());
        r.params.forEach(device::addProperty);
        // On logout the device keeps its entry but loses its account; a call without login leaves
        // any earlier accountID in place.
        if (r.bool("userLogout"))
        {
            device.remove("accountID");
        }
        else if (a != null)
        {
            device.add("accountID", a.get("accountID"));
        }
        return "OK";
    }

    /** Switches one of the caller's delivery addresses on or off (kept in the data, so /me shows it). */
    Object deliveryAddress(Req r)
    {
        // The account is looked up in data rather than the view so that enabled persists; a wrong
        // address id gives 404.
        JsonObject account = find(data, "accounts", "accountID", num(requireLogin(view(), r), "accountID"));
        find(account, "deliveryAddresses", "id", Integer.parseInt(r.id)).addProperty("enabled", r.bool("enabled"));
        return "OK";
    }

    Object alertTriggers(Req r)
    {
        JsonObject v = view(), a = account(v, r);
        if (r.method.equals("GET"))
        {
            // GET needs a login and reads only the account's settings, never a device's, merged
            // over each district trigger; the view copy absorbs the merge.
            String owner = "account " + requireLogin(v, r).get("accountID");
            return array(all(v.getAsJsonObject("district"), "alertTriggers").map(t ->
            {
                triggers.getOrDefault(owner + "|" + str(t, "alertType"), new JsonObject()).entrySet().forEach(e -> t.add(e.getKey(), e.getValue()));
                return t;
            }));
        }
        String type = r.get("alertType");
        // Only alert types defined by the district are accepted.
        if (all(v.getAsJsonObject("district"), "alertTriggers").noneMatch(t -> str(t, "alertType").equals(type)))
        {
            throw new HttpError(400, "Unknown alertType " + type);
        }
        if (a == null && !r.has("token"))
        {
            throw new HttpError(401, "Login or device token required");
        }
        // A logged-in caller's trigger is stored under the account even when a token is also sent;
        // only callers without a login use the device key.
        String key = (a != null ? "account " + a.get("accountID") : "device " + r.get("token")) + "|" + type;
        if (r.method.equals("DELETE"))
        {
            triggers.remove(key);
            return "OK";
        }
        JsonObject t = triggers.computeIfAbsent(key, k -> new JsonObject());
        // mobile is overwritten on every call and is false when absent, while threshold and orgIDs
        // change only when sent.
        t.addProperty("mobile", r.bool("mobile"));
        if (r.has("threshold"))
        {
            t.addProperty("threshold", r.get("threshold"));
        }
        if (r.has("orgIDs"))
        {
            t.add("orgIDs", array(r.ids("orgIDs").stream()));
        }
        return "OK";
    }

    // ---- stream

    Object stream(Req r)
    {
        JsonObject v = view(), a = account(v, r);
        // maxTime is read as UTC, matching the UTC stamps the stream returns as nextMaxTime.
        Instant max = r.has("maxTime") ? LocalDateTime.parse(r.get("maxTime"), SQL).toInstant(ZoneOffset.UTC) : null;
        // tiebreakerIDs maps a group to the keys the app already holds at the page boundary, so
        // items sharing the boundary time are not returned twice.
        JsonObject tie = r.has("tiebreakerIDs") ? r.json("tiebreakerIDs").getAsJsonObject() : new JsonObject();
        // Keyed by the id's text because item organizationIDs are looked up with str().
        Map<String, JsonObject> orgs = all(v, "organizations").collect(Collectors.toMap(o -> str(o, "id"), o -> o));
        Instant today = startOfToday();
        List<JsonObject> items = new ArrayList<>();

        Set<Integer> feedIDs = r.ids("feedIDs");
        // Articles appear only when their feed was sent and they are within the district's maxAge
        // days.
        all(v, "articles").filter(e -> feedIDs.contains(num(e, "feedID")) && recent(v, e)).forEach(e ->
        {
            JsonObject f = find(v, "feeds", "id", num(e, "feedID"));
            items.add(item("feedEntries", e.get("id"), e.get("postedDate"), f, false, "feedID", with(copy(e, "content"), "feedEntryID", e.get("id"),
                "mashID", f.get("mashID"), "feedType", f.get("type"), "plaintext", plain(str(e, "summary")), "imgUrl", e.get("imageURL"), "videoUrl", e.get("videoURL"))));
        });
        Set<Integer> mediaIDs = r.ids("mediaSourceIDs");
        all(v, "media").filter(m -> mediaIDs.contains(num(m, "sourceID"))).forEach(m ->
        {
            JsonObject s = find(v, "mediaSources", "id", num(m, "sourceID"));
            items.add(item("media", m.get("id"), m.get("created"), s, false, "mediaSourceID", with(iso(copy(m), "created"), "sourceType", s.get("type"), "mediaSourceID", s.get("id"))));
        });
        Set<Integer> calendarIDs = r.ids("calendarIDs");
        // Events starting within seven days before and eight days after midnight today, e.g. for a
        // Wednesday from the previous Wednesday up to the Thursday after next.
        all(v, "events").filter(e -> calendarIDs.contains(num(e, "calendarID")) && time(e, "start").isAfter(today.minusSeconds(7 * 86400))
            && time(e, "start").isBefore(today.plusSeconds(8 * 86400))).forEach(e ->
            items.add(item("calendarEvents", e.get("eventInstanceID"), e.get("start"), find(v, "calendars", "calendarID", num(e, "calendarID")), false, "calendarID", event(v, e))));
        // Each sent menu contributes its weekdays among the last seven days including today, keyed
        // "<menuID>-<date>", timed at the day's start.
        for (int menuID : r.ids("cafeteriaMenuIDs"))
        {
            JsonObject menu = find(v, "menus", "id", menuID);
            LocalDate day = LocalDate.now(zone);
            for (LocalDate d = day.minusDays(6); !d.isAfter(day); d = d.plusDays(1))
            {
                if (d.getDayOfWeek().getValue() < DayOfWeek.SATURDAY.getValue())
                {
                    items.add(item("menuDays", json(menuID + "-" + d), json(stamp(d.atStartOfDay(zone).toInstant())), menu, false, "cafeteriaMenuID", menuDay(menu, d)));
                }
            }
        }
        // Non-anonymous messages are marked private; anonymous ones are shown for messageOrgIDs,
        // addressed ones for the logged-in caller.
        visibleMessages(v, a, r.ids("messageOrgIDs")).forEach(m -> items.add(item("messages", m.get("messageID"), m.get("date"), m, !flag(m, "anonymous"), null,
            with(message(v, m, a, false), "raw", m.get("plaintext"), "hasAttachment", m.has("attachments")))));
        if (a != null)
        {
            // Alerts are titled by course name, or by their description when no course is set; the
            // student account must exist or find answers 404.
            alertsOf(v, a).forEach(x -> items.add(item("alerts", x.get("id"), x.get("date"), x, true, null, with(x.deepCopy(), "title", str(x, "courseName").isEmpty() ? x.get("description") : x.get("courseName"),
                "alertDescription", v.getAsJsonObject("district").getAsJsonObject("alertTypes").getAsJsonObject(str(x, "alertType")).get("description"),
                "studentPicUrlThumb", find(v, "accounts", "accountID", num(x, "studentAccountID")).get("thumbnail")))));
        }
        Set<Integer> flyerOrgs = r.ids("flyerOrgIDs"), marketOrgs = r.ids("marketplaceOrgIDs");
        all(v, "flyers").filter(f -> flyerOrgs.contains(num(f, "orgID"))).forEach(f -> items.add(item("flyers", f.get("id"), f.get("date"), f, false, null, dated(v, f, "orgID"))));
        all(v, "marketplace").filter(m -> marketOrgs.contains(num(m, "organizationID"))).forEach(m ->
            items.add(item("marketplace", m.get("id"), m.get("date"), m, false, null, dated(v, m, "organizationID"))));

        // Drops items after maxTime and those named in the tiebreaker, sorts newest first with
        // ties broken by group then key in ascending text order, and keeps PAGE items; reversed()
        // applies only to the time comparison.
        List<JsonObject> page = items.stream()
            .filter(i -> (max == null || !time(i, "time").isAfter(max)) && !(tie.has(str(i, "group")) && tie.getAsJsonArray(str(i, "group")).contains(tieKey(i))))
            .sorted(Comparator.comparing((JsonObject i) -> time(i, "time")).reversed().thenComparing(i -> str(i, "group") + str(i, "key")))
            .limit(PAGE).toList();
        // Every organization with a statusName gives a status entry stamped now, outside the paged
        // items.
        JsonArray status = array(orgs.values().stream().filter(o -> !str(o, "statusName").isEmpty()).sorted(Comparator.comparing(o -> num(o, "id"))).map(o ->
            obj("group", "status", "key", str(o, "id"), "time", stamp(Instant.now()), "organizationID", o.get("id"), "private", false, "detail", obj("name", o.get("statusName"),
                "description", o.get("statusDescription"), "orgIDs", array(Stream.of(o.get("id"))), "directoryID", num(o, "directoryID"), "displayOrgThumbnail", o.get("thumbnail")))));
        JsonObject shown = new JsonObject();
        // organizations holds, without bounds, each organization an item or status refers to; an
        // unknown id maps to an empty object.
        Stream.concat(page.stream(), StreamSupport.stream(status.spliterator(), false).map(JsonElement::getAsJsonObject))
            .forEach(i -> shown.add(str(i, "organizationID"), copy(orgs.getOrDefault(str(i, "organizationID"), new JsonObject()), "bounds")));
        // The next request continues from the last item's time; an empty page repeats maxTime, or
        // now when none was sent.
        return obj("nextMaxTime", page.isEmpty() ? stamp(max == null ? Instant.now() : max) : str(page.get(page.size() - 1), "time"),
            "status", status, "items", array(page.stream()), "organizations", shown);
    }

    private static JsonObject item(String group, JsonElement key, JsonElement time, JsonObject source, boolean priv, String sourceKey, JsonObject detail)
    {
        // Sources name their organization organizationID or orgID; a source with neither gives 0.
        int org = source.has("organizationID") ? num(source, "organizationID") : num(source, "orgID");
        JsonObject i = obj("group", group, "key", key, "time", time, "organizationID", org, "private", priv, "detail", detail);
        if (sourceKey != null)
        {
            // The source id key is calendarID for calendars and id for everything else.
            i.add(sourceKey, source.has("calendarID") ? source.get("calendarID") : source.get("id"));
        }
        return i;
    }

    private static JsonElement tieKey(JsonObject item)
    {
        JsonObject d = item.getAsJsonObject("detail");
        // Menu days are told apart by menu and date, matching how the app sends them back in
        // tiebreakerIDs; other groups use the item key.
        return str(item, "group").equals("menuDays") ? obj("menuID", d.get("menuID"), "date", d.get("date")) : item.get("key");
    }

    private static String plain(String html)
    {
        // Removes anything between angle brackets and trims; entities such as &amp; stay.
        return html.replaceAll("<[^>]*>", "").trim();
    }

    private JsonObject dated(JsonObject v, JsonObject o, String orgKey)
    {
        JsonObject org = org(v, num(o, orgKey));
        // dateString is the date shown in lists, in the district zone, such as "Mar 4, 2031"-style
        // month, day and year text.
        return with(copy(o), "orgName", org.get("name"), "orgThumbnailUrl", org.get("thumbnail"),
            "dateString", time(o, "date").atZone(zone).format(DateTimeFormatter.ofPattern("MMM d, yyyy")));
    }

    // ---- calendars

    private static Stream<JsonObject> calendarsOf(JsonObject v, String type, String category)
    {
        // Both type and category must match exactly, unlike the case-insensitive filter in
        // calendars().
        return all(v, "calendars").filter(c -> str(c, "calendarType").equals(type) && str(c, "category").equals(category));
    }

    private JsonObject event(JsonObject v, JsonObject e)
    {
        JsonObject c = find(v, "calendars", "calendarID", num(e, "calendarID"));
        // modified is internal to calendarEvents and not sent; the calendar must exist.
        return with(copy(e, "modified"), "calendarName", c.get("name"), "calendarColor", c.get("color"));
    }

    Object calendars(Req r)
    {
        // Absent parameters do not filter; organizationID is compared as a number.
        return array(all(view(), "calendars").filter(c -> (!r.has("calendarType") || str(c, "calendarType").equalsIgnoreCase(r.get("calendarType")))
            && (!r.has("organizationID") || num(c, "organizationID") == r.integer("organizationID", 0))));
    }

    Object calendarOrgs(Req r)
    {
        // Without a category the default calendars are counted.
        String category = r.has("category") ? r.get("category").toUpperCase() : "DEFAULT";
        return orgIDs(all(view(), "calendars").filter(c -> str(c, "category").equals(category)), "organizationID");
    }

    Object calendarEvents(Req r)
    {
        JsonObject v = view();
        // Both bounds are required and read as local district time.
        Instant from = local(r.get("startDateTime")), to = local(r.get("endDateTime"));
        Instant since = r.has("modifiedSinceDateTime") ? local(r.get("modifiedSinceDateTime")) : null;
        Set<Integer> fresh = r.ids("newCalendarIDs"), changed = r.ids("modifiedCalendarIDs");
        JsonObject ids = new JsonObject(), events = new JsonObject();
        // Every requested calendar appears in eventInstanceIDs, even with no events, so the app
        // can drop its old instances.
        Stream.concat(fresh.stream(), changed.stream()).forEach(id -> ids.add(String.valueOf(id), new JsonArray()));
        // An event is in range when it overlaps the window: it starts before its end and ends
        // after its start.
        all(v, "events").filter(e -> ids.has(str(e, "calendarID")) && time(e, "start").isBefore(to) && time(e, "end").isAfter(from)).forEach(e ->
        {
            ids.getAsJsonArray(str(e, "calendarID")).add(e.get("eventInstanceID"));
            Instant modified = e.has("modified") ? time(e, "modified") : loaded;
            // Instance ids are always listed, but details only for new calendars, without
            // modifiedSinceDateTime, or when changed at or after it.
            if (fresh.contains(num(e, "calendarID")) || since == null || !modified.isBefore(since))
            {
                events.add(str(e, "eventInstanceID"), event(v, e));
            }
        });
        return obj("eventInstanceIDs", ids, "events", events);
    }

    Object trackEvents(Req r)
    {
        JsonObject v = view();
        // Unknown track ids give 404.
        Set<Integer> cals = ints(find(v.getAsJsonObject("district"), "calendarTracks", "id", Integer.parseInt(r.id)).get("calendarIDs"));
        JsonObject calendars = new JsonObject();
        all(v, "calendars").filter(c -> cals.contains(num(c, "calendarID"))).forEach(c -> calendars.add(str(c, "calendarID"), c));
        Instant today = startOfToday();
        // Only events not yet ended, earliest start first.
        return obj("calendars", calendars, "calendarEvents", array(all(v, "events").filter(e -> cals.contains(num(e, "calendarID")) && !time(e, "end").isBefore(today))
            .sorted(Comparator.comparing(e -> time(e, "start"))).map(e -> event(v, e))));
    }

    // ---- feeds, articles, super

    Object feeds(Req r)
    {
        return array(all(view(), "feeds").filter(f -> (!r.has("feedType") || str(f, "type").equalsIgnoreCase(r.get("feedType")))
            && (!r.has("organizationID") || num(f, "organizationID") == r.integer("organizationID", 0))
            && (!r.has("mashID") || num(f, "mashID") == r.integer("mashID", 0))));
    }

    Object feedOrgs(Req r)
    {
        // Defaults to mashID 1, the news feeds in homeScreen's selection.
        return orgIDs(all(view(), "feeds").filter(f -> num(f, "mashID") == r.integer("mashID", 1)), "organizationID");
    }

    Object validity(Req r, String list, String idKey, String param)
    {
        Set<Integer> asked = r.ids(param);
        // Returns the asked ids that still exist, in data order, so the app can drop stale
        // selections.
        return array(all(view(), list).map(o -> num(o, idKey)).filter(asked::contains));
    }

    private boolean recent(JsonObject v, JsonObject article)
    {
        // A missing maxAge days value gives 0, leaving only articles posted after now.
        int days = num(v.getAsJsonObject("district").getAsJsonObject("maxAge"), "days");
        return time(article, "postedDate").isAfter(Instant.now().minusSeconds(days * 86400L));
    }

    private Stream<JsonObject> entries(JsonObject v, Set<Integer> feedIDs)
    {
        // Newest first; shared by feedEntryIDs and topStories.
        return all(v, "articles").filter(e -> feedIDs.contains(num(e, "feedID")) && recent(v, e))
            .sorted(Comparator.comparing((JsonObject e) -> time(e, "postedDate")).reversed());
    }

    Object feedEntryIDs(Req r)
    {
        JsonObject v = view();
        JsonObject out = obj("feedEntryIDs", array(entries(v, r.ids("feedIDs")).map(e -> e.get("id"))));
        return r.bool("includeMaxAge") ? with(out, "maxAge", v.getAsJsonObject("district").getAsJsonObject("maxAge").get("name")) : out;
    }

    Object feedEntries(Req r)
    {
        JsonObject v = view();
        JsonArray out = new JsonArray();
        // The app sends entry id to the modification marker it holds; unknown ids are skipped.
        r.json("feedEntryIDs").getAsJsonObject().entrySet().forEach(x -> all(v, "articles").filter(e -> str(e, "id").equals(x.getKey())).findFirst().ifPresent(e ->
        {
            String known = x.getValue().getAsString(), modified = str(e, "modified");
            long millis = time(e, "modified").toEpochMilli();
            // The held marker counts as current in any of four forms: the data's text, epoch
            // milliseconds, epoch seconds or local SQL time; a current entry is left out of the
            // answer.
            if (!Set.of(modified, String.valueOf(millis), String.valueOf(millis / 1000), LocalDateTime.ofInstant(time(e, "modified"), zone).format(SQL)).contains(known))
            {
                // complete swaps the summary for the full content when there is one; content is
                // never sent under its own name.
                out.add(with(copy(e, "content"), "summary", r.bool("complete") && e.has("content") ? e.get("content") : e.get("summary")));
            }
        }));
        return out;
    }

    Object topStories(Req r)
    {
        JsonObject v = view();
        Set<Integer> feeds = r.ids("feedIDs");
        // Without feedIDs, all news feeds (mashID 1) are used.
        Set<Integer> chosen = !feeds.isEmpty() ? feeds : all(v, "feeds").filter(f -> num(f, "mashID") == 1).map(f -> num(f, "id")).collect(Collectors.toSet());
        // At most five entries; the array is returned already serialised to text, unlike the other
        // handlers, which return JSON trees.
        return DistrictServer.GSON.toJson(array(entries(v, chosen).limit(5).map(e -> obj("feedEntryID", e.get("id"), "title", e.get("title")))));
    }

    Object superBio(Req r)
    {
        return obj("html", view().getAsJsonObject("district").get("superBio"));
    }

    // ---- media, menus, flyers, marketplace

    Object mediaSources(Req r)
    {
        // A missing organizationID matches only sources of organization 0.
        return obj("sources", array(all(view(), "mediaSources").filter(s -> num(s, "organizationID") == r.integer("organizationID", 0))));
    }

    Object orgsWith(String list)
    {
        return obj("organizationIDs", orgIDs(all(view(), list), "organizationID"));
    }

    Object media(Req r)
    {
        JsonObject v = view();
        Set<Integer> sources = r.ids("sourceIDs");
        // Pages are zero-based with 50 items by default.
        int pageNo = r.integer("page", 0), limit = r.integer("limit", 50);
        List<JsonObject> found = all(v, "media").filter(m -> sources.contains(num(m, "sourceID")))
            .sorted(Comparator.comparing((JsonObject m) -> time(m, "created")).reversed()).toList();
        JsonObject media = new JsonObject();
        JsonArray order = page(found, pageNo, limit);
        order.forEach(m ->
        {
            JsonObject o = m.getAsJsonObject(), s = find(v, "mediaSources", "id", num(o, "sourceID")), org = org(v, num(s, "organizationID"));
            media.add(str(o, "id"), with(iso(copy(o, "sourceID"), "created"), "orgName", org.get("name"), "orgThumbnail", org.get("thumbnail"), "groupName", s.get("name"), "sourceType", s.get("type")));
        });
        // order keeps the newest-first order, since media is an object keyed by id; hasMoreMatches
        // is e.g. true for 45 found, page 1, limit 20, as 45 > 40.
        return obj("order", array(StreamSupport.stream(order.spliterator(), false).map(m -> m.getAsJsonObject().get("id"))), "media", media,
            "maxAge", v.getAsJsonObject("district").getAsJsonObject("maxAge").get("name"), "hasMoreMatches", found.size() > (pageNo + 1) * limit);
    }

    Object menus(Req r)
    {
        // rotation is used only by menuDay and is not sent.
        return array(all(view(), "menus").filter(m -> !r.has("organizationID") || num(m, "organizationID") == r.integer("organizationID", 0)).map(m -> copy(m, "rotation")));
    }

    private static JsonObject menuDay(JsonObject menu, LocalDate date)
    {
        JsonArray rotation = menu.getAsJsonArray("rotation");
        // Counts school days continuously: Monday epoch days are 7k + 4, so dividing by 7 gives
        // the week count k, times 5, plus 0 to 4 for Monday to Friday; with a rotation of 3, week
        // k = 1 gives Monday 5 % 3 = 2 and Tuesday 0.
        long weekday = date.with(DayOfWeek.MONDAY).toEpochDay() / 7 * 5 + date.getDayOfWeek().getValue() - 1;
        JsonObject day = rotation.get((int) (weekday % rotation.size())).getAsJsonObject();
        // Weekend dates would give indexes 5 and 6 of their week; callers pass weekdays only.
        return obj("menuID", menu.get("id"), "date", date.toString(), "name", day.get("name"), "items", day.get("items"), "url", str(menu, "url") + "/" + date);
    }

    Object menuDays(Req r)
    {
        JsonObject v = view();
        LocalDate start = LocalDate.parse(r.get("startDate")), end = LocalDate.parse(r.get("endDate"));
        JsonArray days = new JsonArray();
        // Both dates are included and weekends skipped; menus are kept in data order.
        all(v, "menus").filter(m -> r.ids("menuIDs").contains(num(m, "id"))).forEach(m -> start.datesUntil(end.plusDays(1))
            .filter(d -> d.getDayOfWeek().getValue() < DayOfWeek.SATURDAY.getValue()).forEach(d -> days.add(menuDay(m, d))));
        return obj("days", days);
    }

    Object paged(Req r, String list, String orgKey, String outKey)
    {
        JsonObject v = view();
        Set<Integer> orgs = r.ids("orgIDs");
        int pageNo = r.integer("page", 0), limit = r.integer("limit", 10);
        // No orgIDs means every organization; ten per page by default, newest first.
        List<JsonObject> found = all(v, list).filter(o -> orgs.isEmpty() || orgs.contains(num(o, orgKey)))
            .sorted(Comparator.comparing((JsonObject o) -> time(o, "date")).reversed()).map(o -> dated(v, o, orgKey)).toList();
        return obj(outKey, page(found, pageNo, limit), "more", found.size() > (pageNo + 1) * limit);
    }

    Object schoolpay(Req r)
    {
        // Both parameters are required.
        if (!r.has("itemRedirect") || !r.has("personID"))
        {
            throw new HttpError(400, "personID and itemRedirect required");
        }
        // A redirect to the sent itemRedirect with an empty body.
        return new Reply(302, "text/plain", new byte[0], r.get("itemRedirect"));
    }

    // ---- inbox

    private static String owner(JsonObject account)
    {
        // The prefix for readMessages and deletedMessages keys; e.g. account 7 and message 12 give
        // "account 7|12".
        return account == null ? "anonymous|" : "account " + account.get("accountID") + "|";
    }

    private Stream<JsonObject> visibleMessages(JsonObject v, JsonObject a, Set<Integer> anonymousOrgs)
    {
        // Hides messages this owner deleted; anonymous messages show for anonymousOrgs, the others
        // only to a logged-in addressee; newest first.
        return all(v, "messages").filter(m -> !deletedMessages.contains(owner(a) + m.get("messageID"))
                && (flag(m, "anonymous") ? anonymousOrgs.contains(num(m, "organizationID")) : a != null && ints(m.get("accountIDs")).contains(num(a, "accountID"))))
            .sorted(Comparator.comparing((JsonObject m) -> time(m, "date")).reversed());
    }

    private JsonObject message(JsonObject v, JsonObject m, JsonObject a, boolean full)
    {
        JsonObject org = org(v, num(m, "organizationID"));
        // Recipients and audio are always removed, the body only in the list form; read reflects
        // this owner.
        return with(full ? copy(m, "accountIDs", "audio") : copy(m, "accountIDs", "audio", "message"), "read", readMessages.contains(owner(a) + m.get("messageID")),
            "deleted", false, "anonymous", flag(m, "anonymous"), "orgName", org.get("name"), "orgThumbnailUrl", org.get("thumbnail"));
    }

    Object inbox(Req r)
    {
        JsonObject v = view(), a = account(v, r);
        return array(visibleMessages(v, a, r.ids("anonymousMessageOrganizationIDs")).map(m -> message(v, m, a, false)));
    }

    /** The message of the path id if the caller may see it. */
    private JsonObject reachable(JsonObject v, Req r)
    {
        // Anonymous messages need no login; others require one, answering 401 without it.
        JsonObject m = find(v, "messages", "messageID", Integer.parseInt(r.id)), a = flag(m, "anonymous") ? account(v, r) : requireLogin(v, r);
        // A message deleted by this owner, or addressed to someone else, is answered 404.
        if (deletedMessages.contains(owner(a) + m.get("messageID")) || !flag(m, "anonymous") && !ints(m.get("accountIDs")).contains(num(a, "accountID")))
        {
            throw new HttpError(404, "No message " + r.id);
        }
        return m;
    }

    Object message(Req r)
    {
        JsonObject v = view();
        return message(v, reachable(v, r), account(v, r), true);
    }

    Object messageAudio(Req r) throws IOException
    {
        JsonObject m = reachable(view(), r);
        if (!m.has("audio"))
        {
            throw new HttpError(404, "Message " + r.id + " has no audio");
        }
        // The audio file is read from the files folder; a missing file throws IOException.
        return new Reply(200, "audio/wav", Files.readAllBytes(new File(files, str(m, "audio")).toPath()), null);
    }

    Object messageRead(Req r)
    {
        JsonObject v = view();
        // Reads and deletions recorded without a login apply to every caller without one.
        readMessages.add(owner(account(v, r)) + reachable(v, r).get("messageID"));
        return "OK";
    }

    Object messageDelete(Req r)
    {
        JsonObject v = view();
        deletedMessages.add(owner(account(v, r)) + reachable(v, r).get("messageID"));
        return "OK";
    }

    // ---- alerts

    private Stream<JsonObject> alertsOf(JsonObject v, JsonObject a)
    {
        // Only the account's alerts not deleted; viewed comes from alertViewed when the app has
        // set it, dueDate is made ISO, and the result is newest first.
        return all(v, "alerts").filter(x -> num(x, "accountID") == num(a, "accountID") && !deletedAlerts.contains(num(x, "id")))
            .map(x -> with(iso(copy(x, "accountID"), "dueDate"), "viewed", alertViewed.getOrDefault(num(x, "id"), flag(x, "viewed"))))
            .sorted(Comparator.comparing((JsonObject x) -> time(x, "date")).reversed());
    }

    /** The caller's alerts of the request's alertType (and student (the app sends its account id as studentPersonID), section and organization when given). */
    private Stream<JsonObject> matching(JsonObject v, Req r)
    {
        // By the grouping of the parentheses, sectionID and organizationID are checked only when
        // studentPersonID is sent.
        return alertsOf(v, requireLogin(v, r)).filter(x -> str(x, "alertType").equals(r.get("alertType"))
            && (!r.has("studentPersonID") || num(x, "studentAccountID") == r.integer("studentPersonID", 0)
            && (!r.has("sectionID") || str(x, "sectionID").equals(r.get("sectionID"))) && (!r.has("organizationID") || num(x, "organizationID") == r.integer("organizationID", 0))));
    }

    private static JsonObject alertDetail(JsonObject v, String type, List<JsonObject> alerts)
    {
        JsonObject t = v.getAsJsonObject("district").getAsJsonObject("alertTypes").getAsJsonObject(type);
        // cafeteriaLink is left out when the type has none; the type must exist in alertTypes.
        return obj("alertType", type, "description", t.get("description"), "unviewedCount", alerts.stream().filter(x -> !flag(x, "viewed")).count(),
            "cafeteriaLink", t.has("cafeteriaLink") ? t.get("cafeteriaLink") : null);
    }

    Object alerts(Req r)
    {
        JsonObject v = view();
        List<JsonObject> found = matching(v, r).toList();
        // One alertType per call, echoed as the key of alerts.
        return obj("alerts", obj(r.get("alertType"), array(found.stream())), "alertDetail", array(Stream.of(alertDetail(v, r.get("alertType"), found))));
    }

    Object alertsCount(Req r)
    {
        JsonObject v = view();
        // Grouping keeps newest-first order within each type.
        Map<String, List<JsonObject>> byType = alertsOf(v, requireLogin(v, r)).collect(Collectors.groupingBy(x -> str(x, "alertType"), LinkedHashMap::new, Collectors.toList()));
        // Types follow the order of the district's alertTypes, and types with no alerts are left
        // out.
        return obj("alertDetail", array(v.getAsJsonObject("district").getAsJsonObject("alertTypes").keySet().stream().filter(byType::containsKey)
            .map(t -> alertDetail(v, t, byType.get(t)))));
    }

    Object alertsViewed(Req r)
    {
        // viewed is false when absent, so the call then marks the matched alerts unviewed.
        matching(view(), r).forEach(x -> alertViewed.put(num(x, "id"), r.bool("viewed")));
        return "OK";
    }

    Object alertViewed(Req r)
    {
        JsonObject v = view();
        JsonObject x = alertsOf(v, requireLogin(v, r)).filter(o -> str(o, "id").equals(r.id)).findFirst().orElseThrow(() -> new HttpError(404, "No alert " + r.id));
        alertViewed.put(num(x, "id"), r.bool("viewed"));
        return "OK";
    }

    Object alertsDelete(Req r)
    {
        JsonObject v = view();
        // Deletes every alert of the type for the caller; other filters are not applied.
        alertsOf(v, requireLogin(v, r)).filter(x -> str(x, "alertType").equals(r.get("alertType"))).forEach(x -> deletedAlerts.add(num(x, "id")));
        return "OK";
    }

    // ---- links

    Object links(Req r)
    {
        // type is required, since get() is dereferenced.
        String type = r.get("type").toUpperCase();
        int org = r.integer("organizationID", 0), parent = r.integer("parentID", 0);
        // organizationID 0 means every organization; RESOURCE links are listed one level at a time
        // under parentID, 0 giving the top level.
        return array(all(view(), "links").filter(l -> str(l, "type").equals(type) && (org == 0 || num(l, "orgID") == org)
                && (!type.equals("RESOURCE") || num(l, "parentLinkID") == parent))
            .sorted(Comparator.comparing((JsonObject l) -> num(l, "order")).thenComparing(l -> str(l, "name")))
            .map(l -> type.equals("RESOURCE") ? with(copy(l), "type", l.get("fileType")) : l));
    }

    Object linkOrgs(Req r)
    {
        return orgIDs(all(view(), "links").filter(l -> str(l, "type").equalsIgnoreCase(r.get("type"))), "orgID");
    }

    // ---- businesses

    private static JsonObject business(JsonObject v, JsonObject b)
    {
        // id, thumbnail and image mirror businessID and imageURL; an unknown businessTypeID gives
        // 404.
        return with(copy(b), "id", b.get("businessID"), "thumbnail", b.get("imageURL"), "image", b.get("imageURL"),
            "businessTypeName", find(v, "businessTypes", "id", num(b, "businessTypeID")).get("title"));
    }

    Object businessTypes(Req r)
    {
        JsonObject v = view(), dict = new JsonObject();
        // With checkForBusiness, types having no business are left out; sorted by title.
        List<JsonObject> types = all(v, "businessTypes").filter(t -> !r.bool("checkForBusiness") || all(v, "businesses").anyMatch(b -> num(b, "businessTypeID") == num(t, "id")))
            .sorted(Comparator.comparing(t -> str(t, "title"))).toList();
        types.forEach(t -> dict.add(str(t, "id"), t.get("title")));
        return obj("businessTypeDict", dict, "businessTypeOrder", array(types.stream().map(t -> t.get("id"))));
    }

    Object businesses(Req r)
    {
        JsonObject v = view();
        return obj("businesses", array(all(v, "businesses").filter(b -> num(b, "businessTypeID") == r.integer("businessTypeID", 0))
            .sorted(Comparator.comparing(b -> str(b, "name"))).map(b -> business(v, b))));
    }

    Object business(Req r)
    {
        JsonObject v = view();
        return business(v, find(v, "businesses", "businessID", Integer.parseInt(r.id)));
    }

    Object businessTags(Req r)
    {
        // Distinct tag names in alphabetical order for one type.
        return array(all(view(), "businesses").filter(b -> num(b, "businessTypeID") == r.integer("businessTypeID", 0))
            .flatMap(b -> StreamSupport.stream(b.getAsJsonArray("tags").spliterator(), false)).map(JsonElement::getAsString).distinct().sorted().map(t -> obj("name", t)));
    }

    Object businessSearch(Req r)
    {
        JsonObject v = view();
        String q = r.get("searchString").trim().toLowerCase();
        int pageNo = r.integer("page", 0);
        // A business matches when the query appears in its name, type name or tags JSON text,
        // ignoring case.
        List<JsonObject> found = all(v, "businesses").map(b -> business(v, b))
            .filter(b -> (str(b, "name") + "|" + str(b, "businessTypeName") + "|" + b.get("tags")).toLowerCase().contains(q))
            .sorted(Comparator.comparing(b -> str(b, "name"))).map(b -> obj("id", b.get("id"), "businessTypeID", b.get("businessTypeID"), "name", b.get("name"),
                "businessTypeName", b.get("businessTypeName"), "addressLine1", b.get("addressLine1"), "imageURL", b.get("imageURL"))).toList();
        // Categories, tags containing the query paired with their type, are returned only for page
        // 0; later pages get an empty list.
        return obj("categories", array(all(v, "businesses").map(b -> business(v, b)).filter(b -> pageNo == 0)
                .flatMap(b -> StreamSupport.stream(b.getAsJsonArray("tags").spliterator(), false).map(t -> obj("businessTypeID", b.get("businessTypeID"), "businessTypeName", b.get("businessTypeName"), "name", t)))
                .filter(c -> str(c, "name").toLowerCase().contains(q)).distinct().sorted(Comparator.comparing(c -> str(c, "name")))),
            "businesses", page(found, pageNo, PAGE), "hasMoreMatches", found.size() > (pageNo + 1) * PAGE);
    }

    // ---- directories

    Object directory(Req r)
    {
        return find(view(), "directories", "id", Integer.parseInt(r.id));
    }

    Object directorySearch(Req r)
    {
        JsonObject v = view();
        Set<Integer> orgs = new HashSet<>();
        // The directory's organizations are the union of its groups' organizationIDs; unknown
        // directories give 404.
        all(find(v, "directories", "id", Integer.parseInt(r.id)), "orgGroups").forEach(g -> orgs.addAll(ints(g.get("organizationIDs"))));
        String q = r.get("searchString").trim().toLowerCase();
        int pageNo = r.integer("page", 0), org = r.integer("organizationID", 0);
        // A nonzero organizationID narrows the search to that one organization; one outside the
        // directory leaves nothing.
        orgs.removeIf(o -> org != 0 && o != org);
        // Only directory accounts, matched by name, sort name or title ignoring case, in sortName
        // order.
        List<JsonObject> found = all(v, "accounts").filter(a -> flag(a, "directory") && ints(a.get("orgIDs")).stream().anyMatch(orgs::contains)
            && (str(a, "name") + "|" + str(a, "sortName") + "|" + str(a, "title")).toLowerCase().contains(q)).sorted(Comparator.comparing(a -> str(a, "sortName"))).toList();
        Map<String, JsonArray> groups = new LinkedHashMap<>();
        // Groups are made in the order their first account appears on the page.
        found.stream().skip((long) pageNo * PAGE).limit(PAGE).forEach(a -> groups.computeIfAbsent(str(a, "roleType"), k -> new JsonArray())
            .add(obj("accountID", a.get("accountID"), "sortName", a.get("sortName"), "title", a.get("title"),
                "orgName", org(v, ints(a.get("orgIDs")).stream().filter(orgs::contains).findFirst().orElse(0)).get("name"), "thumbnail", a.get("thumbnail"))));
        // ADMIN is shown as Administrators and every other role as Staff; nextPage 0 means no
        // further page.
        return obj("roleGroups", array(groups.entrySet().stream().map(g -> obj("roleName", g.getKey().equals("ADMIN") ? "Administrators" : "Staff", "accounts", g.getValue()))),
            "nextPage", found.size() > (pageNo + 1) * PAGE ? pageNo + 1 : 0);
    }

    // ---- tips, ads, pages and files

    Object submitTip(Req r)
    {
        // Blank text is rejected before anything is stored.
        if (r.get("text").isBlank())
        {
            throw new HttpError(400, "The tip has no text");
        }
        // A missing or unknown organizationID gives 404.
        JsonObject org = find(view(), "organizations", "id", r.integer("organizationID", 0));
        boolean anonymous = r.bool("anonymous"), photo = r.files.containsKey("photo");
        // photoBytes records the photo's size; every parameter is copied onto the tip after it.
        JsonObject tip = obj("tipID", tips.size() + 1, "photoBytes", photo ? r.files.get("photo").length : 0);
        r.params.forEach(tip::addProperty);
        tips.add(tip);
        // The receipt repeats the tip number, category, organization and sender; a tip that is not
        // anonymous needs name.
        return obj("tipID", tips.size(), "receiptMessage", String.format("Thank you. Your tip #%d (%s) for %s was received%s%s.", tips.size(),
            r.has("category") ? r.get("category") : "no category", str(org, "name"), anonymous ? " anonymously" : " from " + r.get("name").trim(), photo ? " with a photo" : ""));
    }

    Object ads(Req r)
    {
        JsonObject v = view(), frequency = v.getAsJsonObject("district").getAsJsonObject("adFrequency");
        String location = r.get("location").toUpperCase();
        // frequency is 0 when the district names none for the location.
        return obj("ads", array(all(v, "ads").filter(a -> str(a, "location").equals(location))), "frequency", num(frequency, location));
    }

    Object adEvent(Req r)
    {
        // Rejects unknown ad ids with 404 before counting.
        find(view(), "ads", "id", Integer.parseInt(r.id));
        if (!r.has("event"))
        {
            throw new HttpError(400, "event missing");
        }
        // Events are counted case-insensitively by their upper-case form.
        adEvents.merge(r.id + " " + r.get("event").toUpperCase(), 1, Integer::sum);
        return "OK";
    }

    Object webPage(Req r)
    {
        JsonObject d = view().getAsJsonObject("district");
        // Only "eula" has its own text; any other id gets the forgot-password page.
        String body = str(d, r.id.equals("eula") ? "eula" : "forgotPassword");
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + str(d, "name") + "</title></head><body>" + body + "</body></html>");
    }

    Object file(Req r) throws IOException
    {
        File f = new File(files, r.id);
        // Missing names and directories give 404.
        if (!f.isFile())
        {
            throw new HttpError(404, "No file " + r.id);
        }
        // The type guessed from the file; octet-stream when unknown.
        String type = Files.probeContentType(f.toPath());
        return new Reply(200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()), null);
    }
}
