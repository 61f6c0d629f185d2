// Stand-in for the maker's H5 bundle update server, which can't be had here.
// Start: java stubs/UpdateServer.java PORT DIR   (listens on 127.0.0.1:PORT)
// DIR holds bundles named <versioncode>.zip. GET ...?curVersionCode=C answers
// {"hasUpdate":true,"versioncode":"N","url":"http://127.0.0.1:PORT/N.zip"} for the highest N above C,
// else {"hasUpdate":false}; GET /N.zip serves that bundle.
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.endsWith(".zip")) {
                File zip = new File(dir, new File(path).getName());
                if (!zip.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                body = Files.readAllBytes(zip.toPath());
            } else {
                Matcher query = Pattern.compile("(?:^|&)curVersionCode=(\\d+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
                long current = query.find() ? Long.parseLong(query.group(1)) : 0, newest = current;
                for (String name : dir.list()) {
                    if (name.matches("\\d+\\.zip")) {
                        newest = Math.max(newest, Long.parseLong(name.substring(0, name.length() - 4)));
                    }
                }
                body = (newest > current
                        ? "{\"hasUpdate\":true,\"versioncode\":\"" + newest + "\",\"url\":\"http://127.0.0.1:" + port + "/" + newest + ".zip\"}"
                        : "{\"hasUpdate\":false}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
