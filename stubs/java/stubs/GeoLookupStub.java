/*
 * Stand-in for the geo lookup service, not part of the product: answers a GET with JSON holding the
 * requester's address and the country that the table in stubs/geo-countries.txt gives for it
 * (no country for an address the table lacks).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class GeoLookupStub implements HttpHandler {

    private final Map<String, String> countries = new HashMap<>();

    GeoLookupStub(String tablePath) throws IOException {
        for (String line : Files.readAllLines(Paths.get(tablePath), StandardCharsets.UTF_8)) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length == 2 && !line.startsWith("#")) {
                countries.put(cols[0], cols[1]);
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        Map<String, Object> answer = new HashMap<>();
        answer.put("ip", address);
        if (countries.containsKey(address)) {
            answer.put("country", countries.get(address));
        }
        StubServer.respond(exchange, 200, "application/json", new JSONObject(answer).toString());
    }
}
