/*
 * Serves two steps of a connection. On a worker it asks the WireGuard backend to bring the tunnel
 * up with a prepared Config, and on the main thread it reacts to the backend's new state. UP
 * starts a connectivity check, while any other state either starts the queued fallback server or
 * settles the screen into idle. target and arg are untyped, so each mode must be given the types
 * its branch casts to.
 */
package core;

import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import app.vpn.tunnel.AppTunnel;
import app.vpn.tunnel.ConnectivityCheckTask;
import app.vpn.tunnel.TunnelManager;
import app.vpn.tunnel.TunnelTaskRunnable;
import su.devpool.vpn.MainActivity;

/**
 * Mode 2 runs on the executor with a TunnelManager and a Config: it asks the backend to bring the
 * tunnel UP, and a failure posts TunnelTaskRunnable 1. Mode 3 runs on the main thread with the
 * AppTunnel and the new Tunnel.State, and applies that state to the attached activity.
 */
public final class TunnelCommand implements Runnable {
    public final Object target;
    public final int mode;
    public final Object arg;

    public TunnelCommand(Object target, int mode, Object arg) {
        this.target = target;
        this.mode = mode;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // Any mode other than 2 takes the state-change path.
        if (mode == 2) {
            TunnelManager manager = (TunnelManager) target;
            try {
                // Any failure, including a rejected config, is sent back to the main thread
                // instead of escaping the worker.
                manager.backend.setState(manager.tunnelCallback, Tunnel.State.UP, (Config) arg);
            } catch (Exception e) {
                manager.handler.post(new TunnelTaskRunnable(manager, 1));
            }
            return;
        }
        MainActivity activity = ((AppTunnel) target).manager.activity;
        // No screen is attached, for example after it was destroyed, so the state change is not
        // shown anywhere.
        if (activity == null) {
            return;
        }
        if (arg == Tunnel.State.UP) {
            // The probe result only counts while requestCounter is unchanged.
            activity.executor.execute(new ConnectivityCheckTask(activity, activity.requestCounter));
        } else if (activity.pendingServer != null) {
            // A fallback server was picked when connectivity was lost: connect to it now.
            String server = activity.pendingServer;
            activity.pendingServer = null;
            // connectTo expects connectBusy to be held already, so it is taken here as
            // toggleConnection would take it.
            activity.connectBusy.set(true);
            activity.connectTo(server);
        } else {
            activity.connectBusy.set(false);
            // Clearing pendingConfig and connectBusy lets updateTunnelState show the idle orb and
            // the chosen server again.
            activity.pendingConfig = null;
            activity.updateTunnelState();
        }
    }
}
