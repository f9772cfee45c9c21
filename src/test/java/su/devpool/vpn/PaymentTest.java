/*
 * Robolectric tests of paying for the subscription through the action button and of following the
 * invoice afterwards, against ApiServer. In ApiServer, invoices change only through markPaid,
 * expire and endSubscription. pay starts an invoice and returns its id from storage, and
 * pollMessage then moves the clock and catches the next message the invoice check writes.
 */
package su.devpool.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import app.vpn.tunnel.ApiClient;
import app.vpn.tunnel.VpnState;

public class PaymentTest extends AppTest {
    /** Taps the action button and waits for the payment page to open; gives the invoice id. */
    private String pay() throws Exception {
        // The poll after the status load finds nothing pending.
        advance(300);
        await(() -> !activity.actionBusy.get());
        activity.actionButton.performClick();
        assertFalse(activity.actionButton.isEnabled());
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        // The app keeps the id of the invoice being paid under pending_payment, and ApiServer
        // builds its payUrl as /pay/ plus that id.
        String invoice = stored("pending_payment");
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("/pay/" + invoice));
        assertFalse(activity.actionBusy.get());
        return invoice;
    }

    private String pollMessage(long delay) {
        // Cleared first, so the wait below sees only a message written after the clock moves, not
        // one left from before.
        activity.messageText.setText("");
        advance(delay);
        await(() -> activity.messageText.getText().length() > 0);
        return activity.messageText.getText().toString();
    }

    @Test
    public void payingIsFollowedUntilTheInvoiceIsPaid() throws Exception {
        launch();
        String invoice = pay();
        // Back in the foreground the invoice is still unpaid, and it is asked for again 2.8 s later.
        controller.pause().resume();
        assertEquals("The payment has not arrived yet. Checking again…", pollMessage(300));
        // markPaid turns the invoice paid and makes the subscription active for thirty days from
        // now.
        server.markPaid(invoice);
        advance(2800);
        await(() -> activity.subscription.subscriptionActive && !activity.statusRequested.get());
        assertNull(stored("pending_payment"));
        // OFF rather than LOCKED, since the subscription is active now.
        assertEquals(VpnState.OFF, activity.orbView.mode);
        assertEquals(View.GONE, activity.actionButton.getVisibility());
    }

    @Test
    public void anExpiredOrFailedInvoiceSaysSo() throws Exception {
        launch();
        server.expire(pay());
        controller.pause().resume();
        assertEquals("The invoice has expired. Pay again to activate the subscription.", pollMessage(300));
        assertNull(stored("pending_payment"));
        assertTrue(activity.actionButton.isEnabled());

        // A failed invoice request says why and gives the button back.
        activity.apiClient = new ApiClient(server.url() + "/missing");
        // The request goes to /vpn-api/missing/..., which no ApiServer route matches, so it ends
        // in 404 not_found.
        activity.actionButton.performClick();
        await(() -> activity.actionButton.isEnabled());
        assertEquals("Something went wrong: not_found", activity.messageText.getText().toString());
    }

    @Test
    public void aLapseWhileConnectedTakesTheTunnelDown() throws Exception {
        launch();
        activate();
        connect();
        // Sets subscriptionUntil to 0, so the next session answer says inactive.
        server.endSubscription(stored("access_token"));
        activity.refreshTunnelState();
        await(() -> activity.orbView.mode == VpnState.LOCKED);
        assertTrue(down());
    }
}
