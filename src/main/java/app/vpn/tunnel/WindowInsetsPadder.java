/*
 * Recomputes the root view's padding each time window insets arrive, so content stays clear of the
 * system bars. Side padding is a fixed 20 dp, while the top and bottom add 4 dp and 22 dp to the
 * bar insets.
 */
package app.vpn.tunnel;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import su.devpool.vpn.MainActivity;

public final class WindowInsetsPadder implements OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public final View rootView;

    public WindowInsetsPadder(MainActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    // Pads the root view by the system bar insets plus fixed margins.
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View target, WindowInsetsCompat insets) {
        MainActivity activity = this.activity;
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // The left and right padding ignore systemBars.left and systemBars.right.
        int left = activity.dpToPx(20);
        int top = activity.dpToPx(4) + systemBars.top;
        int right = activity.dpToPx(20);
        int bottom = activity.dpToPx(22) + systemBars.bottom;
        rootView.setPadding(left, top, right, bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
