/*
 * Handles clicks for three dialogs, selected by kind. data holds what each dialog needs: the
 * server list, a string to copy, or the EditText holding a recovery code. Server selection queues
 * work on the activity's executor and closes the dialog. Copying writes to the clipboard. Code
 * entry is validated before a recovery task starts.
 */
package app.vpn.tunnel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.EditText;

import com.wireguard.android.backend.Tunnel;

import java.util.List;
import java.util.Locale;

import common.ApiResult;

import su.devpool.vpn.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object data;
    public DialogClickListener(MainActivity activity, Object data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                MainActivity mainActivity = activity;
                ApiResult list = (ApiResult) data;
                String serverId = "auto";
                // Row 0 is the automatic choice, so row n maps to list entry n-1. Tapping the
                // second row picks the first listed server.
                if (which != 0) {
          serverId = ((ServerInfo) ((List) list.payload).get(which - 1)).id;
                }
                // Choosing the server that is already selected only closes the dialog. Otherwise
                // the task also receives whether the tunnel is currently UP.
                if (serverId.equals(mainActivity.selectedServer)) dialog.dismiss();
                else {
                    boolean enabled = mainActivity.tunnelService.state == Tunnel.State.UP;
                    mainActivity.executor.execute(new ServerSelectRunnable(mainActivity, serverId, enabled, 0));
                    dialog.dismiss();
                }
                break;
            }
            case 1: {
                MainActivity mainActivity = activity;
        ((ClipboardManager) mainActivity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText(mainActivity.getString(2131689652), (String) data));
        mainActivity.showMessage(mainActivity.getString(2131689525));
                break;
            }
            default: {
                MainActivity mainActivity = activity;
        // Input is trimmed and upper-cased before the check, so lowercase entry is accepted. It
        // must be four groups of six hex digits joined by hyphens, for example
        // 00AA11-22BB33-44CC55-66DD77. Valid codes go to BackgroundTask kind 3, which takes its
        // recovery branch.
        String code = ((EditText) data).getText()
                                .toString()
                                .trim()
                                .toUpperCase(Locale.ROOT);
        if (!code.matches("[0-9A-F]{6}(?:-[0-9A-F]{6}){3}")) {
            mainActivity.showMessage(mainActivity.getString(2131689655));
        } else {
            mainActivity.showMessage(mainActivity.getString(2131689673));
            mainActivity.executor.execute(new BackgroundTask(mainActivity, code, 3));
        }
            }
        }
    }
}
