// Stand-in for the protocols backend server: serves the files of a data folder over HTTP for tests.
package stubserver;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer
{
    private static final String NOT_FOUND = "{\"detail\": \"Not found.\"}";
    private static final String INVALID_TOKEN = "{\"detail\": \"Invalid token.\"}";
    private static final Pattern SET_PATH = Pattern.compile("/api/v1/set/([\\w-]+)/?");
    private static final Pattern SET_META_QUERY = Pattern.compile("(?:^|&)setMeta=([\\w-]+)");
    private static final List<String> RECORDED_CALLS =
            List.of("/api/v1/log/download/", "/api/v1/user/sync/", "/api/v1/register/");

    private final File dataDir;
    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class).serializeNulls();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<Object>> records = new HashMap<>();
    private HttpServer server;

    public StubServer(File dataDir)
    {
        this.dataDir = dataDir;
    }

    public String start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
        }
    }

    public List<String> requests()
    {
        return requests;
    }

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(method + " " + path + (query == null ? "" : "?" + query));
            Matcher set = SET_PATH.matcher(path);
            File setFile = new File(dataDir, "sets/" + (set.matches() ? set.group(1) : "-") + ".json");
            Matcher setMeta = SET_META_QUERY.matcher(query == null ? "" : query);
            if (method.equals("GET") && path.equals("/api/v1/index/"))
            {
                sendFile(ex, new File(dataDir, "index.json"), "application/json");
            }
            else if (method.equals("GET") && setFile.isFile())
            {
                Map<?, ?> tree = (Map<?, ?>) read(setFile);
                fillNode(tree.get("nodeTree"), ex.getRequestHeaders().getFirst("Host"));
                send(ex, 200, json.toJson(tree));
            }
            else if (method.equals("GET") && path.equals("/api/v1/contact/"))
            {
                File file = new File(dataDir, "contacts/" + (setMeta.find() ? setMeta.group(1) : "-") + ".json");
                send(ex, 200, file.isFile() ? Files.readString(file.toPath()) : "[]");
            }
            else if (method.equals("GET") && path.startsWith("/files/") && !path.contains(".."))
            {
                sendFile(ex, new File(dataDir, path.substring(1)), "application/octet-stream");
            }
            else if (method.equals("GET") && path.equals("/api/v1/user/"))
            {
                Object user = user(ex);
                send(ex, user == null ? 401 : 200, user == null ? INVALID_TOKEN : json.toJson(user));
            }
            else if (method.equals("POST") && RECORDED_CALLS.contains(path))
            {
                String who = user(ex) != null ? token(ex) : path.equals("/api/v1/register/") ? "anonymous" : null;
                if (who == null)
                {
                    send(ex, 401, INVALID_TOKEN);
                    return;
                }
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int count;
                synchronized (records)
                {
                    List<Object> list = records.computeIfAbsent(who + " " + path, k -> new ArrayList<>());
                    list.add(body.isBlank() ? null : json.fromJson(body));
                    count = list.size();
                }
                send(ex, 200, "{\"ok\": true, \"count\": " + count + "}");
            }
            else
            {
                send(ex, 404, NOT_FOUND);
            }
        }
        catch (Exception e)
        {
            send(ex, 500, "{\"detail\": \"" + e.getClass().getSimpleName() + "\"}");
        }
        finally
        {
            ex.close();
        }
    }

    private String token(HttpExchange ex)
    {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Token ") ? auth.substring("Token ".length()).trim() : null;
    }

    private Object user(HttpExchange ex) throws IOException
    {
        String token = token(ex);
        File file = new File(dataDir, "users.json");
        Object tokens = file.isFile() ? ((Map<?, ?>) read(file)).get("tokens") : null;
        return token != null && tokens instanceof Map ? ((Map<?, ?>) tokens).get(token) : null;
    }

    /** Parses a JSON file; Moshi reads every number as a Double, so whole ones become Longs again. */
    private Object read(File file) throws IOException
    {
        return wholeNumbers(json.fromJson(Files.readString(file.toPath())));
    }

    @SuppressWarnings("unchecked")
    private static Object wholeNumbers(Object value)
    {
        if (value instanceof Map)
        {
            ((Map<Object, Object>) value).replaceAll((k, v) -> wholeNumbers(v));
        }
        else if (value instanceof List)
        {
            ((List<Object>) value).replaceAll(StubServer::wholeNumbers);
        }
        else if (value instanceof Double d && d == Math.rint(d) && !d.isInfinite())
        {
            return d.longValue();
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private void fillNode(Object node, String host) throws Exception
    {
        if (!(node instanceof Map))
        {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        for (String key : new String[] {"content", "icon"})
        {
            if (map.get(key) instanceof Map)
            {
                Map<String, Object> ref = (Map<String, Object>) map.get(key);
                File file = new File(dataDir, "files/" + ref.get("fileName"));
                ref.put("url", "http://" + host + "/files/" + ref.get("fileName"));
                ref.put("size", file.length());
                ref.put("checksum", file.isFile() ? HexFormat.of().formatHex(
                        MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) : null);
            }
        }
        if (map.get("children") instanceof List)
        {
            for (Object child : (List<?>) map.get("children"))
            {
                fillNode(child, host);
            }
        }
    }

    private void sendFile(HttpExchange ex, File file, String type) throws IOException
    {
        if (file.isFile())
        {
            send(ex, 200, type, Files.readAllBytes(file.toPath()));
        }
        else
        {
            send(ex, 404, NOT_FOUND);
        }
    }

    private void send(HttpExchange ex, int status, String body) throws IOException
    {
        send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException
    {
        File dir = new File(args.length > 0 ? args[0] : "stubs/server/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        System.out.println(new StubServer(dir).start(port));
    }
}
