/*
 * Drives the single screen. Taps go through ClickActionListener, slow work runs as BackgroundTask
 * or UiUpdateTask on the shared executor, and tunnel state changes come back through
 * TunnelManager, which holds this activity while it exists. Atomic flags guard each kind of work
 * so that repeated taps start it only once. updateTunnelState turns the subscription, tunnel state
 * and flags into the orb, status text, card colour and action button.
 */
package su.devpool.vpn;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import app.vpn.tunnel.ApiClient;
import app.vpn.tunnel.ApiException;
import app.vpn.tunnel.BackgroundTask;
import app.vpn.tunnel.ClickActionListener;
import app.vpn.tunnel.ConfigParseException;
import app.vpn.tunnel.KeyValueStore;
import app.vpn.tunnel.OrbView;
import app.vpn.tunnel.ServerInfo;
import app.vpn.tunnel.Session;
import app.vpn.tunnel.TunnelManager;
import app.vpn.tunnel.TunnelTaskRunnable;
import app.vpn.tunnel.UiUpdateTask;
import app.vpn.tunnel.VpnPermissionCallback;
import app.vpn.tunnel.VpnState;
import app.vpn.tunnel.WindowInsetsPadder;
import common.ApiResult;

/**
 * The one screen: the orb connects and disconnects, the card holds the server choice and the
 * account, and the action button pays for the subscription. The system property devpool.api.url
 * points the API client at another service.
 */
