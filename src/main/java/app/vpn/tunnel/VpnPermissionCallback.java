/*
 * Handles activity results, with the mode setting what the result means. Mode 0 takes a Boolean
 * permission answer and, if it is true, posts the connected notification. Any other mode takes the
 * VPN consent ActivityResult and resumes the connect that DeferredActionRunnable parked in
 * tunnelConfig.
 */
package app.vpn.tunnel;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.wireguard.config.Config;

import core.TunnelCommand;
import su.devpool.vpn.MainActivity;
import su.devpool.vpn.R;

public final class VpnPermissionCallback implements ActivityResultCallback {
    public final int mode;
    public final MainActivity activity;

    public VpnPermissionCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                if (((Boolean) result)) {
                    activity.tunnelService.showConnectedNotification();
                }
                break;
            default:
                ActivityResult activityResult = (ActivityResult) result;
                Config deferredConfig = activity.tunnelConfig;
                // Cleared before the result is checked, so this Config is never picked up by a
                // later result.
                activity.tunnelConfig = null;
                if (activityResult.getResultCode() == Activity.RESULT_OK && deferredConfig != null) {
                    activity.setStatusText(null, R.string.status_connecting);
                    activity.orbView.setMode(VpnState.LOADING);
                    TunnelManager service = activity.tunnelService;
                    service.executor.execute(new TunnelCommand(service, 2, deferredConfig));
                } else {
                    // Consent was granted but no Config was waiting. connectBusy is released first
                    // so toggleConnection can start the connect flow over.
                    if (activityResult.getResultCode() == Activity.RESULT_OK) {
                        activity.connectBusy.set(false);
                        activity.toggleConnection();
                    } else {
                        // Any other result code: the busy flag and the pending server are dropped,
                        // and the user is told that VPN permission is needed.
                        activity.connectBusy.set(false);
                        activity.pendingConfig = null;
                        activity.showMessage(activity.getString(R.string.vpn_permission));
                        activity.updateTunnelState();
                    }
                }
                break;
        }
    }
}
