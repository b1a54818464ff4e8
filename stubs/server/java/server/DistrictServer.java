// Stand-in for the district's server (stubs/server): an HTTP server on 127.0.0.1 that routes the app's API paths
// to District. Run: server.DistrictServer <port|0> <data file>.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the school district's server (the app's backend): answers the /api/v1 paths of
 * server-api.md section 9 and the login web pages from a JSON sample district, on 127.0.0.1 only.
 */
public final class DistrictServer
{
    interface Handler
    {
        Object handle(Req r) throws IOException;
    }

    /** A non-JSON answer: status, content type, body and an optional redirect target. */
    record Reply(int status, String type, byte[] body, String location)
    {
        static Reply html(String html)
        {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
        }
    }

    static final class HttpError extends RuntimeException
    {
        final int status;

        HttpError(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }

    private record Route(String method, Pattern pattern, Handler handler)
    {
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final District district;
    private final List<Route> routes = new ArrayList<>();
    /** What the server got: "METHOD /path {params}" of each request, in order (read by tests). */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private DistrictServer(int port, File data) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        District d = district = new District(data, "http://127.0.0.1:" + http.getAddress().getPort());
        route("*", "/organizations/anonymousInfo", d::schoolInfo);
        route("*", "/organizations/containingLocation", d::containingLocation);
        route("*", "/organizations/{id}/sources", d::orgSources);
        route("*", "/organizations", d::organizations);
        route("*", "/homeScreen", d::homeScreen);
        route("*", "/login", d::login);
        route("*", "/login/google", r -> d.thirdPartyLogin(r, "googleAccessToken"));
        route("*", "/login/facebook", r -> d.thirdPartyLogin(r, "facebookAccessToken"));
        route("*", "/me", d::me);
        route("*", "/accounts/{id}", d::accountInfo);
        route("*", "/deviceToken", d::deviceToken);
        route("*", "/deliveryAddresses/{id}", d::deliveryAddress);
        route("*", "/alertTriggers", d::alertTriggers);
        route("*", "/stream", d::stream);
        route("*", "/calendars/validity", r -> d.validity(r, "calendars", "calendarID", "calendarIDs"));
        route("*", "/calendars/organizations", d::calendarOrgs);
        route("*", "/calendars", d::calendars);
        route("*", "/calendarEvents", d::calendarEvents);
        route("*", "/calendarTracks/{id}/events", d::trackEvents);
        route("*", "/feeds/validity", r -> d.validity(r, "feeds", "id", "feedIDs"));
        route("*", "/feeds/organizations", d::feedOrgs);
        route("*", "/feeds", d::feeds);
        route("*", "/feedEntryIDs", d::feedEntryIDs);
        route("*", "/feedEntries", d::feedEntries);
        route("*", "/topStories", d::topStories);
        route("*", "/superBio", d::superBio);
        route("*", "/communityMedia/sources", d::mediaSources);
        route("*", "/communityMedia/organizations", r -> d.orgsWith("mediaSources"));
        route("*", "/communityMedia", d::media);
        route("*", "/cafeteriaMenus/organizations", r -> d.orgsWith("menus"));
        route("*", "/cafeteriaMenus", d::menus);
        route("*", "/cafeteriaMenuDays", d::menuDays);
        route("*", "/flyers", r -> d.paged(r, "flyers", "orgID", "flyers"));
        route("*", "/marketplace/items", r -> d.paged(r, "marketplace", "organizationID", "items"));
        route("*", "/schoolpaySsoRedirect", d::schoolpay);
        route("*", "/inbox", d::inbox);
        route("GET", "/inbox/{id}/audio", d::messageAudio);
        route("*", "/inbox/{id}/read", d::messageRead);
        route("DELETE", "/inbox/{id}", d::messageDelete);
        route("*", "/inbox/{id}", d::message);
        route("*", "/alerts/count", d::alertsCount);
        route("*", "/alerts/viewed", d::alertsViewed);
        route("*", "/alerts/{id}/viewed", d::alertViewed);
        route("DELETE", "/alerts", d::alertsDelete);
        route("*", "/alerts", d::alerts);
        route("*", "/links/validity", r -> d.validity(r, "links", "id", "customLinkIDs"));
        route("*", "/links/organizations", d::linkOrgs);
        route("*", "/links", d::links);
        route("*", "/businessTypes", d::businessTypes);
        route("*", "/businesses/tags", d::businessTags);
        route("*", "/businesses/search", d::businessSearch);
        route("*", "/businesses/{id}", d::business);
        route("*", "/businesses", d::businesses);
        route("*", "/directories/{id}/search", d::directorySearch);
        route("*", "/directories/{id}", d::directory);
        route("*", "/translationLanguages", r -> d.view().getAsJsonObject("district").get("translationLanguages"));
        route("*", "/tips", d::submitTip);
        route("*", "/advertisements/{id}/events", d::adEvent);
        route("*", "/advertisements", d::ads);
        routes.add(new Route("GET", Pattern.compile("/main/login/(forgot-password|eula)"), d::webPage));
        routes.add(new Route("GET", Pattern.compile("/files/([\\w.-]+)"), d::file));
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    private void route(String method, String path, Handler handler)
    {
        routes.add(new Route(method, Pattern.compile("/api/v1" + path.replace("{id}", "(\\d+)")), handler));
    }

    public static DistrictServer start(int port, File data) throws IOException
    {
        DistrictServer server = new DistrictServer(port, data);
        System.out.println("DistrictServer listening on 127.0.0.1:" + server.port());
        return server;
    }

    public int port()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException
    {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File(args.length > 1 ? args[1] : "stubs/server/district.json"));
    }

    private void serve(HttpExchange ex) throws IOException
    {
        Object result;
        try
        {
            Req r = new Req(ex);
            received.add(r.method + " " + r.path + " " + new TreeMap<>(r.params));
            result = new HttpError(404, "No such path: " + r.path);
            for (Route route : routes)
            {
                Matcher m = route.pattern.matcher(r.path);
                if (m.matches() && (route.method.equals("*") || route.method.equals(r.method)))
                {
                    r.id = m.groupCount() > 0 ? m.group(1) : null;
                    synchronized (district)
                    {
                        result = route.handler.handle(r);
                    }
                    break;
                }
            }
        }
        catch (HttpError e)
        {
            result = e;
        }
        catch (RuntimeException e)
        {
            result = new HttpError(400, "Bad request: " + e);
        }
        catch (IOException e)
        {
            result = new HttpError(500, e.toString());
        }
        if (result instanceof HttpError e)
        {
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            result = new Reply(e.status, "application/json; charset=utf-8", GSON.toJson(error).getBytes(StandardCharsets.UTF_8), null);
        }
        else if (result instanceof JsonElement json)
        {
            result = new Reply(200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8), null);
        }
        else if (result instanceof String text)
        {
            result = new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null);
        }
        Reply reply = (Reply) result;
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null)
        {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(reply.body);
        }
    }
}
