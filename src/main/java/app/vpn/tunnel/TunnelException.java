/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package app.vpn.tunnel;

public final class TunnelException extends Exception {
    public TunnelException() {
    }
}
