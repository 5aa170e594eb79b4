// Stand-in for the app's update server (Constant.UpdateHost; a server that can't be had here).
// It holds one install file and its version code. The check
//   GET /api/app/checkUpdate?appCode=..&versionCode=<the app's>
// answers {"d":{"data":{"last":true}}} when the app is not older, otherwise
//   {"d":{"data":{"last":false,"ver":"<versionCode>","fileUrl":"files/<file name>"}}}
// and GET /files/<file name> serves the file's bytes with a Content-Length (404 when it is gone).
// Start: java stubs/UpdateServer.java <port> <apk file> <versionCode>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path apk = Paths.get(args[1]);
        int versionCode = Integer.parseInt(args[2]);
        String fileUrl = "files/" + apk.getFileName();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/app/checkUpdate", exchange -> {
            String appVersion = "0";
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("versionCode=")) appVersion = pair.substring("versionCode=".length());
            }
            String data = Integer.parseInt(appVersion) >= versionCode ? "{\"last\":true}"
                    : "{\"last\":false,\"ver\":\"" + versionCode + "\",\"fileUrl\":\"" + fileUrl + "\"}";
            reply(exchange, 200, ("{\"d\":{\"data\":" + data + "}}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/" + fileUrl) && Files.isRegularFile(apk);
            reply(exchange, found ? 200 : 404, found ? Files.readAllBytes(apk) : new byte[0]);
        });
        server.start();
        System.out.println("update server on http://127.0.0.1:" + port + "/ with " + apk + " as version " + versionCode);
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + ", " + body.length + " bytes");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
