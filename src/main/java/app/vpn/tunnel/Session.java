/*
 * Immutable snapshot of the account: whether the subscription is active, subscriptionUntil and
 * networkAddress. MainActivity reads it to choose the orb state and the pay button.
 */
package app.vpn.tunnel;

/**
 * The account status that /v1/session returns. networkAddress is empty when the service gave none.
 */
public final class Session {
    public final boolean subscriptionActive;
    public final long subscriptionUntil;
    public final String networkAddress;

    public Session(boolean subscriptionActive, long subscriptionUntil, String networkAddress) {
        this.subscriptionActive = subscriptionActive;
        this.subscriptionUntil = subscriptionUntil;
        this.networkAddress = networkAddress;
    }
}
