/*
 * Creates the shared cached thread pool and the TunnelManager that uses it, once per process and
 * before any activity. MainActivity takes both from here in onCreate, so tunnel state survives the
 * screen being recreated.
 */
package su.devpool.vpn;

import android.app.Application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.vpn.tunnel.TunnelManager;
import app.vpn.tunnel.WorkerThreadFactory;

/**
 * Holds what outlives a screen: the worker executor and the one TunnelManager.
 */
public final class DevpoolVpnApp extends Application {
    public ExecutorService executor;
    public TunnelManager tunnelManager;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newCachedThreadPool(new WorkerThreadFactory());
        tunnelManager = new TunnelManager(this, executor);
    }
}
