/*
 * Bundles the session refresh, invoice polling, invoice creation and their UI follow-ups into one
 * Runnable selected by kind. Kinds 0 to 2 do network and storage work and post SessionApplyTask,
 * PaymentRunnable, ErrorDisplayRunnable or another UiUpdateTask to mainHandler. The other kinds
 * touch views or the handler. Kind 12 starts a poll only if it can set actionBusy from false to
 * true, and result kinds 3 to 8 clear that flag again. Kinds 6, 7 and 13 reschedule
 * paymentPollTask.
 */
package app.vpn.tunnel;

import android.os.Handler;
import android.view.View;

import org.json.JSONObject;

import su.devpool.vpn.MainActivity;

import common.ApiResult;
import common.PaymentRunnable;

public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public UiUpdateTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                Handler handler = activity.mainHandler;
                try {
                    String token = activity.obtainAccessToken();
                    Session subscription;
                    try {
                        subscription = activity.apiClient.fetchSession(token);
                    } catch (ApiException exception) {
                        // Only a 401 triggers recovery. The stored recovery code is exchanged for
                        // a new token, which is saved before the session is fetched again. If no
                        // code is stored, the task throws TunnelException. A second failure goes
                        // to the error display.
                        if (exception.statusCode != 401) {
                            throw exception;
                        }
                        String recoveryCode = activity.storage.get("recovery_code");
                        if (recoveryCode == null) {
                            throw new TunnelException();
                        }
                        token = activity.apiClient.recoverAccount(recoveryCode);
                        activity.storage.put("access_token", token);
                        subscription = activity.apiClient.fetchSession(token);
                    }
                    ApiResult serverList = null;
                    // The server list is optional: if fetching it fails, serverList stays null and
                    // the session is still applied.
                    try {
                        serverList = activity.apiClient.fetchServers();
                    } catch (ApiException exception) {}
                    String selectedServer = activity.storage.get("selected_server");
                    // A stored value that fails the id pattern falls back to auto but stays in
                    // storage. A well-formed id that is missing from a loaded list is deleted and
                    // replaced by auto. When no list was loaded, an id such as de-1 is kept
                    // unchecked.
                    if (selectedServer == null || !selectedServer.matches("(?:auto|[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?)")) {
                        selectedServer = "auto";
                    } else if (!"auto".equals(selectedServer) && serverList != null && serverList.findServer(selectedServer) == null) {
            activity.storage.remove("selected_server");
                        selectedServer = "auto";
                    }
                    handler.post(new SessionApplyTask(activity, subscription, serverList, selectedServer));
                } catch (Exception exception) {
                    handler.post(new ErrorDisplayRunnable(activity, exception, 0));
                }
                break;
            }
            case 1: {
                Handler handler = activity.mainHandler;
                try {
                    String pendingPayment = activity.storage.get("pending_payment");
                    // With no pending invoice, the poll ends through kind 3, which only clears
                    // actionBusy.
                    if (pendingPayment == null) {
                        handler.post(new UiUpdateTask(activity, 3));
                        return;
                    }
                    ApiClient client = activity.apiClient;
                    String accessToken = activity.obtainAccessToken();
                    // Invoice ids must be 32 lowercase hex characters before they go into the
                    // path. Anything else throws invoice_not_found and ends in kind 7.
                    if (!pendingPayment.matches("[0-9a-f]{32}")) {
                        throw new ApiException("invoice_not_found", 0);
                    }
                    Payment payment = ApiClient.parsePayment(
                        client.sendRequest("GET", "/v1/invoices/".concat(pendingPayment), accessToken, null)
                    );
                    String status = payment.status;
                    // "paid" and "expired" clear the pending id. Any other status keeps it, and
                    // kind 6 schedules paymentPollTask after 2.8 s.
                    if ("paid".equals(status)) {
                        activity.storage.remove("pending_payment");
                        handler.post(new UiUpdateTask(activity, 4));
                    } else if ("expired".equals(status)) {
                        activity.storage.remove("pending_payment");
                        handler.post(new UiUpdateTask(activity, 5));
                    } else {
                        handler.post(new UiUpdateTask(activity, 6));
                    }
                } catch (Exception exception) {
                    // Any failure, from the network or from parsing, ends in kind 7, which
                    // schedules another poll 5 s later if the activity is started.
                    handler.post(new UiUpdateTask(activity, 7));
                }
                break;
            }
            case 2: {
                Handler handler = activity.mainHandler;
                try {
                    String accessToken = activity.obtainAccessToken();
                    ApiClient client = activity.apiClient;
                    // Creates an invoice with an empty JSON body. The amount must equal the string
                    // 100.00 exactly, so 100.0 or 100 is rejected.
                    Payment payment = ApiClient.parsePayment(
                        client.sendRequest("POST", "/v1/invoices", accessToken, new JSONObject())
                    );
                    String status = payment.status;
                    if (!"100.00".equals(payment.amountRub)) {
                        throw new ApiException("payment_response_invalid", 0);
                    }
                    if ("paid".equals(status)) {
            // An invoice that is already paid clears any earlier pending id.
            activity.storage.remove("pending_payment");
                        handler.post(new UiUpdateTask(activity, 8));
                    } else {
                        // An unpaid invoice is usable only when it is active and has a payment
                        // URL. Its id is stored as pending before PaymentRunnable runs, so that
                        // kind 1 polls can find it.
                        if (!"active".equals(status) || payment.payUrl == null) {
                            throw new ApiException("payment_response_invalid", 0);
                        }
                        activity.storage.put("pending_payment", payment.paymentId);
                        handler.post(new PaymentRunnable(activity, 1, payment));
                    }
                } catch (Exception exception) {
                    handler.post(new ErrorDisplayRunnable(activity, exception, 2));
                }
                break;
            }
            case 3:
                activity.actionBusy.set(false);
                break;
            case 4:
                activity.actionBusy.set(false);
                activity.showMessage("");
                activity.refreshTunnelState();
                break;
            case 5:
                activity.actionBusy.set(false);
                activity.showMessage(activity.getString(2131689646));
                activity.updateTunnelState();
                break;
            case 6: {
                activity.actionBusy.set(false);
                activity.showMessage(activity.getString(2131689522));
        activity.mainHandler.postDelayed(activity.paymentPollTask, 2800L);
                break;
            }
            case 7:
                activity.actionBusy.set(false);
                if (!activity.started) {
                    break;
                }
                activity.mainHandler.postDelayed(activity.paymentPollTask, 5000L);
                break;
            case 8:
                activity.actionBusy.set(false);
                activity.actionButton.setEnabled(true);
                activity.showMessage("");
                activity.refreshTunnelState();
                break;
            case 9: {
                activity.showMessage(activity.getString(2131689667));
                break;
            }
            case 10: {
        // The cached subscription is dropped, so no stale session remains when refreshTunnelState
        // runs after a recovery.
        activity.subscription=null;
        activity.showMessage("");
        activity.refreshTunnelState();
                break;
            }
            case 11: {
                activity.showMessage(activity.getString(2131689655));
                break;
            }
            case 12:
                // A stopped activity never starts a poll, and the compareAndSet blocks a second
                // poll while one is in flight.
                if (activity.started&&activity.actionBusy.compareAndSet(false,true)) {
                    activity.executor.execute(new UiUpdateTask(activity, 1));
                }
                break;
            case 13: {
                if (!activity.started) {
                    break;
                } else {
                    Handler handler2 = activity.mainHandler;
          // Replaces any queued poll with one due in 300 ms.
          UiUpdateTask paymentPollTask = activity.paymentPollTask;
                    handler2.removeCallbacks(paymentPollTask);
                    handler2.postDelayed(paymentPollTask, 300L);
                    break;
                }
            }
            default:
                // Any other kind, including a negative one, hides the progress view.
                activity.progressView.setVisibility(View.GONE);
        }
    }
}
