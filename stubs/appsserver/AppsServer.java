// Stand-in for the apps server that StartActivity.URL names, which can't be had here: a small
// HTTP server on 127.0.0.1 that answers getAllApplications from apps.json beside this file, less
// the package that asks, and serves the icons that it names. It keeps the paths it was asked for.
package appsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AppsServer implements HttpHandler {
    private static final File DIR = new File("stubs/appsserver");
    private static final String PATH = "/admin/api/getAllApplications/";

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final String base;
    public final String url;

    public AppsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        url = base + PATH;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        requests.add(path);
        try {
            byte[] body;
            if (path.startsWith("/icons/")) {
                body = Files.readAllBytes(new File(DIR, path.substring(7)).toPath());
            } else {
                // <package>/<account>/<token>/<device id>.json, each segment encoded once.
                String[] segments = path.substring(PATH.length()).split("/");
                String pkg = decode(segments[0]);
                JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "apps.json").toPath()), UTF_8));
                JSONArray all = data.optJSONArray(decode(segments[1]));
                JSONArray apps = new JSONArray();
                for (int i = 0; all != null && i < all.length(); i++) {
                    JSONObject app = all.getJSONObject(i);
                    if (!app.getString("package_name").equals(pkg)) {
                        app.put("icon", base + "/icons/" + app.getString("icon"));
                        apps.put(new JSONObject().put("Application", app));
                    }
                }
                body = new JSONObject().put("apps", apps).toString().getBytes(UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private static String decode(String segment) {
        return URLDecoder.decode(segment, UTF_8);
    }

    public void stop() {
        server.stop(0);
    }
}
