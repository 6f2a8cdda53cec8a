/*
 * Stand-in for the mediation server, not part of the product: answers a POST of form fields with
 * Base64 text of an XML document that holds each posted field and each request header.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class MediationStub implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.respond(exchange, 405, "text/plain", "POST only");
            return;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("response");
            doc.appendChild(root);
            for (String pair : StubServer.readBody(exchange).split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    add(doc, "field", URLDecoder.decode(kv[0], "UTF-8"),
                            kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                add(doc, "header", header.getKey(), String.join(",", header.getValue()));
            }
            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
            StubServer.respond(exchange, 200, "text/plain",
                    Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            StubServer.respond(exchange, 500, "text/plain", e.toString());
        }
    }

    private static void add(Document doc, String tag, String name, String value) {
        Element element = doc.createElement(tag);
        element.setAttribute("name", name);
        element.setTextContent(value);
        doc.getDocumentElement().appendChild(element);
    }
}
