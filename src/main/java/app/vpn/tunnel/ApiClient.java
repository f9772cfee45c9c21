/*
 * Talks JSON over HTTP to a remote service for device registration, account recovery, session
 * status, the server list, tunnel configuration and invoices, and validates what comes back before
 * building value objects. Each request method builds an optional JSON payload and hands it to
 * sendRequest. sendRequest opens one connection per call, reads at most 1 MiB through
 * readAllBytes, parses the body with parseJson and turns non-2xx statuses into ApiException. The
 * static helpers requireString, parseServer and parseStringList then reject missing, blank or
 * out-of-range fields with the code response_invalid. The only instance state is the final base
 * URL.
 */
package app.vpn.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.ApiResult;

public final class ApiClient {
    /**
     * Connect and read timeouts in milliseconds. A stalled connect or read ends in an IOException,
     * which sendRequest reports as network_unavailable.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 22_000;
    /**
     * Response bodies are capped at 1,048,576 bytes, and readAllBytes checks the cap while it
     * reads.
     */
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    /**
     * Each request path, which starts with a slash, is appended to this by plain concatenation, so
     * a trailing slash here would produce a double slash.
     */
    public final String baseUrl;

    public ApiClient() {
        baseUrl = "https://service.example/vpn-api";
    }

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Registers a new install without a bearer token and packs the access token and recovery code
     * from the response into an ApiResult. If either field is missing or blank, the call throws
     * response_invalid.
     */
    public ApiResult registerDevice(String installId, String deviceName) throws ApiException {
        JSONObject payload = new JSONObject();
        try {
            payload.put("installId", installId);
            payload.put("deviceName", deviceName);
        } catch (JSONException exception) {
            throw new ApiException("request_invalid", exception);
        }
        JSONObject response = sendRequest("POST", "/v1/devices", null, payload);
        return new ApiResult(
            requireString(response, "accessToken"),
            4,
            requireString(response, "recoveryCode")
        );
    }

    /**
     * Exchanges a recovery code for a fresh access token, without sending any bearer token.
     */
    public String recoverAccount(String recoveryCode) throws ApiException {
        JSONObject payload = new JSONObject();
        try {
            payload.put("recoveryCode", recoveryCode);
        } catch (JSONException exception) {
            throw new ApiException("request_invalid", exception);
        }
        JSONObject response = sendRequest("POST", "/v1/devices/recover", null, payload);
        return requireString(response, "accessToken");
    }

    public Session fetchSession(String accessToken) throws ApiException {
        JSONObject response = sendRequest("GET", "/v1/session", accessToken, null);
        response.optBoolean("peerConfigured", false);
        String networkAddress = response.optString("networkAddress", "").trim();
        if (networkAddress.isEmpty() || "unknown".equals(networkAddress)) {
            networkAddress = "";
        } else if (networkAddress.length() > 45 || !networkAddress.matches("[0-9A-Fa-f:.]+")) {
            throw new ApiException("response_invalid", 0);
        }
        // Missing subscription fields fall back to false and 0 through optBoolean and optLong.
        return new Session(
            response.optBoolean("subscriptionActive"),
            response.optLong("subscriptionUntil"),
            networkAddress
        );
    }

