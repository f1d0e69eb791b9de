/*
 * Stand-in for the app's message service, which can't be had here (README, "Stand-ins").
 * Runs with the JDK alone, from the project's root:
 *
 *     java stubs/message-service/MessageService.java [port] [messages folder]
 *
 * It answers MessageUtility's request, GET /?app=<name>, with the text of <name>.txt in the
 * messages folder (default stubs/message-service/messages, port 8765), and with an empty answer
 * when there is no such file. The message files are the operator's input.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MessageService {
    private static final int DEFAULT_PORT = 8765;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/message-service/messages");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("Message service on http://localhost:" + port + "/, messages from " + folder.getAbsolutePath());
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        byte[] body = new byte[0];
        // Only the file name of the app is used, so a request reads nothing outside the folder.
        File message = new File(folder, new File(app(exchange.getRequestURI().getRawQuery())).getName() + ".txt");
        if (message.isFile()) {
            body = Files.readAllBytes(message.toPath());
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The app parameter of the query, or "" when there is none. */
    private static String app(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("app=")) {
                    return URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }
}
