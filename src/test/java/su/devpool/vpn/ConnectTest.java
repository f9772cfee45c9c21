/*
 * Robolectric tests of connecting and disconnecting through the orb, run against ApiServer and
 * ShadowGoBackend. Each test launches and activates the activity through AppTest, then drives it
 * with clicks, permission and consent results or a direct TunnelCommand. It then waits on the
 * activity's fields, and reads the tunnel config from the backend shadow.
 */
package su.devpool.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.wireguard.android.backend.GoBackend;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import app.vpn.tunnel.VpnState;
import core.TunnelCommand;
import stubs.ShadowGoBackend;

public class ConnectTest extends AppTest {
    /**
     * Gives the ShadowGoBackend behind the service's GoBackend. Its config is the one last brought
     * UP, or null once the tunnel is DOWN.
     */
    private ShadowGoBackend backend() {
        return Shadow.extract((GoBackend) activity.tunnelService.backend);
    }

    @Test
    public void theOrbConnectsWithANotificationAndDisconnects() throws Exception {
        launch();
        activate();
        connect();
        // ApiServer's automatic server is the one marked recommended, nl-1, named Amsterdam.
        assertEquals("Connected · Amsterdam", activity.statusText.getText().toString());
        assertEquals(1, backend().config.getPeers().size());
        assertEquals("10.66.0.2/32", backend().config.getInterface().getAddresses().iterator().next().toString());

        // The notification waits for its permission, asked for through notificationPermissionLauncher.
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNull(shadowOf(notifications).getNotification(1701));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Granting on the shadow application does not call the activity back, so the result is
        // delivered by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(shadowOf(notifications).getNotification(1701));

        activity.orbView.performClick();
        await(this::down);
        assertEquals(VpnState.OFF, activity.orbView.mode);
        assertNull(shadowOf(notifications).getNotification(1701));
        assertNull(backend().config);
    }

    @Test
    public void vpnConsentIsAskedForAndARefusalSaysSo() throws Exception {
        launch();
        activate();
        // A non-null prepare result means VpnService.prepare reports that consent is still needed,
        // so the click starts the consent activity for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
        activity.orbView.performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        await(this::down);
        assertEquals("The VPN needs your permission to connect", activity.messageText.getText().toString());

        // The prepare result is still set, so consent is asked for again, and this time it is
        // granted.
        activity.orbView.performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        await(() -> activity.orbView.mode == VpnState.ON);
    }

    @Test
    public void aBackendThatFailsResetsTheScreen() throws Exception {
        launch();
        activate();
        // Set by hand before the command runs, so the later check shows that a failing start
        // clears it.
        activity.connectBusy.set(true);
        activity.tunnelService.executor.execute(new TunnelCommand(activity.tunnelService, 2, null));
        await(() -> "The VPN could not be started".contentEquals(activity.messageText.getText()));
        assertFalse(activity.connectBusy.get());
        assertEquals(VpnState.OFF, activity.orbView.mode);
    }

    @Test
    public void lostConnectivityTriesOneFallbackThenGivesUp() throws Exception {
        // ApiServer answers /offline with 404 not_found, so every connectivity probe fails.
        System.setProperty("devpool.probe.url", server.probeUrl(false));
        launch();
        activate();
        activity.orbView.performClick();
        // The automatic server fails, so the first other server that is not recommended is tried.
        await(() -> activity.pendingConfig != null && activity.pendingConfig.id.equals("de-1"));
        // After de-1 fails too, the attempt ends with no pending config and the tunnel down.
        await(() -> down() && activity.pendingConfig == null);
        assertEquals("Connection lost", activity.messageText.getText().toString());
        assertEquals(VpnState.OFF, activity.orbView.mode);
        assertNull(activity.pendingServer);
    }
}