    /**
     * Loads the server list without a token. The list must hold 1 to 64 objects with distinct ids,
     * each accepted by parseServer, and automaticServerId must name one of them. Any breach throws
     * response_invalid. The result pairs that id with an unmodifiable list in response order.
     */
    public ApiResult fetchServers() throws ApiException {
        JSONObject response = sendRequest("GET", "/v1/servers", null, null);
        String automaticServerId = requireString(response, "automaticServerId");
        JSONArray values = response.optJSONArray("servers");
        if (values == null || values.length() == 0 || values.length() > 64) {
            throw new ApiException("response_invalid", 0);
        }
        List<ServerInfo> servers = new ArrayList<>();
        // add returns false for an id already seen, which rejects a list in which two entries
        // share an id.
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value == null) {
                throw new ApiException("response_invalid", 0);
            }
            ServerInfo server = parseServer(value);
            if (!ids.add(server.id)) {
                throw new ApiException("response_invalid", 0);
            }
            servers.add(server);
        }
        if (!ids.contains(automaticServerId)) {
            throw new ApiException("response_invalid", 0);
        }
        return new ApiResult(automaticServerId, 5, Collections.unmodifiableList(servers));
    }

    /**
     * The server id is checked before any network call. It must be auto, or 1 to 32 lowercase
     * letters, digits and inner hyphens. For example, de-1 passes, while -de or De fails with
     * server_unavailable. The response must contain interface, peer and server objects. The
     * address, dns, peer key, endpoint and allowedIps fields are required, while mtu and
     * persistentKeepalive default to 1280 and 25.
     */
    public TunnelConfig fetchConfig(String accessToken, String publicKey, String serverId) throws ApiException {
        if (serverId == null || !serverId.matches("(?:auto|[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?)")) {
            throw new ApiException("server_unavailable", 0);
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("publicKey", publicKey);
            payload.put("serverId", serverId);
        } catch (JSONException exception) {
            throw new ApiException("request_invalid", exception);
        }
        JSONObject response = sendRequest("POST", "/v1/config", accessToken, payload);
        JSONObject wireguardInterface = response.optJSONObject("interface");
        JSONObject peer = response.optJSONObject("peer");
        if (wireguardInterface == null || peer == null) {
            throw new ApiException("response_invalid", 0);
        }
        JSONObject server = response.optJSONObject("server");
        if (server == null) {
            throw new ApiException("response_invalid", 0);
        }
        response.optLong("subscriptionUntil", 0L);
        return new TunnelConfig(
            requireString(wireguardInterface, "address"),
            parseStringList(wireguardInterface.optJSONArray("dns")),
            wireguardInterface.optInt("mtu", 1280),
            requireString(peer, "publicKey"),
            requireString(peer, "endpoint"),
            parseStringList(peer.optJSONArray("allowedIps")),
            peer.optInt("persistentKeepalive", 25),
            parseServer(server)
        );
    }

    /**
     * Sends one request and returns the parsed body. Redirects are not followed, so a 3xx status
     * ends in the non-2xx branch. For statuses of 400 and above the error stream is read. A
     * non-2xx status throws ApiException with the HTTP status and error.code from the body, or
     * service_unavailable when that is missing. I/O and JSON failures become network_unavailable,
     * so an oversized or non-JSON error body loses its status.
     */
    public JSONObject sendRequest(
        String method,
        String path,
        String accessToken,
        JSONObject payload
    ) throws ApiException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (payload != null) {
                // The fixed length must come from the UTF-8 bytes rather than the string length,
                // because non-ASCII characters take more than one byte.
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            // An empty or absent body parses to an empty object. So a 204 yields an empty
            // JSONObject, and an error without a body falls back to service_unavailable.
            JSONObject response = parseJson(readAllBytes(
                status >= 400 ? connection.getErrorStream() : connection.getInputStream()
            ));
            if (status < 200 || status >= 300) {
                JSONObject error = response.optJSONObject("error");
                throw new ApiException(error != null ? error.optString("code", "service_unavailable") : "service_unavailable", status);
            }
            return response;
        } catch (ApiException exception) {
            throw exception;
        } catch (IOException | JSONException exception) {
            throw new ApiException("network_unavailable", exception);
        } finally {
            // Disconnecting in finally releases the connection on success and on every failure
            // path.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Empty input maps to an empty object instead of a parse error. Anything else must be a JSON
     * object, so a top-level array throws JSONException.
     */
    public static JSONObject parseJson(byte[] data) throws JSONException {
        if (data.length == 0) return new JSONObject();
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * paymentId and status are required, and amountRub defaults to empty. payUrl is null both when
     * the field is absent and when it is explicitly JSON null.
     */
    public static Payment parsePayment(JSONObject response) throws ApiException {
        String paymentId = requireString(response, "paymentId");
        String status = requireString(response, "status");
        String amountRub = response.optString("amountRub", "");
        String payUrl = response.isNull("payUrl") ? null : response.optString("payUrl", null);
        response.optLong("expiresAt", 0L);
        response.optLong("subscriptionUntil", 0L);
        return new Payment(paymentId, status, amountRub, payUrl);
    }

    /**
     * Reads the stream to its end and then closes it; a null stream gives an empty array. The
     * running total is checked before each write, so a body of 1,048,577 bytes fails with
     * IOException, even after earlier chunks were accepted.
     */
    public static byte[] readAllBytes(InputStream input) throws IOException {
        if (input == null) return new byte[0];
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            int total = 0;
            while ((count = source.read(buffer)) != -1) {
                total += count;
                if (total > MAX_RESPONSE_BYTES) throw new IOException("response_too_large");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Returns the trimmed text of a field. Missing or whitespace-only values throw
     * response_invalid. optString also converts non-string values, so a number 5 comes back as the
     * text 5.
     */
    public static String requireString(JSONObject value, String field) throws ApiException {
        String result = value.optString(field, "").trim();
        if (result.isEmpty()) throw new ApiException("response_invalid", 0);
        return result;
    }

    /**
     * The id must match the same 1-to-32-character pattern that fetchConfig checks on requests,
     * except that auto is not allowed. After trimming, name may be at most 48 characters and
     * location at most 64. recommended defaults to false.
     */
    public static ServerInfo parseServer(JSONObject value) throws ApiException {
        String id = requireString(value, "id");
        String name = requireString(value, "name");
        String location = requireString(value, "location");
        if (
            !id.matches("[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?")
                || name.length() > 48
                || location.length() > 64
        ) {
            throw new ApiException("response_invalid", 0);
        }
        return new ServerInfo(id, name, location, value.optBoolean("recommended"));
    }

    /**
     * A missing array, an empty array or any blank element throws response_invalid. Otherwise each
     * element is returned trimmed, in order, in an unmodifiable list.
     */
    public static List<String> parseStringList(JSONArray values) throws ApiException {
        if (values == null || values.length() == 0) throw new ApiException("response_invalid", 0);
        List<String> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            String value = values.optString(index, "").trim();
            if (value.isEmpty()) throw new ApiException("response_invalid", 0);
            result.add(value);
        }
        return Collections.unmodifiableList(result);
    }
}
