/*
 * Ends the busy state that MainActivity.startPayment began, then hands the invoice's payUrl to
 * whichever app handles ACTION_VIEW for it.
 */
package common;

import android.content.Intent;
import android.net.Uri;

import app.vpn.tunnel.Payment;
import su.devpool.vpn.MainActivity;

/**
 * Posted on the main thread once an unpaid invoice is stored. Mode 1 releases actionBusy and opens
 * the invoice's payment page.
 */
public final class PaymentRunnable implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final Payment payment;

    public PaymentRunnable(MainActivity activity, int mode, Payment payment) {
        this.activity = activity;
        this.mode = mode;
        this.payment = payment;
    }

    @Override
    public final void run() {
        // Released before the launch, so if starting the page throws, the flag is already clear
        // for the next updateTunnelState.
        activity.actionBusy.set(false);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payment.payUrl)));
    }
}
