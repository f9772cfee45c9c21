/*
 * One holder for two API answers, told apart by what value and payload contain. findServer works
 * only on the server-list form, whose payload is a List of ServerInfo.
 */
package common;

import java.util.List;

import app.vpn.tunnel.ServerInfo;

/**
 * A result of the service API: a registered device (value is its access token, payload its
 * recovery code) or the server list (value is the automatic server's id, payload the list of
 * ServerInfo).
 */
public final class ApiResult {
    public final String value;
    public final int kind;
    public final Object payload;

    public ApiResult(String value, int kind, Object payload) {
        this.value = value;
        this.kind = kind;
        this.payload = payload;
    }

    public ServerInfo findServer(String id) {
        // Casting payload to List fails for a registration result. An id that matches no entry, or
        // a null id, returns null.
        for (Object item : (List) payload) {
            ServerInfo server = (ServerInfo) item;
            if (server.id.equals(id)) {
                return server;
            }
        }
        return null;
    }
}
