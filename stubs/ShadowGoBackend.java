/*
 * Stand-in for the WireGuard tunnel itself: GoBackend's native library and the kernel tunnel device
 * cannot run under Robolectric. This shadow, registered in robolectric.properties, loads no native
 * library; setState remembers the state asked for and reports a change to the Tunnel's
 * onStateChange, as the backend does.
 */
package stubs;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    /** The config of the tunnel that is UP, or null. */
    public Config config;
    private Tunnel.State state = Tunnel.State.DOWN;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.UP && config == null) {
            throw new IllegalArgumentException("no config");
        }
        // Unlike GoBackend, TOGGLE is kept as given rather than flipped, and a new config for a
        // tunnel already UP is ignored.
        if (state != this.state) {
            this.state = state;
            this.config = state == Tunnel.State.UP ? config : null;
            tunnel.onStateChange(state);
        }
        return this.state;
    }
}
