/*
 * Checked exception with a message and an optional cause; storage.put can throw it, as
 * ServerSelectRunnable shows.
 */
package app.vpn.tunnel;

public final class ConfigParseException extends Exception {
    public ConfigParseException(String message) {
        super(message);
    }

    public ConfigParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
