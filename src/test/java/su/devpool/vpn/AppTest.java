/*
 * Base for the app tests. Each test gets a fresh local API service, and the app's API and probe
 * addresses are pointed at it through system properties before launch. Helpers run the main looper
 * while worker threads finish.
 */
package su.devpool.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import com.wireguard.android.backend.Tunnel;

import app.vpn.tunnel.VpnState;
import stubs.ApiServer;

/** Starts the API stand-in, points the app at it and drives MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        // Set before launch because MainActivity reads the API address only once, in onCreate.
        System.setProperty("devpool.api.url", server.url());
        System.setProperty("devpool.probe.url", server.probeUrl(true));
        // VPN consent was given before, unless a test asks for the consent screen.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the app and waits for its first status load. */
    protected void launch() {
        // setup runs create, start and resume, and the test then waits for the first status load
        // to end.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await(() -> !activity.statusRequested.get());
    }

    /** Runs the main looper until the condition holds, letting the worker threads run between rounds. */
    protected void await(BooleanSupplier condition) {
        // Gives up after 15 s and puts the shown status and message into the error.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; status: " + activity.statusText.getText() + ", message: " + activity.messageText.getText());
            }
            try {
                // The pause lets executor threads progress, and idle then runs what they posted to
                // the main looper.
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void advance(long millis) {
        // Runs the main-looper tasks due within millis, so advance(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected String stored(String key) throws Exception {
        return activity.storage.get(key);
    }

    /** Pays through the stand-in's billing, as only a test may, and reloads the status. */
    protected void activate() throws Exception {
        // Creates an invoice through the API client directly and marks it paid on the local
        // service, then reloads so the subscription shows as active.
        JSONObject invoice = activity.apiClient.sendRequest("POST", "/v1/invoices", stored("access_token"), new JSONObject());
        server.markPaid(invoice.getString("paymentId"));
        activity.refreshTunnelState();
        await(() -> !activity.statusRequested.get());
    }

    /** Taps the orb and waits until the tunnel is up and checked. */
    protected void connect() {
        activity.orbView.performClick();
        await(() -> activity.orbView.mode == VpnState.ON);
    }

    protected boolean down() {
        VpnState shown = activity.orbView.mode;
        // Down means the backend reports DOWN and the orb shows an idle state, OFF or LOCKED.
        return activity.tunnelService.state == Tunnel.State.DOWN && (shown == VpnState.OFF || shown == VpnState.LOCKED);
    }
}
