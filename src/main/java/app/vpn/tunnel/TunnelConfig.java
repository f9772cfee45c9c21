/*
 * Immutable WireGuard settings for one server. ConfigFactory joins the dns and allowedIps lists
 * with commas and passes every field to the WireGuard builders, and server names the server these
 * settings belong to.
 */
package app.vpn.tunnel;

import java.util.List;

/**
 * The WireGuard settings that /v1/config returns for one server.
 */
public final class TunnelConfig {
    public final String address;
    /**
     * The lists are kept as the caller passed them, not copied.
     */
    public final List<String> dns;
    public final int mtu;
    public final String peerPublicKey;
    public final String endpoint;
    public final List<String> allowedIps;
    public final int persistentKeepalive;
    public final ServerInfo server;

    public TunnelConfig(String address, List<String> dns, int mtu, String peerPublicKey, String endpoint,
            List<String> allowedIps, int persistentKeepalive, ServerInfo server) {
        this.address = address;
        this.dns = dns;
        this.mtu = mtu;
        this.peerPublicKey = peerPublicKey;
        this.endpoint = endpoint;
        this.allowedIps = allowedIps;
        this.persistentKeepalive = persistentKeepalive;
        this.server = server;
    }
}
