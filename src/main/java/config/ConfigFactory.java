/*
 * Turns the device's base64 private key and the service's TunnelConfig into a WireGuard Config
 * with one interface and one peer. It uses the library's parse methods so that malformed text is
 * caught in one place.
 */
package config;

import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;

import app.vpn.tunnel.ConfigParseException;
import app.vpn.tunnel.TunnelConfig;

/**
 * Builds the WireGuard Config from the device's private key and the settings the service sent.
 */
public final class ConfigFactory {
    private ConfigFactory() {
    }

    public static Config build(String privateKeyBase64, TunnelConfig settings) throws ConfigParseException {
        try {
            Interface tunnelInterface = new Interface.Builder()
                    .parsePrivateKey(privateKeyBase64)
                    .parseAddresses(settings.address)
                    .parseDnsServers(String.join(",", settings.dns))
                    .setMtu(settings.mtu)
                    .build();
            Peer peer = new Peer.Builder()
                    .parsePublicKey(settings.peerPublicKey)
                    .parseEndpoint(settings.endpoint)
                    .parseAllowedIPs(String.join(",", settings.allowedIps))
                    .setPersistentKeepalive(settings.persistentKeepalive)
                    .build();
            return new Config.Builder().setInterface(tunnelInterface).addPeer(peer).build();
        } catch (BadConfigException exception) {
            // Any parse or build failure from either builder is rethrown as config_invalid, with
            // the library error kept as the cause.
            throw new ConfigParseException("config_invalid", exception);
        }
    }
}
