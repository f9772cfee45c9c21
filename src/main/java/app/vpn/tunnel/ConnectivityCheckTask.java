/*
 * Probes connectivity and posts the outcome to the activity's mainHandler as a
 * TunnelStateRunnable, together with the start time this task was given.
 */
package app.vpn.tunnel;

import java.io.IOException;

import su.devpool.vpn.MainActivity;

import network.NetworkProbe;

public final class ConnectivityCheckTask implements Runnable {
    public final MainActivity activity;
    public final long startedAt;
    public ConnectivityCheckTask(MainActivity activity, long startedAt) {
        this.activity = activity;
        this.startedAt = startedAt;
    }
    // Up to two probe attempts; an HTTP 204 answer counts as working connectivity.
    @Override
    public final void run() {
        MainActivity activity = this.activity;
        boolean success = false;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                if (NetworkProbe.probe() == 204) {
                    success = true;
                    break;
                }
            } catch (IOException ignored) {
            }
        }
        activity.mainHandler.post(new TunnelStateRunnable(activity, startedAt, success));
    }
}
