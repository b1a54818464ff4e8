package net.dorrilin.common.util;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.network.DownloadRequestBuilder;
import net.dorrilin.common.util.network.JsonArrayRequestBuilder;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;
import net.dorrilin.common.util.network.StringRequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The builders' wire format, checked on a server on 127.0.0.1 that records the last request.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest
{
    private HttpServer server;
    private static final String ROOT = "/api/v1";
    private volatile String method, uri, contentType, auth, language;
    private volatile byte[] body;
    private volatile int status = 200;
    private volatile byte[] reply = "{}".getBytes();

    @Before
    public void setUp() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) ->
        {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().getRawPath() + (exchange.getRequestURI().getRawQuery() != null ? "?" + URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8") : "");
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            auth = exchange.getRequestHeaders().getFirst("Authorization");
            language = exchange.getRequestHeaders().getFirst("X-Language-ID");
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream stream = exchange.getRequestBody())
            {
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) != -1; )
                {
                    in.write(buffer, 0, n);
                }
            }
            body = in.toByteArray();
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply);
            }
        });
        server.start();
        SettingsManager.setString(Setting.ServerScheme, "http");
        SettingsManager.setString(Setting.VirtualHost, "127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private String body() throws Exception
    {
        return URLDecoder.decode(new String(body, "UTF-8"), "UTF-8");
    }

    @Test
    public void plainListenersHearOnTheMainLooperAfterThePreResponseExtra() throws Exception
    {
        final List<String> calls = new ArrayList<>();
        VolleyListener<JSONObject> listener = new VolleyListener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                calls.add("response " + response + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        listener.setPreResponseExtra(response -> calls.add("extra"));
        reply = "{\"alertDetail\":[]}".getBytes();
        ApiJsonObjectRequest request = com.melnofen.community.wcasd.Api.AlertsCountGet(listener);
        for (int i = 0; i < 200 && calls.isEmpty(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("extra", "response {\"alertDetail\":[]} true"), calls);
        assertEquals(0, request.get().getJSONArray("alertDetail").length());
        assertEquals("GET", method);
        assertEquals(ROOT + "/alerts/count?unviewedCount=1", uri);
    }

    @Test
    public void shortCircuitRequestsDeliverWithoutANetworkCall() throws Exception
    {
        final List<JSONObject> heard = new ArrayList<>();
        com.melnofen.community.wcasd.Api.FeedEntryIDsGet(1, new VolleyListener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                heard.add(response);
            }
        });
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertEquals(0, heard.get(0).length());

        assertEquals(0, com.melnofen.community.wcasd.Api.FeedEntryIDsGet(1, new VolleyFuture<JSONObject>()).get().length());
        assertNull(method);
    }

    @Test
    public void getAndDeleteSendParamsInTheQueryString() throws Exception
    {
        reply = "[]".getBytes();
        JSONArray result = JsonArrayRequestBuilder.with(PLUtil.Resource.LINKS, new VolleyFuture<JSONArray>())
            .addParam("type", "RESOURCE").addParam("organizationID", 4).addParam("parentID", 9L).addParam("ids", new JSONArray("[1,2]"))
            .buildAndAdd().get();
        assertEquals(0, result.length());
        assertEquals("GET", method);
        assertEquals(ROOT + "/links?type=RESOURCE&organizationID=4&parentID=9&ids=[1,2]", uri);
        assertEquals(0, body.length);

        reply = "".getBytes();
        StringRequestBuilder.with(PLUtil.Resource.ALERTS_DELETE, new VolleyFuture<String>()).addParam("alertType", "Attendance").buildAndAdd().get();
        assertEquals("DELETE", method);
        assertEquals(ROOT + "/alerts?alertType=Attendance", uri);
    }

    @Test
    public void postAndPutSendAFormBodyWithSubstitutedPaths() throws Exception
    {
        JsonObjectRequestBuilder.with(PLUtil.Resource.FEED_ENTRIES, new VolleyFuture<JSONObject>())
            .withParams(new Api.Parameters("feedEntryIDs", new JSONObject("{\"5\":\"0\"}")).add("complete", true).add("none", null))
            .buildAndAdd().get();
        assertEquals("POST", method);
        assertEquals(ROOT + "/feedEntries", uri);
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", contentType);
        assertEquals("feedEntryIDs={\"5\":\"0\"}&complete=true", body());

        reply = "".getBytes();
        StringRequestBuilder.with(PLUtil.Resource.ALERT_MARK_READ, new VolleyFuture<String>()).withSubstitutions(12L).addParam("viewed", false).buildAndAdd().get();
        assertEquals("PUT", method);
        assertEquals(ROOT + "/alerts/12/viewed", uri);
        assertEquals("viewed=false", body());
    }

    @Test
    public void withMethodOverridesTheResourceMethod() throws Exception
    {
        JsonObjectRequestBuilder.with(PLUtil.Resource.HOME_SCREEN, new VolleyFuture<JSONObject>()).addParam("includeMyOrgStuff", true)
            .withMethod(PLUtil.HttpMethod.GET).buildAndAdd().get();
        assertEquals("GET", method);
        assertEquals(ROOT + "/homeScreen?includeMyOrgStuff=true", uri);
    }

    @Test
    public void partsMakeAMultipartBody() throws Exception
    {
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            out.write(new byte[]{1, 2, 3});
        }
        JsonObjectRequestBuilder.with(PLUtil.Resource.SUBMIT_TIP, new VolleyFuture<JSONObject>())
            .addTextPart("text", "Hallo").addParam("organizationID", 3).addFilePart("photo", photo, "photo").buildAndAdd().get();
        assertEquals("POST", method);
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        assertEquals("multipart/form-data; boundary=" + boundary, contentType);
        String expected = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"organizationID\"\r\n\r\n3\r\n"
            + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\nHallo\r\n"
            + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"photo\"\r\nContent-Type: application/octet-stream\r\n\r\n\u0001\u0002\u0003\r\n"
            + "--" + boundary + "--\r\n";
        assertEquals(expected, new String(body, "UTF-8"));
    }

    @Test
    public void apiRequestsCarryTheTokenAndLanguageOthersDoNot() throws Exception
    {
        JsonObjectRequestBuilder.with(PLUtil.Resource.SUPER_BIO, new VolleyFuture<JSONObject>()).buildAndAdd().get();
        assertNull(auth);
        assertNull(language);

        PLUtil.setAuthToken("t0k");
        SettingsManager.setString(Setting.SelectedLanguageID, "es");
        JsonObjectRequestBuilder.with(PLUtil.Resource.SUPER_BIO, new VolleyFuture<JSONObject>()).buildAndAdd().get();
        assertEquals("Bearer t0k", auth);
        assertEquals("es", language);

        JsonObjectRequestBuilder.with(PLUtil.HttpMethod.POST, new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/token"), new VolleyFuture<JSONObject>())
            .addParam("code", "c").buildAndAdd().get();
        assertEquals("/token", uri);
        assertNull(auth);
        assertNull(language);
    }

    @Test
    public void httpErrorsFailGetAndGiveNullFromGetOrNull() throws Exception
    {
        status = 500;
        reply = "{\"error\":\"broken\"}".getBytes();
        VolleyFuture<JSONObject> listener = new VolleyFuture<>();
        ApiJsonObjectRequest request = JsonObjectRequestBuilder.with(PLUtil.Resource.SUPER_BIO, listener).buildAndAdd();
        try
        {
            request.get();
            fail();
        }
        catch (ExecutionException e)
        {
            assertEquals(500, ((VolleyError) e.getCause()).networkResponse.statusCode);
        }
        assertNull(request.getOrNull());
        assertNull(listener.getOrNull());

        status = 200;
        reply = "not json".getBytes();
        assertNull(JsonArrayRequestBuilder.with(PLUtil.Resource.LINKS, new VolleyFuture<JSONArray>()).buildAndAdd().getOrNull());
    }

    @Test
    public void downloadsAreWrittenToTheCachedFileOfTheirUrl() throws Exception
    {
        reply = new byte[]{7, 8, 9};
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/calendar.pdf";
        File file = DownloadRequestBuilder.with(PLUtil.HttpMethod.GET, new URL(url), new VolleyFuture<File>()).buildAndAdd().get();
        assertEquals(PLUtil.getCachedFile(url), file);
        assertArrayEquals(reply, Files.readAllBytes(file.toPath()));
        assertTrue(file.equals(NetworkUtil.download(url)));
    }
}
