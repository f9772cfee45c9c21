/*
 * Connects backend tunnel state callbacks to TunnelManager. Each state change is stored on the
 * manager and clears connectedNotified. Notification 1701 is cancelled unless the new state is UP,
 * and a TunnelCommand carrying the state is posted to the main handler.
 */
package app.vpn.tunnel;

import com.wireguard.android.backend.Tunnel;

import core.TunnelCommand;

public final class AppTunnel implements Tunnel {
    public final TunnelManager manager;

    public AppTunnel(TunnelManager manager) {
        this.manager = manager;
    }

    @Override
    public final String getName() {
        return "wgtunnel";
    }

    @Override
    public final void onStateChange(Tunnel.State state) {
        TunnelManager manager = this.manager;
        manager.state = state;
        manager.connectedNotified = false;

        if (state != Tunnel.State.UP) {
            manager.notificationManager.cancel(1701);
        }

        manager.handler.post(new TunnelCommand(this, 3, state));
    }
}
