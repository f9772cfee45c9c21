/*
 * Runs one of two deferred steps on MainActivity, chosen by mode. Mode 0 shows a dialog with the
 * network address, a fixed message and the stored recovery code. It offers a server-info entry
 * dialog and, only when a code exists, a second action. Mode 1 records the pending server. It then
 * either starts the tunnel at once or parks the Config on the activity and launches the system VPN
 * consent request.
 */
package app.vpn.tunnel;

import android.content.Intent;
import android.net.VpnService;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.wireguard.config.Config;

import core.TunnelCommand;
import su.devpool.vpn.MainActivity;
import su.devpool.vpn.R;

/**
 * The fields are untyped, and each mode casts them to its own types. Mode 0 expects MainActivity,
 * a String or null, and a String. Mode 1 expects MainActivity, TunnelConfig and Config. A
 * mismatch fails with ClassCastException when run.
 */
public final class DeferredActionRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;
    public final Object extra;

    public DeferredActionRunnable(Object target, Object payload, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity activity = (MainActivity) target;
                String recoveryCode = (String) payload;
                // Only the message text uses the dash. The button check below still tests the
                // original value, so a null code still gets no second button.
                String shownCode = recoveryCode == null ? "—" : recoveryCode;
                String networkAddress = (String) extra;
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
                dialogBuilder.setTitle(R.string.server_select_title);
                dialogBuilder.setMessage(activity.getString(R.string.server_add_error, networkAddress) + "\n\n" + activity.getString(R.string.server_add_message) + "\n\n" + shownCode);
                dialogBuilder.setNegativeButton(2131689524, null);
                dialogBuilder.setNeutralButton(R.string.server_info_apply, new ServerInputDialogListener(activity));
                // The second button and its listener are added only when a recovery code is stored.
                if (recoveryCode != null) {
                    dialogBuilder.setPositiveButton(2131689526, new DialogClickListener(activity, recoveryCode, 1));
                }
                dialogBuilder.show();
                break;
            case 1:
                MainActivity activity1 = (MainActivity) target;
                TunnelConfig settings = (TunnelConfig) payload;
                // Set before the consent check so the chosen server is known whether the tunnel
                // starts now or after the permission result. TunnelStateRunnable later reads it
                // for the connected label.
                activity1.pendingConfig = settings.server;
                Intent permissionIntent = VpnService.prepare(activity1);
                Config config = (Config) extra;

                // VpnService.prepare returns null when consent is already held. In that case the
                // Config goes straight to a TunnelCommand mode 2 on the manager's executor.
                if (permissionIntent == null) {
                    TunnelManager service = activity1.tunnelService;
                    service.executor.execute(new TunnelCommand(service, 2, config));
                } else {
                    // Kept because the consent result arrives later. VpnPermissionCallback reads
                    // and clears tunnelConfig before it starts the tunnel.
                    activity1.tunnelConfig = config;
                    activity1.vpnPermissionLauncher.launch(permissionIntent);
                }
                break;
        }
    }
}