public final class MainActivity extends AppCompatActivity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a status load is running. Only refreshTunnelState sets it, and the load clears it
     * when done, which is the condition the tests wait on.
     */
    public final AtomicBoolean statusRequested = new AtomicBoolean();
    /**
     * Held from the start of a connection attempt until TunnelCommand sees the tunnel settle.
     * While it is held, updateTunnelState leaves the orb and status alone.
     */
    public final AtomicBoolean connectBusy = new AtomicBoolean();
    /**
     * Held while an invoice is being created, from startPayment until PaymentRunnable releases it.
     * The action button stays disabled meanwhile.
     */
    public final AtomicBoolean actionBusy = new AtomicBoolean();
    public final UiUpdateTask paymentPollTask = new UiUpdateTask(this, 12);
    public ExecutorService executor;
    public TunnelManager tunnelService;
    public KeyValueStore storage;
    public ApiClient apiClient;
    public ActivityResultLauncher vpnPermissionLauncher;
    public ActivityResultLauncher notificationPermissionLauncher;
    public TextView titleText;
    public TextView statusText;
    public TextView messageText;
    public TextView serverLabel;
    public OrbView orbView;
    public View cardView;
    public View progressView;
    public Button actionButton;
    public Session subscription;
    public ApiResult serverList;
    public String selectedServer = "auto";
    /**
     * The server the current tunnel was set up for. When set, the connected status names it
     * instead of the chosen server, which matters when the choice was auto.
     */
    public ServerInfo pendingConfig;
    /**
     * Fallback server to connect to once the tunnel leaves UP. A user disconnect clears it, so
     * going down does not start another attempt.
     */
    public String pendingServer;
    public Config tunnelConfig;
    /**
     * Bumped on every user disconnect, so a connectivity check that captured the old value no
     * longer acts.
     */
    public long requestCounter;
    public boolean skipPrompt;
    public boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevpoolVpnApp app = (DevpoolVpnApp) getApplication();
        // Taken from the application so that every recreated screen shares one pool and one tunnel
        // manager.
        executor = app.executor;
        tunnelService = app.tunnelManager;
        storage = new KeyValueStore(this);
        String apiUrl = System.getProperty("devpool.api.url");
        apiClient = apiUrl == null ? new ApiClient() : new ApiClient(apiUrl);
        setContentView(R.layout.activity_main);
        View root = findViewById(R.id.root);
        ViewCompat.setOnApplyWindowInsetsListener(root, new WindowInsetsPadder(this, root));
        titleText = findViewById(R.id.title);
        statusText = findViewById(R.id.status);
        messageText = findViewById(R.id.message);
        serverLabel = findViewById(R.id.server_label);
        orbView = findViewById(R.id.orb);
        cardView = findViewById(R.id.card);
        progressView = findViewById(R.id.progress);
        actionButton = findViewById(R.id.action);
        orbView.setOnClickListener(new ClickActionListener(this, 0));
        actionButton.setOnClickListener(new ClickActionListener(this, 1));
        findViewById(R.id.account_row).setOnClickListener(new ClickActionListener(this, 2));
        serverLabel.setOnClickListener(new ClickActionListener(this, 3));
        // Result launchers must be registered before the activity is started, so both are created
        // here in onCreate.
        vpnPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new VpnPermissionCallback(this, 1));
        notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new VpnPermissionCallback(this, 0));
        // Tunnel state callbacks read this field to find the screen, so it is set before any work
        // starts.
        tunnelService.activity = this;
        updateServerLabels();
        updateTunnelState();
        // Comes last because it needs progressView and the executor to be set already.
        refreshTunnelState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        new UiUpdateTask(this, 13).run();
    }

    @Override
    protected void onStop() {
        started = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if no newer screen has replaced this one, so destroying an old instance
        // does not detach a live one.
        if (tunnelService.activity == this) {
            tunnelService.activity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Title changes can arrive before onCreate has found titleText, and those calls are
        // skipped.
        if (titleText != null) {
            new BackgroundTask(this, String.valueOf(title), 0).run();
        }
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel, e.g. 16 dp at density 2.75 gives 44 px and 3 dp gives 8 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** Loads the account status, the server list and the stored choice, unless a load is running. */
    public void refreshTunnelState() {
        // A call during a running load does nothing, so taps and lifecycle events never start two
        // loads.
        if (statusRequested.compareAndSet(false, true)) {
            progressView.setVisibility(View.VISIBLE);
            executor.execute(new UiUpdateTask(this, 0));
        }
    }

    /** Registers this install on its first run and keeps the token and recovery code it gets. */
    public synchronized String obtainAccessToken() throws ApiException, ConfigParseException {
        String token = storage.get("access_token");
        if (token != null) {
            return token;
        }
        String installId = storage.get("install_id");
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            storage.put("install_id", installId);
        }
        ApiResult device = apiClient.registerDevice(installId, Build.MODEL);
        // If storing the token fails, the next call registers again with the same install_id.
        storage.put("access_token", device.value);
        storage.put("recovery_code", (String) device.payload);
        return device.value;
    }

    public void toggleConnection() {
        // Branch order matters: with no known subscription the tap reloads the status, and an up
        // tunnel is always disconnected, even after the subscription has lapsed. Only after that
        // is an inactive subscription refused.
        if (subscription == null) {
            refreshTunnelState();
        } else if (tunnelService.state == Tunnel.State.UP) {
            requestCounter++;
            pendingServer = null;
            executor.execute(new TunnelTaskRunnable(tunnelService, 0));
        } else if (!subscription.subscriptionActive) {
            showMessage(getString(R.string.subscription_required));
        } else if (connectBusy.compareAndSet(false, true)) {
            skipPrompt = false;
            connectTo(selectedServer);
        }
    }

    /** Starts a connection attempt to the server ("auto" or an id); connectBusy is already held. */
    public void connectTo(String serverId) {
        setStatusText(null, R.string.status_connecting);
        // LOADING shows at once, and updateTunnelState will not replace it while connectBusy is
        // held.
        orbView.setMode(VpnState.LOADING);
        executor.execute(new BackgroundTask(this, serverId, 1));
    }

    /** Creates an invoice and opens its payment page. */
    public void startPayment() {
        if (actionBusy.compareAndSet(false, true)) {
            actionButton.setEnabled(false);
            executor.execute(new UiUpdateTask(this, 2));
        }
    }

    public String getSelectedServerName() {
        if ("auto".equals(selectedServer)) {
            return getString(R.string.server_auto);
        }
        // Falls back to the raw id when the list is not loaded or does not contain it. With a list
        // that names de-1 Frankfurt, de-1 gives Frankfurt.
        ServerInfo server = serverList == null ? null : serverList.findServer(selectedServer);
        return server == null ? selectedServer : server.name;
    }

    public void updateServerLabels() {
        serverLabel.setText(getString(R.string.server_label, getSelectedServerName()));
    }

    public void setStatusText(String name, int resId) {
        // With a name, the status reads as the resource text, a middle dot and the name, e.g. the
        // connected text followed by " · Frankfurt".
        statusText.setText(name == null ? getString(resId) : getString(resId) + " · " + name);
    }

    public void showMessage(String message) {
        messageText.setText(message);
    }

    public void showError(Exception error) {
        // An ApiException shows its service or client code, such as unauthorized. Any other error
        // shows its class name, such as IOException.
        String reason = error instanceof ApiException ? ((ApiException) error).code : error.getClass().getSimpleName();
        showMessage(getString(R.string.error_reason, reason));
    }

    public void showReadyState() {
        updateTunnelState();
    }

    /** Shows the tunnel and subscription state; a connection attempt in progress shows its own. */
    public void updateTunnelState() {
        if (!statusRequested.get()) {
            new UiUpdateTask(this, 14).run();
        }
        // The pay button appears only once the status is known and the subscription is inactive.
        actionButton.setVisibility(subscription != null && !subscription.subscriptionActive ? View.VISIBLE : View.GONE);
        actionButton.setEnabled(!actionBusy.get());
        // During a connection attempt the orb and status keep what connectTo set until the attempt
        // ends.
        if (connectBusy.get()) {
            return;
        }
        boolean up = tunnelService.state == Tunnel.State.UP;
        // mutate gives this view its own drawable state, so the tint does not change other views
        // that share the same background.
        cardView.getBackground().mutate().setTint(getColor(up ? R.color.connected : R.color.card));
        if (subscription == null) {
            orbView.setMode(VpnState.OFF);
            setStatusText(null, R.string.status_unknown);
        } else if (up) {
            orbView.setMode(VpnState.ON);
            setStatusText(pendingConfig == null ? getSelectedServerName() : pendingConfig.name, R.string.status_connected);
        } else if (!subscription.subscriptionActive) {
            orbView.setMode(VpnState.LOCKED);
            setStatusText(null, R.string.status_locked);
        } else {
            orbView.setMode(VpnState.OFF);
            setStatusText(null, R.string.status_off);
        }
    }
}
