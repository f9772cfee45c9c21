/*
 * Robolectric tests of the first start against ApiServer: registering a device, loading the status
 * and server list, recovering a rejected token and checking the stored server choice. Each test
 * launches the activity and changes server or storage state. It then calls refreshTunnelState and
 * waits until statusRequested is false before reading the screen.
 */
package su.devpool.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import app.vpn.tunnel.ApiClient;
import app.vpn.tunnel.VpnState;

public class StartTest extends AppTest {
    @Test
    public void firstStartRegistersAndShowsTheLockedStatus() throws Exception {
        launch();
        assertNotNull(stored("access_token"));
        // ApiServer builds the code from four groups of 3 random bytes, each 6 hex digits,
        // upper-cased and joined by dashes.
        assertTrue(stored("recovery_code").matches("[0-9A-F]{6}(-[0-9A-F]{6}){3}"));
        // A new device has subscriptionUntil 0, so the session says inactive.
        assertEquals(VpnState.LOCKED, activity.orbView.mode);
        assertEquals("Subscription inactive", activity.statusText.getText().toString());
        assertEquals("Server: Automatic", activity.serverLabel.getText().toString());
        assertEquals(View.GONE, activity.progressView.getVisibility());
        assertEquals(View.VISIBLE, activity.actionButton.getVisibility());

        // Locked: the orb says why and does not connect.
        activity.orbView.performClick();
        assertEquals("Pay for the subscription to connect", activity.messageText.getText().toString());
        assertTrue(down());
    }

    @Test
    public void aRejectedTokenIsRecoveredOnceWithTheStoredCode() throws Exception {
        launch();
        String oldToken = stored("access_token");
        // ApiServer's recovery gives the device a new token and drops the old one, so a token
        // taken before this call now gets 401 unauthorized.
        activity.apiClient.recoverAccount(stored("recovery_code"));
        activity.refreshTunnelState();
        await(() -> !activity.statusRequested.get());
        assertNotEquals(oldToken, stored("access_token"));
        assertEquals("", activity.messageText.getText().toString());
        assertEquals(VpnState.LOCKED, activity.orbView.mode);

        // Without a stored code the rejection shows as an error.
        activity.apiClient.recoverAccount(stored("recovery_code"));
        activity.storage.remove("recovery_code");
        activity.refreshTunnelState();
        await(() -> !activity.statusRequested.get());
        assertEquals("Something went wrong: TunnelException", activity.messageText.getText().toString());
    }

    @Test
    public void anUnreachableServiceShowsItsErrorAndTheOrbAsksAgain() throws Exception {
        System.setProperty("devpool.api.url", "http://127.0.0.1:1/vpn-api");
        launch();
        // OFF, not LOCKED, since no status could be loaded.
        assertEquals("Something went wrong: network_unavailable", activity.messageText.getText().toString());
        assertEquals(VpnState.OFF, activity.orbView.mode);

        activity.apiClient = new ApiClient(server.url());
        // With no status loaded, a click loads it again.
        activity.orbView.performClick();
        await(() -> activity.subscription != null);
        assertEquals(VpnState.LOCKED, activity.orbView.mode);
    }

    @Test
    public void theStoredServerChoiceIsCheckedAgainstTheList() throws Exception {
        launch();
        // Each row holds the stored id, the label expected after reload and the stored id expected
        // afterwards. gone-1 is not in ApiServer's nl-1, de-1, fi-1 list, so it shows Automatic
        // and is removed. Bad Id also shows Automatic but stays stored.
        String[][] cases = {{"de-1", "Frankfurt", "de-1"}, {"gone-1", "Automatic", null}, {"Bad Id", "Automatic", "Bad Id"}};
        for (String[] choice : cases) {
            activity.storage.put("selected_server", choice[0]);
            activity.refreshTunnelState();
            await(() -> !activity.statusRequested.get());
            assertEquals("Server: " + choice[1], activity.serverLabel.getText().toString());
            assertEquals(choice[2], stored("selected_server"));
        }
    }
}
