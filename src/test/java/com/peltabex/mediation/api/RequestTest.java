/*
 * Exercises a Volley mediation request against a stub server and against bad input, checking how
 * results reach response handlers and action listeners. Each request carries two actions sharing
 * one listener, so every outcome is heard twice. A queue of heard objects lets the test wait for
 * callbacks made on the network thread. A successful post is parsed into an XML document that goes
 * first to the handler collection, then to each action's listener; failures give every listener
 * REQUEST_FAILED.
 */
package com.peltabex.mediation.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.mopub.volley.ExecutorDelivery;
import com.mopub.volley.NetworkResponse;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.toolbox.BasicNetwork;
import com.mopub.volley.toolbox.HurlStack;
import com.mopub.volley.toolbox.NoCache;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.api.parser.ResponseParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    /** Queues what each listener and handler hears. */
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    private final Action.Listener listener = new Action.Listener() {
        public void onActionRequestCompleted(Response response) { heard.add(response); }
        public void onActionRequestFailed(FuseError error) { heard.add(error); }
    };
    private final List<Action> actions = Arrays.asList(new Action(listener), new Action(listener));
    private final ResponseHandlerCollection handlers = new ResponseHandlerCollection();
    /**
     * One network thread, and a delivery executor that runs callbacks immediately on that thread
     * instead of posting them to a looper.
     */
    private final RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1,
            new ExecutorDelivery(new Executor() {
                public void execute(Runnable command) { command.run(); }
            }));

    private Request request(String uri) {
        HashMap<String, String> data = new HashMap<>();
        data.put("placement", "main menu");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Session", "s1");
        return new Request(uri, data, headers, actions, new ResponseParser(), handlers);
    }

    /**
     * Waits up to 10 seconds and returns null on timeout, so a missing callback fails an assertion
     * instead of hanging.
     */
    private Object next() throws InterruptedException {
        return heard.poll(10, TimeUnit.SECONDS);
    }

    @After
    public void stopQueue() {
        // Stops the network thread so it does not outlive the test.
        queue.stop();
    }

    @Test
    public void thePostedAnswerReachesTheHandlersThenEachListener() throws Exception {
        handlers.add(new ResponseHandlerCollection.ResponseHandler() {
            public void handleResponse(Response response) { heard.add("handler"); }
        });
        try (StubServer server = new StubServer()) {
            queue.start();
            queue.add(request(server.mediationUrl.toString()));
            // The handler hears the response before either listener, and both listeners then
            // receive the same Response object.
            assertEquals("handler", next());
            Response response = (Response) next();
            assertSame(response, next());
            assertSame(actions, response.getRequestActions());
            assertTrue(response.getRequestDuration() >= 0);
            NodeList fields = response.getDocument().getElementsByTagName("field");
            // The stub's reply echoes the posted fields and headers as XML elements, so the
            // placement field shows the data was sent as given.
            assertEquals("placement", ((Element) fields.item(0)).getAttribute("name"));
            assertEquals("main menu", fields.item(0).getTextContent());
            String session = null;
            NodeList headers = response.getDocument().getElementsByTagName("header");
            for (int i = 0; i < headers.getLength(); i++) {
                // Matched with the casing the stub writes back, X-session, not the X-Session that
                // was sent.
                if ("X-session".equals(((Element) headers.item(i)).getAttribute("name"))) {
                    session = headers.item(i).getTextContent();
                }
            }
            assertEquals("s1", session);
        }
    }

    @Test
    public void badBase64BadXmlAndARefusedConnectionFailEveryListener() throws Exception {
        Request request = request("http://localhost/");
        // Parsed directly, without the queue: a body that is not Base64 fails.
        assertFalse(request.parseNetworkResponse(new NetworkResponse("*not base64*".getBytes())).isSuccess());
        String notXml = Base64.encodeToString("<response><field>".getBytes(), Base64.DEFAULT);
        com.mopub.volley.Response<Response> parsed = request.parseNetworkResponse(new NetworkResponse(notXml.getBytes()));
        assertFalse(parsed.isSuccess());
        // parseNetworkResponse only reports the error; deliverError is what passes it to the
        // listeners, each as REQUEST_FAILED.
        request.deliverError(parsed.error);
        assertEquals(Arrays.asList(FuseError.REQUEST_FAILED, FuseError.REQUEST_FAILED), Arrays.asList(next(), next()));

        int port;
        // The port is freed when the socket closes, so the queued request is refused and both
        // listeners fail the same way.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        queue.start();
        queue.add(request("http://127.0.0.1:" + port + "/mediation"));
        assertEquals(Arrays.asList(FuseError.REQUEST_FAILED, FuseError.REQUEST_FAILED), Arrays.asList(next(), next()));
    }
}
