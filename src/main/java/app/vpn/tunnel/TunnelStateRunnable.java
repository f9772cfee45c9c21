/*
 * Follows up a connect attempt when connected is true, or a connection that is gone when it is
 * false. It acts only while sessionId still equals the activity's requestCounter and the manager
 * reports UP, so runnables from a superseded attempt do nothing. When connected, it shows the
 * connected UI, sets connectedNotified and posts the notification, first asking for
 * POST_NOTIFICATIONS on API 33 and above. Otherwise it may choose a fallback server in auto mode,
 * and then queues a DOWN request in either case.
 */
package app.vpn.tunnel;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.wireguard.android.backend.Tunnel;

import java.util.Iterator;
import java.util.List;

import androidx.core.content.ContextCompat;

import common.ApiResult;
import su.devpool.vpn.MainActivity;
import su.devpool.vpn.R;

public final class TunnelStateRunnable implements Runnable {
    public final MainActivity activity;
    public final long sessionId;
    public final boolean connected;

    public TunnelStateRunnable(MainActivity activity, long sessionId, boolean connected) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.connected = connected;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        long counter = sessionId;
        boolean isConnected = connected;
        // TunnelTaskRunnable's failure path increments requestCounter. Runnables built with the
        // older value then fall through this check.
        if (counter == activity.requestCounter && activity.tunnelService.state == Tunnel.State.UP) {
            if (isConnected) {
                activity.connectBusy.set(false);
                activity.orbView.setMode(VpnState.ON);
                activity.orbView.setContentDescription(activity.getString(R.string.status_connected));
                ServerInfo config = activity.pendingConfig;
                // pendingConfig names the server that was actually used. When it is null, the
                // selected server's name is shown instead.
                String name = config == null ? activity.getSelectedServerName() : config.name;
                activity.setStatusText(name, R.string.status_connected);
                activity.cardView.getBackground().mutate().setTint(activity.getColor(R.color.connected));
                TunnelManager service = activity.tunnelService;
                // Read again although the outer test saw UP, because state is volatile and a
                // callback may change it in between.
                if (service.state == Tunnel.State.UP) {
                    service.connectedNotified = true;
                }
                // Without the runtime permission on API 33 and above, the launcher asks first and
                // the notification is left to the permission result.
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                } else {
                    activity.tunnelService.showConnectedNotification();
                }
            } else {
                ServerInfo fallback = null;
                // A fallback is searched for only in auto mode and only while skipPrompt is false.
                // It is set below once a fallback is picked, so the search is skipped while it
                // stays set.
                if ("auto".equals(activity.selectedServer) && !activity.skipPrompt) {
                    ApiResult configs = activity.serverList;
                    if (configs != null) {
                        ServerInfo config2 = activity.pendingConfig;
                        // The server that just failed is excluded, and so are servers marked
                        // recommended. Among the rest, catalog order decides.
                        String key = config2 == null ? "" : config2.id;
                        Iterator iterator = ((List) configs.payload).iterator();
                        // Example: for a catalog [A recommended, B, C] where B just failed, A is
                        // skipped as recommended, B as the failed one, and C is chosen. With no
                        // pendingConfig the key is empty, so only recommended entries are skipped.
                        while (iterator.hasNext()) {
                            ServerInfo serverConfig = (ServerInfo) iterator.next();
                            if (!serverConfig.id.equals(key) && !serverConfig.recommended) {
                                fallback = serverConfig;
                                break;
                            }
                        }
                    }
                }
                // A chosen fallback becomes pendingServer and gets a retry status. With no
                // fallback the user sees the lost message instead.
                if (fallback != null) {
                    activity.skipPrompt = true;
                    activity.pendingServer = fallback.id;
                    activity.setStatusText(fallback.name, R.string.status_retry);
                } else {
                    activity.showMessage(activity.getString(R.string.status_lost));
                }
                TunnelManager manager = activity.tunnelService;
                // Both branches end by asking the backend, on the executor, to set the tunnel
                // DOWN.
                manager.executor.execute(new TunnelTaskRunnable(manager, 0));
            }
        }
    }
}
