/*
 * Stand-in for the terminal server that FoxSec asks what a terminal is, JDK only.
 * Run: java stubs/terminalserver/TerminalServer.java stubs/terminals.txt 8080
 * It answers /api/data/<Question>/<ANDROID_ID> with true or false from the terminals file, whose
 * lines are an ANDROID_ID and the roles of that terminal (visitor, kiosk, autologin). Any other
 * path answers 200 with a small page, for the web app screen.
 */
package terminalserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

public class TerminalServer {

    static final Map<String, String> ROLES = Map.of(
            "CheckUserIsVisitor", "visitor",
            "GetInfoKioskMode", "kiosk",
            "GetIsAutoLoginTerminal", "autologin");

    public static HttpServer start(Path terminals, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String body = "<html><body>FoxSec terminal server</body></html>";
            if (path.length == 5 && path[1].equals("api") && path[2].equals("data") && ROLES.containsKey(path[3])) {
                body = String.valueOf(hasRole(terminals, path[4], ROLES.get(path[3])));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static boolean hasRole(Path terminals, String androidId, String role) throws IOException {
        for (String line : Files.readAllLines(terminals)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals(androidId) && Arrays.asList(words).contains(role)) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Terminal server on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
