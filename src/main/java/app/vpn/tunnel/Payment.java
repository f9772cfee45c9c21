/*
 * Holds one invoice's paymentId, status, amountRub and payment page address as immutable strings,
 * set once at construction.
 */
package app.vpn.tunnel;

/**
 * An invoice. payUrl is null when the service sent none.
 */
public final class Payment {
    public final String paymentId;
    public final String status;
    public final String amountRub;
    public final String payUrl;

    public Payment(String paymentId, String status, String amountRub, String payUrl) {
        this.paymentId = paymentId;
        this.status = status;
        this.amountRub = amountRub;
        this.payUrl = payUrl;
    }
}
