// Stand-in for the card server: serves the placeholder cards under a folder's categories/CID/.
//   GET /api.php?all          -> {"response":[{"image":NAME,"cid":CID},...]}, one entry per file
//   GET /categories/CID/NAME  -> that file
//   anything else             -> 404
// Start: java stubs/server/CardServer.java [port] [folder]   (defaults: 8089, stubs/server/cards;
// 8089 is the port that the pom's keys.server names)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class CardServer {
    private final HttpServer server;
    private final File folder;

    public CardServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        if (path.equals("/api.php") && "all".equals(exchange.getRequestURI().getQuery())) {
            send(exchange, 200, "application/json", catalogue().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/categories/") && file.isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String catalogue() {
        StringBuilder json = new StringBuilder("{\"response\":[");
        File[] categories = new File(folder, "categories").listFiles(File::isDirectory);
        if (categories == null) categories = new File[0];
        Arrays.sort(categories);
        for (File category : categories) {
            File[] images = category.listFiles(File::isFile);
            Arrays.sort(images);
            for (File image : images) {
                if (json.charAt(json.length() - 1) == '}') json.append(',');
                json.append("{\"image\":\"").append(image.getName())
                    .append("\",\"cid\":\"").append(category.getName()).append("\"}");
            }
        }
        return json.append("]}").toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server/cards");
        new CardServer(port, folder).start();
        System.out.println("card server on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }
}
