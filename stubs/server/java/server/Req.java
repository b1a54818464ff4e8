// Stand-in for the district's server (stubs/server): one request's parameters (query string, form, multipart or
// JSON body) and its login token.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request to the district server: its method, path id, the parameters of the query string and the body
 * (form, multipart or JSON) and the logged-in account, if any.
 */
final class Req
{
    private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(?:; *filename=\"([^\"]*)\")?");

    final String method;
    final String path;
    final Map<String, String> params = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final HttpExchange exchange;
    String id;
    JsonObject account;

    Req(HttpExchange exchange) throws IOException
    {
        this.exchange = exchange;
        method = exchange.getRequestMethod().toUpperCase();
        path = exchange.getRequestURI().getPath();
        form(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        if (type != null && type.startsWith("multipart/form-data"))
        {
            multipart(new String(body, StandardCharsets.ISO_8859_1), type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        }
        else if (type != null && type.contains("json") && !text.isBlank())
        {
            JsonParser.parseString(text).getAsJsonObject().entrySet().forEach(e ->
                params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        }
        else
        {
            form(text);
        }
    }

    private void form(String raw)
    {
        if (raw == null || raw.isEmpty())
        {
            return;
        }
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private void multipart(String body, String boundary)
    {
        for (String part : body.split("--" + Pattern.quote(boundary)))
        {
            int split = part.indexOf("\r\n\r\n");
            Matcher m = DISPOSITION.matcher(split < 0 ? "" : part.substring(0, split));
            if (m.find())
            {
                byte[] value = part.substring(split + 4, Math.max(split + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
                if (m.group(2) != null)
                {
                    files.put(m.group(1), value);
                }
                else
                {
                    params.put(m.group(1), new String(value, StandardCharsets.UTF_8));
                }
            }
        }
    }

    String header(String name)
    {
        return exchange.getRequestHeaders().getFirst(name);
    }

    boolean has(String name)
    {
        return params.containsKey(name) && !params.get(name).isEmpty();
    }

    String get(String name)
    {
        return params.getOrDefault(name, "");
    }

    int integer(String name, int def)
    {
        return has(name) ? Integer.parseInt(get(name).trim()) : def;
    }

    boolean bool(String name)
    {
        return "true".equalsIgnoreCase(get(name)) || "1".equals(get(name));
    }

    /** A JSON value param: an object or array given as JSON text (null when absent). */
    JsonElement json(String name)
    {
        return has(name) ? JsonParser.parseString(get(name)) : null;
    }

    /** An id list given as a JSON array text (or a comma list). */
    Set<Integer> ids(String name)
    {
        Set<Integer> ids = new LinkedHashSet<>();
        String v = get(name).trim();
        if (v.startsWith("["))
        {
            for (JsonElement e : (JsonArray) JsonParser.parseString(v))
            {
                ids.add(e.getAsInt());
            }
        }
        else if (!v.isEmpty())
        {
            for (String s : v.split(","))
            {
                ids.add(Integer.parseInt(s.trim()));
            }
        }
        return ids;
    }
}
