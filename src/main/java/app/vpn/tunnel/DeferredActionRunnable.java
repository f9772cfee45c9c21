package app.vpn.tunnel;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.wireguard.config.Config;

import java.util.concurrent.ThreadPoolExecutor;

import core.TunnelCommand;
import su.devpool.vpn.MainActivity;
import su.devpool.vpn.R;

/**
 * The fields are untyped, and each mode casts them to its own types. Mode 0 expects MainActivity,
 * a String or null, and a String. Mode 1 expects MainActivity, ConnectionInfo and Config. Any
 * other mode expects B0.f, c_2 and ThreadPoolExecutor. A mismatch fails with ClassCastException
 * when run.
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
                String currentServer = (String) payload;
                // A null payload is shown as a dash and also leaves out the extra button below.
                String shownServer = currentServer == null ? "—" : currentServer;
                String errorMessage = (String) extra;
                s0.b dialogBuilder = new s0.b(activity);
                e.b params = (e.b) dialogBuilder.b;
                params.d = params.a.getText(R.string.server_select_title);
                params.f = activity.getString(R.string.server_add_error, errorMessage) + "\n\n" + activity.getString(R.string.server_add_message) + "\n\n" + shownServer;
                params.i = params.a.getText(2131689524);
                params.j = params.a.getText(R.string.server_info_apply);
                params.k = new ServerInputDialogListener(activity);
                // The second button and its listener are added only when a current server exists.
                if (currentServer != null) {
                    params.g = params.a.getText(2131689526);
                    params.h = new DialogClickListener(activity, currentServer, 1);
                }
                dialogBuilder.a().show();
                break;
            case 1:
                MainActivity activity1 = (MainActivity) target;
                ConnectionInfo deviceInfo = (ConnectionInfo) payload;
                activity1.pendingConfig = (ServerConfig) deviceInfo.server;
                // VpnService.prepare returns null once the user has already granted VPN consent to
                // this app. Otherwise the returned intent must be launched, and the config waits
                // in tunnelConfig until the result comes back.
                Intent permissionIntent = VpnService.prepare(activity1);
                Config config = (Config) extra;

                if (permissionIntent == null) {
                    TunnelManager service = activity1.tunnelService;
                    service.executor.execute(new TunnelCommand(service, 2, config));
                } else {
                    activity1.tunnelConfig = config;
                    activity1.fileLauncher.W(permissionIntent);
                }
                break;
            default:
                B0.f loader = (B0.f) target;
                androidx.activity.result.c_2 configUrl = (androidx.activity.result.c_2) payload;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) extra;
                // Any failure, including a missing font provider, is reported to configUrl, and
                // the executor is then shut down.
                try {
                    Z.z_2 fontConfig = androidx.activity.result.c_2.i((Context) loader.b);
                    if (fontConfig == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    androidx.emoji2.text.o_2 metadataLoader = (androidx.emoji2.text.o_2) fontConfig.b;
                    synchronized (metadataLoader.d) {
                        metadataLoader.f = executor;
                    }
                    ((androidx.emoji2.text.h_2) fontConfig.b).g(new androidx.emoji2.text.j_2(configUrl, executor));
                } catch (Throwable throwable) {
                    configUrl.C(throwable);
                    executor.shutdown();
                }
                break;
        }
    }
}
