/*
 * Stand-in for the app's server, which can't be had. It answers the app's ping with the version
 * and, when given, the page URL of its start arguments, and a session made from the request's
 * App-Id; it takes the user id updates. Start: java -cp target/classes standin.AppServer PORT VERSION [URL]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppServer {
    /** Each request as "path?query App-Id Login-Mode", in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public static HttpServer start(int port, final int version, final String url) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String appId = exchange.getRequestHeaders().getFirst("App-Id");
                String request = exchange.getRequestURI() + " " + appId + " " + exchange.getRequestHeaders().getFirst("Login-Mode");
                requests.add(request);
                System.out.println("stand-in server: " + request);
                String answer = "ok\n";
                if (exchange.getRequestURI().getPath().equals("/connect"))
                    answer = "version=" + version + "\nsession=" + appId + "-" + requests.size() + "\n" + (url == null ? "" : "url=" + url + "\n");
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
    }
}
