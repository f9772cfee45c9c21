/*
 * Names four tunnel states, with ordinals in the order off, loading, on, locked.
 */
package app.vpn.tunnel;

public enum VpnState {
    OFF,
    LOADING,
    ON,
    LOCKED
}
