/*
 * Stand-in servers, not part of the product: the geo lookup service, the mediation server and the
 * native SDK's HTTPS endpoint, which can't be had here. They listen on this machine's loopback on
 * free ports, for the example and the tests.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer implements AutoCloseable {

    private static final char[] KEYSTORE_PASSWORD = "stubpass".toCharArray();

    private final HttpServer http;
    private final HttpsServer https;
    public final URL geoUrl;
    public final URL mediationUrl;
    public final URL echoUrl;

    public StubServer() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/geo", new GeoLookupStub("stubs/geo-countries.txt"));
        http.createContext("/mediation", new MediationStub());
        http.start();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", new EchoStub());
        https.start();

        String host = loopback.getHostAddress();
        geoUrl = new URL("http://" + host + ":" + http.getAddress().getPort() + "/geo");
        mediationUrl = new URL("http://" + host + ":" + http.getAddress().getPort() + "/mediation");
        echoUrl = new URL("https://" + host + ":" + https.getAddress().getPort() + "/echo");
    }

    /**
     * Holds the stand-in's key (stubs/stub-keystore.p12, a self-signed certificate for 127.0.0.1)
     * and trusts it: the server side uses the key, a client trusts the server through it.
     */
    public static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stub-keystore.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
    }

    static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try (InputStream in = exchange.getRequestBody()) {
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void respond(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
