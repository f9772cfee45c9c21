/*
 * Runs one of two tunnel tasks, chosen by mode. Mode 0 asks the backend to set the tunnel DOWN
 * and, if that throws, posts mode 1 to the main handler. Any other mode handles that failure on
 * the attached activity, if there is one.
 */
package app.vpn.tunnel;

import com.wireguard.android.backend.Tunnel;

import su.devpool.vpn.MainActivity;
import su.devpool.vpn.R;

public final class TunnelTaskRunnable implements Runnable {
    public final int mode;
    public final TunnelManager manager;

    public TunnelTaskRunnable(TunnelManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                TunnelManager manager = this.manager;
                Tunnel.State tunnelState = Tunnel.State.DOWN;
                try {
                    manager.backend.setState(manager.tunnelCallback, tunnelState, null);
                } catch (Exception e) {
                    manager.handler.post(new TunnelTaskRunnable(manager, 1));
                }
                break;
            default:
                MainActivity activity = this.manager.activity;
                if (activity != null) {
                    // Incrementing requestCounter makes pending TunnelStateRunnables from the
                    // earlier attempt stop at their id check. The pending server and config are
                    // dropped and connectBusy is released, so a new connect can start.
                    activity.requestCounter++;
                    activity.pendingServer = null;
                    activity.pendingConfig = null;
                    activity.connectBusy.set(false);
                    activity.showMessage(activity.getString(R.string.vpn_connect_failed));
                    activity.updateTunnelState();
                }
                break;
        }
    }
}
