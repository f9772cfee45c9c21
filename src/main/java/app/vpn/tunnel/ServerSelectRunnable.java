/*
 * Saves a server choice and then applies it in two steps. Mode 0 writes the id under
 * selected_server and posts mode 1 to the activity's main handler; if the write throws, it posts
 * UiUpdateTask mode 9 instead. Mode 1 stores the id on the activity and refreshes the labels. It
 * then either reports the choice or, when reconnect is set, also queues TunnelTaskRunnable mode 0
 * to set the tunnel DOWN and reports a reconnect.
 */
package app.vpn.tunnel;

import android.os.Handler;

import su.devpool.vpn.MainActivity;
import su.devpool.vpn.R;

public final class ServerSelectRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String serverId;
    public final boolean reconnect;

    public ServerSelectRunnable(MainActivity activity, String serverId, boolean reconnect, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.serverId = serverId;
        this.reconnect = reconnect;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                String server = this.serverId;
                boolean reconnect0 = this.reconnect;
                MainActivity activity0 = this.activity;
                Handler handler = activity0.mainHandler;
                try {
                    activity0.storage.put("selected_server", server);
                    handler.post(new ServerSelectRunnable(activity0, server, reconnect0, 1));
                } catch (ConfigParseException e) {
                    handler.post(new UiUpdateTask(activity0, 9));
                }
                break;
            default:
                String server1 = this.serverId;
                MainActivity activity1 = this.activity;
                // The in-memory choice changes only after the write has succeeded, so a failed
                // save leaves selectedServer as it was.
                activity1.selectedServer = server1;
                activity1.updateServerLabels();
                if (this.reconnect) {
                    TunnelManager manager = activity1.tunnelService;
                    manager.executor.execute(new TunnelTaskRunnable(manager, 0));
                    activity1.showMessage(activity1.getString(R.string.status_selected_reconnect));
                } else {
                    activity1.showMessage(activity1.getString(R.string.status_selected));
                }
                break;
        }
    }
}
