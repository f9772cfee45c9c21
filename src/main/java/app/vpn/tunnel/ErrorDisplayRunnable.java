/*
 * Reports an exception on MainActivity after a failed background step. The mode picks which busy
 * flag is released, so the matching action can start again. Mode 0 clears statusRequested and
 * returns to the ready state. Mode 1 clears connectBusy. Any other mode clears actionBusy and
 * re-enables the action button. Modes other than 0 then refresh the tunnel state.
 */
package app.vpn.tunnel;

import su.devpool.vpn.MainActivity;

public final class ErrorDisplayRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Exception error;

    public ErrorDisplayRunnable(MainActivity activity, Exception e, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = e;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity activity = this.activity;
                activity.statusRequested.set(false);
                activity.showError(error);
                activity.showReadyState();
                break;
            case 1:
                MainActivity activity1 = this.activity;
                activity1.connectBusy.set(false);
                activity1.showError(error);
                activity1.updateTunnelState();
                break;
            default:
                MainActivity activity2 = this.activity;
                activity2.actionBusy.set(false);
                activity2.actionButton.setEnabled(true);
                activity2.showError(error);
                activity2.updateTunnelState();
                break;
        }
    }
}
