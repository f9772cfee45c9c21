/*
 * Applies the results of a session refresh on the main thread. It clears statusRequested, stores
 * the session, server list and selection on the activity, and refreshes the labels and tunnel
 * state.
 */
package app.vpn.tunnel;

import android.os.Handler;

import com.wireguard.android.backend.Tunnel;

import su.devpool.vpn.MainActivity;

import common.ApiResult;

public final class SessionApplyTask implements Runnable {
    public final MainActivity activity;
    public final Session session;
    public final ApiResult serverList;
    public final String selectedServerId;
    public SessionApplyTask(MainActivity activity, Session session, ApiResult serverList, String selectedServerId) {
        this.activity = activity;
        this.session = session;
        this.serverList = serverList;
        this.selectedServerId = selectedServerId;
    }
    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Session session = this.session;
        ApiResult serverList = this.serverList;
        String selectedServerId = this.selectedServerId;
        activity.statusRequested.set(false);
        activity.subscription = session;
        activity.serverList = serverList;
        activity.selectedServer = selectedServerId;
        activity.updateServerLabels();
        // If the subscription has lapsed while the tunnel is UP, TunnelTaskRunnable kind 0 is
        // queued on the tunnel service's executor before updateTunnelState runs.
        if (!session.subscriptionActive && activity.tunnelService.state == Tunnel.State.UP) {
            TunnelManager service = activity.tunnelService;
            TunnelTaskRunnable task = new TunnelTaskRunnable(service, 0);
            service.executor.execute(task);
        }
        activity.updateTunnelState();
        // While the activity is started, any queued paymentPollTask is replaced by one due in 300
        // ms, so repeated refreshes do not stack polls.
        if (activity.started) {
            Handler handler = activity.mainHandler;
            UiUpdateTask paymentPollTask = activity.paymentPollTask;
            handler.removeCallbacks(paymentPollTask);
            handler.postDelayed(paymentPollTask, 300L);
        }
    }
}
