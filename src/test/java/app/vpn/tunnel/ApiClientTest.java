/*
 * Each test starts a local HTTP server that gives every request the same status and body. It then
 * checks how ApiClient parses that answer or which error code it throws.
 */
package app.vpn.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import common.ApiResult;

/** The response rules of ApiClient, against a server that gives one fixed answer. */
public class ApiClientTest {
    private HttpServer server;

    /**
     * Stops any previous server first, so every call gets a fresh server on a free port with its
     * own answer.
     */
    private ApiClient answering(int status, String body) throws Exception {
        if (server != null) {
            server.stop(0);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer to send no body, which an empty answer needs.
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        return new ApiClient("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Passes only on an ApiException with that code. No exception fails as accepted, and any other
     * exception propagates and fails the test.
     */
    private static void assertRejected(String code, ThrowingCall call) throws Exception {
        try {
            call.run();
            fail("accepted");
        } catch (ApiException exception) {
            assertEquals(code, exception.code);
        }
    }

    private interface ThrowingCall {
        void run() throws Exception;
    }

    private static String servers(String automatic, String... entries) {
        return "{\"automaticServerId\":\"" + automatic + "\",\"servers\":[" + String.join(",", entries) + "]}";
    }

    private static String server(String id, String name) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"location\":\"Somewhere\"}";
    }

    @Test
    public void serverListsAreCheckedWhole() throws Exception {
        // Names are trimmed, so " B " becomes "B", and recommended is false when absent.
        ApiResult list = answering(200, servers("b", server("a", "A"), "{\"id\":\"b\",\"name\":\" B \",\"location\":\"L\",\"recommended\":true}")).fetchServers();
        assertEquals("b", list.value);
        ServerInfo second = list.findServer("b");
        assertEquals("B", second.name);
        assertTrue(second.recommended);
        assertFalse(((ServerInfo) ((List) list.payload).get(0)).recommended);

        // The refused lists, in order: duplicate ids, an automatic id missing from the list, an
        // empty list, an id that starts with a dash, and a 49-character name.
        assertRejected("response_invalid", answering(200, servers("a", server("a", "A"), server("a", "B")))::fetchServers);
        // A method reference evaluates answering at once, so the server is running before
        // assertRejected calls fetchServers.
        assertRejected("response_invalid", answering(200, servers("c", server("a", "A")))::fetchServers);
        assertRejected("response_invalid", answering(200, servers("a"))::fetchServers);
        assertRejected("response_invalid", answering(200, servers("-a", server("-a", "A")))::fetchServers);
        assertRejected("response_invalid", answering(200, servers("a", server("a", "x".repeat(49))))::fetchServers);
    }

    @Test
    public void sessionAddressesAreIpOrNothing() throws Exception {
        Session session = answering(200, "{\"subscriptionActive\":true,\"networkAddress\":\"unknown\"}").fetchSession("t");
        assertTrue(session.subscriptionActive);
        // The literal unknown becomes an empty string, an IPv6 address is kept, and a host name is
        // refused.
        assertEquals("", session.networkAddress);
        assertEquals("2001:db8::1", answering(200, "{\"networkAddress\":\"2001:db8::1\"}").fetchSession("t").networkAddress);
        assertRejected("response_invalid", () -> answering(200, "{\"networkAddress\":\"example.org\"}").fetchSession("t"));
    }

    @Test
    public void errorsCarryTheServiceCodeAndStatus() throws Exception {
        try {
            answering(401, "{\"error\":{\"code\":\"unauthorized\"}}").fetchSession("t");
            fail("accepted");
        } catch (ApiException exception) {
            assertEquals("unauthorized", exception.code);
            // The code comes from error.code in the body, and the status comes from the response.
            assertEquals(401, exception.statusCode);
        }
        assertRejected("service_unavailable", answering(503, "")::fetchServers);
        // A 503 and a 302 with no body both map to service_unavailable.
        assertRejected("service_unavailable", answering(302, "")::fetchServers);
        assertRejected("response_invalid", () -> answering(200, "{}").recoverAccount("c"));
        // A bad server id is refused before any request is made.
        assertRejected("server_unavailable", () -> new ApiClient("http://127.0.0.1:1").fetchConfig("t", "k", "Bad Id"));
        // This config answer has an empty dns list and no mtu or persistentKeepalive fields, and
        // it is refused as response_invalid.
        assertRejected("response_invalid", () -> answering(200, "{\"interface\":{\"address\":\"10.0.0.2/32\",\"dns\":[]},"
                + "\"peer\":{\"publicKey\":\"k\",\"endpoint\":\"e:1\",\"allowedIps\":[\"0.0.0.0/0\"]},\"server\":" + server("a", "A") + "}")
                .fetchConfig("t", "k", "auto"));
    }
}
