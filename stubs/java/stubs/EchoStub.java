/*
 * Stand-in for the native SDK's HTTPS endpoint, not part of the product: answers a GET or POST with
 * what it was sent (the request line, the headers, a blank line, the body), and any other method
 * with 405 and a body naming the methods it takes.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

final class EchoStub implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"POST".equals(method)) {
            StubServer.respond(exchange, 405, "text/plain", "GET or POST only");
            return;
        }
        StringBuilder echo = new StringBuilder(method).append(' ').append(exchange.getRequestURI()).append('\n');
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            echo.append(header.getKey()).append(": ").append(String.join(",", header.getValue())).append('\n');
        }
        echo.append('\n').append(StubServer.readBody(exchange));
        StubServer.respond(exchange, 200, "text/plain", echo.toString());
    }
}
