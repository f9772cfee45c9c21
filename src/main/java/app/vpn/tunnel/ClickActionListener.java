/*
 * Sends a click to one MainActivity action, chosen by the actionId fixed at construction. Id 0
 * toggles the connection, 1 starts payment, and 2 passes the session's network address to a
 * BackgroundTask on the activity's executor. Any other id opens a single-choice server dialog
 * built from the cached server list, or reports that servers are unavailable when there is nothing
 * to list.
 */
package app.vpn.tunnel;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import common.ApiResult;
import su.devpool.vpn.MainActivity;
import su.devpool.vpn.R;

public final class ClickActionListener implements View.OnClickListener {
    public final int actionId;
    public final MainActivity activity;

    public ClickActionListener(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (actionId) {
            case 0:
                activity.toggleConnection();
                break;
            case 1:
                activity.startPayment();
                break;
            case 2:
                Session subscription = activity.subscription;
                // A missing session and an empty address both become a dash, so BackgroundTask
                // always gets a non-empty string.
                String value = subscription != null ? subscription.networkAddress : "";
                if (value.isEmpty()) {
                    value = "—";
                }
                activity.executor.execute(new BackgroundTask(activity, value, 2));
                break;
            default:
                ApiResult configs = activity.serverList;
                if (configs != null) {
                    List serverConfigs = (List) configs.payload;
                    if (!serverConfigs.isEmpty()) {
                        ArrayList serverItems = new ArrayList();
                        serverItems.add(activity.getString(R.string.server_auto) + "\n" + activity.getString(R.string.server_auto_subtitle));
                        // Row 0 is the automatic choice, so the catalog entry at index i sits at
                        // row i + 1. Example: if selectedServer equals the id of the entry at i =
                        // 2, checkedItem becomes 3. If nothing matches, checkedItem stays -1 and
                        // no row starts checked.
                        int checkedItem = "auto".equals(activity.selectedServer) ? 0 : -1;
                        for (int i = 0; i < serverConfigs.size(); i++) {
                            ServerInfo config = (ServerInfo) serverConfigs.get(i);
                            serverItems.add(config.name + "\n" + config.location);
                            if (config.id.equals(activity.selectedServer)) {
                                checkedItem = i + 1;
                            }
                        }
                        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
                        dialogBuilder.setTitle(R.string.menu_servers);
                        // The listener gets the same ApiResult that the rows were built from, so
                        // each row maps to a payload index shifted by one.
                        dialogBuilder.setSingleChoiceItems((CharSequence[]) serverItems.toArray(new String[0]), checkedItem, new DialogClickListener(activity, configs, 0));
                        dialogBuilder.setNegativeButton(2131689524, null);
                        dialogBuilder.show();
                        return;
                    }
                }
                // Reached when the list is null or its payload is empty. The user gets a message
                // and the tunnel state is refreshed instead of an empty dialog opening.
                activity.showMessage(activity.getString(R.string.servers_unavailable));
                activity.refreshTunnelState();
                break;
        }
    }
}
