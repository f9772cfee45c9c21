package app.vpn.tunnel;

import K.j0_2;
import K.p_2;

import android.view.View;

import su.devpool.vpn.MainActivity;

import C.d_2;

public final class WindowInsetsPadder implements p_2 {
    public final MainActivity activity;
    public final View rootView;

    public WindowInsetsPadder(MainActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    // Pads the root view by the system bar insets plus fixed margins.
    @Override
    public final j0_2 c(View target, j0_2 insets) {
        MainActivity activity = this.activity;
        d_2 systemBars = insets.a.f(7);
        int left = activity.dpToPx(20);
        // Only top and bottom add inset sizes. Left and right stay at a fixed 20 dp.
        int top = activity.dpToPx(4) + systemBars.b;
        int right = activity.dpToPx(20);
        int bottom = activity.dpToPx(22) + systemBars.d;
        rootView.setPadding(left, top, right, bottom);
        // The insets are returned unchanged, so they are passed on as received.
        return insets;
    }
}
