// Stand-in for the app's server, which can't be had here: an HTTP server on the JDK's own that answers
// the version check at the address that Constant names. It serves no pages.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import renretec.reactmildang.data.Constant;

public class VersionServer {
    private final HttpServer server;

    public VersionServer(String newestAppVersion, String currentWebVersion) throws IOException {
        int port = Integer.parseInt(Constant.BASE_URL.substring(Constant.BASE_URL.indexOf(':') + 1));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/checkAppVersion", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
            byte[] body = ("{\"data\":{\"needToUpdateApp\":" + (compareVersions(query.get("appVersion"), newestAppVersion) < 0)
                    + ",\"needToUpdateWeb\":" + !currentWebVersion.equals(query.get("webVersion"))
                    + ",\"currentWebVersion\":\"" + currentWebVersion + "\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // Dotted versions compared part by part as numbers; a missing part counts as 0
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    // Arguments: the newest app version and the current web version, such as 1.0.0 1.0.0
    public static void main(String[] args) throws IOException {
        new VersionServer(args[0], args[1]);
        System.out.println("Answering the version check on " + Constant.API_URL + "checkAppVersion");
    }
}
