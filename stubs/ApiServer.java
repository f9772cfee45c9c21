/*
 * Stand-in for the VPN service's HTTP API, which cannot be reached here: a small working server on
 * 127.0.0.1 (JDK HttpServer) with the endpoints the app calls under /vpn-api, holding its own
 * devices, tokens, recovery codes, servers and invoices, and a /generate_204 address for the
 * connectivity probe. Its billing answers unpaid: only a test's own call to markPaid, expire or
 * endSubscription changes an invoice or a subscription; no HTTP call can.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyFormatException;
import com.wireguard.crypto.KeyPair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    private static final long MONTH_SECONDS = 30L * 24 * 3600;

    private static final class Device {
        String token;
        String recoveryCode;
        long subscriptionUntil;
        String address;
    }

    private static final class Invoice {
        String id;
        Device device;
        String status = "active";
        long expiresAt;
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final String peerPublicKey = new KeyPair().getPublicKey().toBase64();
    private final Map<String, Device> devicesByInstall = new HashMap<>();
    private final Map<String, Device> devicesByToken = new HashMap<>();
    private final Map<String, Device> devicesByCode = new HashMap<>();
    private final Map<String, Invoice> invoices = new HashMap<>();
    private final JSONArray servers = new JSONArray();
    private int nextAddress = 2;

    public ApiServer() throws IOException {
        addServer("nl-1", "Amsterdam", "Netherlands", true);
        addServer("de-1", "Frankfurt", "Germany", false);
        addServer("fi-1", "Helsinki", "Finland", false);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL for ApiClient. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/vpn-api";
    }

    /** A probe address that answers 204, or, when working is false, one that does not. */
    public String probeUrl(boolean working) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + (working ? "/generate_204" : "/offline");
    }

    public void stop() {
        server.stop(0);
    }

    /** Test only: the invoice is paid and its device's subscription runs for a month from now. */
    public synchronized void markPaid(String invoiceId) {
        Invoice invoice = invoices.get(invoiceId);
        invoice.status = "paid";
        invoice.device.subscriptionUntil = now() + MONTH_SECONDS;
    }

    /** Test only: the invoice can no longer be paid. */
    public synchronized void expire(String invoiceId) {
        invoices.get(invoiceId).status = "expired";
    }

    /** Test only: the subscription of the device with this token ends now. */
    public synchronized void endSubscription(String accessToken) {
        devicesByToken.get(accessToken).subscriptionUntil = 0;
    }

    private void addServer(String id, String name, String location, boolean recommended) {
        try {
            servers.put(new JSONObject().put("id", id).put("name", name).put("location", location).put("recommended", recommended));
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            answer = route(exchange);
            if (answer == null) {
                status = 204;
            }
        } catch (Failure failure) {
            status = failure.status;
            answer = error(failure.getMessage());
        } catch (JSONException | KeyFormatException exception) {
            status = 400;
            answer = error("request_invalid");
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private synchronized JSONObject route(HttpExchange exchange) throws IOException, Failure, JSONException, KeyFormatException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/generate_204")) {
            return null;
        }
        if (!path.startsWith("/vpn-api/")) {
            throw new Failure(404, "not_found");
        }
        path = path.substring("/vpn-api".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        if (method.equals("POST") && path.equals("/v1/devices")) {
            return register(request.getString("installId"));
        }
        if (method.equals("POST") && path.equals("/v1/devices/recover")) {
            Device device = devicesByCode.get(request.getString("recoveryCode"));
            if (device == null) {
                throw new Failure(404, "recovery_code_unknown");
            }
            devicesByToken.remove(device.token);
            device.token = newToken(device);
            return new JSONObject().put("accessToken", device.token);
        }
        if (method.equals("GET") && path.equals("/v1/servers")) {
            return new JSONObject().put("automaticServerId", automaticServer().getString("id")).put("servers", servers);
        }
        Device device = devicesByToken.get(bearer(exchange));
        if (device == null) {
            throw new Failure(401, "unauthorized");
        }
        if (method.equals("GET") && path.equals("/v1/session")) {
            return new JSONObject()
                    .put("subscriptionActive", active(device))
                    .put("subscriptionUntil", device.subscriptionUntil)
                    .put("networkAddress", exchange.getRemoteAddress().getAddress().getHostAddress())
                    .put("peerConfigured", device.address != null);
        }
        if (method.equals("POST") && path.equals("/v1/config")) {
            return config(device, Key.fromBase64(request.getString("publicKey")), request.getString("serverId"));
        }
        if (method.equals("POST") && path.equals("/v1/invoices")) {
            Invoice invoice = new Invoice();
            invoice.id = randomHex(16);
            invoice.device = device;
            invoice.expiresAt = now() + 900;
            invoices.put(invoice.id, invoice);
            return invoice(invoice);
        }
        if (method.equals("GET") && path.startsWith("/v1/invoices/")) {
            Invoice invoice = invoices.get(path.substring("/v1/invoices/".length()));
            if (invoice == null || invoice.device != device) {
                throw new Failure(404, "invoice_not_found");
            }
            return invoice(invoice);
        }
        throw new Failure(404, "not_found");
    }

    private JSONObject register(String installId) throws JSONException {
        Device device = devicesByInstall.get(installId);
        if (device == null) {
            device = new Device();
            device.recoveryCode = String.join("-", randomHex(3), randomHex(3), randomHex(3), randomHex(3)).toUpperCase();
            devicesByInstall.put(installId, device);
            devicesByCode.put(device.recoveryCode, device);
        } else {
            devicesByToken.remove(device.token);
        }
        device.token = newToken(device);
        return new JSONObject().put("accessToken", device.token).put("recoveryCode", device.recoveryCode);
    }

    private JSONObject config(Device device, Key publicKey, String serverId) throws Failure, JSONException {
        if (!active(device)) {
            throw new Failure(402, "subscription_inactive");
        }
        JSONObject chosen = serverId.equals("auto") ? automaticServer() : null;
        for (int index = 0; chosen == null && index < servers.length(); index++) {
            if (servers.getJSONObject(index).getString("id").equals(serverId)) {
                chosen = servers.getJSONObject(index);
            }
        }
        if (chosen == null) {
            throw new Failure(404, "server_unavailable");
        }
        if (device.address == null) {
            device.address = "10.66.0." + nextAddress++ + "/32";
        }
        JSONObject tunnelInterface = new JSONObject()
                .put("address", device.address)
                .put("dns", new JSONArray().put("10.66.0.1"))
                .put("mtu", 1280);
        JSONObject peer = new JSONObject()
                .put("publicKey", peerPublicKey)
                .put("endpoint", "127.0.0.1:51820")
                .put("allowedIps", new JSONArray().put("0.0.0.0/0"))
                .put("persistentKeepalive", 25);
        return new JSONObject().put("interface", tunnelInterface).put("peer", peer).put("server", chosen)
                .put("subscriptionUntil", device.subscriptionUntil);
    }

    private JSONObject invoice(Invoice invoice) throws JSONException {
        return new JSONObject()
                .put("paymentId", invoice.id)
                .put("status", invoice.status)
                .put("amountRub", "100.00")
                .put("payUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/pay/" + invoice.id)
                .put("expiresAt", invoice.expiresAt)
                .put("subscriptionUntil", invoice.device.subscriptionUntil);
    }

    private JSONObject automaticServer() throws JSONException {
        for (int index = 0; index < servers.length(); index++) {
            if (servers.getJSONObject(index).getBoolean("recommended")) {
                return servers.getJSONObject(index);
            }
        }
        return servers.getJSONObject(0);
    }

    private String newToken(Device device) {
        String token = randomHex(24);
        devicesByToken.put(token, device);
        return token;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static boolean active(Device device) {
        return device.subscriptionUntil > now();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte value : data) {
            hex.append(String.format("%02x", value));
        }
        return hex.toString();
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code));
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
