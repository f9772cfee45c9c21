/*
 * Runs one of four actions chosen by kind and reports results through the activity's mainHandler.
 * Kind 0 animates the title directly, so it has to run on the main thread. Kind 1 fetches a tunnel
 * configuration for the server id in text. Kind 2 reads the stored recovery code. Any other kind
 * recovers the account from the code in text.
 */
package app.vpn.tunnel;

import android.os.Handler;

import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import su.devpool.vpn.MainActivity;

import config.ConfigFactory;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String text;
    public BackgroundTask(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }
    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String text = this.text;
        switch (kind) {
            case 0: {
        activity.titleText.setText(text);
        // Shifts the title 4 dp upward so that the animation slides it back to 0 while raising
        // alpha to 1 over 210 ms.
        activity.titleText.setTranslationY(-activity.dpToPx(4));
        activity.titleText.animate().alpha(1.0f).translationY(0.0f).setDuration(210L).start();
                break;
            }
            case 1: {
                Handler handler = activity.mainHandler;
                try {
                    String accessToken = activity.obtainAccessToken();
                    // A new key pair is made for each request. Only the public half is sent to the
                    // service, and the private half goes into the local Config built by
                    // ConfigFactory.
                    KeyPair keyPair = new KeyPair();
                    TunnelConfig config = activity.apiClient.fetchConfig(accessToken, keyPair.getPublicKey().toBase64(), text);
                    Config tunnelConfig = ConfigFactory.build(keyPair.getPrivateKey().toBase64(), config);
                    handler.post(new DeferredActionRunnable(activity, config, tunnelConfig, 1));
                } catch (Exception exception) {
                    // Any failure, whether from the token, the network or config building, is
                    // posted to ErrorDisplayRunnable instead of escaping the worker.
                    handler.post(new ErrorDisplayRunnable(activity, exception, 1));
                }
                break;
            }
            case 2: {
        String recoveryCode;
        try {
            recoveryCode = activity.storage.get("recovery_code");
        } catch (ConfigParseException exception2) {
            recoveryCode = null;
        }
        activity.mainHandler.post(new DeferredActionRunnable(activity, recoveryCode, text, 0));
                break;
            }
            default:
                Handler handler = activity.mainHandler;
                try {
                    String accessToken = activity.apiClient.recoverAccount(text);
                    // Both values are stored only after recoverAccount succeeds. Any exception
                    // here posts UiUpdateTask kind 11 instead of 10.
                    activity.storage.put("recovery_code", text);
                    activity.storage.put("access_token", accessToken);
                    handler.post(new UiUpdateTask(activity, 10));
                } catch (Exception exception) {
                    handler.post(new UiUpdateTask(activity, 11));
                }
        }
    }
}
