/*
 * Draws a filled circle centred in the view, tinted for the current VpnState, with the state's
 * constant name written across its middle. setMode stores the state and requests a redraw.
 */
package app.vpn.tunnel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import su.devpool.vpn.R;

/**
 * The round connect button. Its colour and word follow the VpnState it shows.
 */
public final class OrbView extends View {
    /**
     * Indexed by VpnState ordinal, so these entries must stay in the enum's constant order and
     * cover every constant.
     */
    private static final int[] COLORS = {R.color.orb_off, R.color.orb_loading, R.color.orb_on, R.color.orb_locked};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public VpnState mode = VpnState.OFF;

    public OrbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMode(VpnState mode) {
        this.mode = mode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        paint.setColor(getContext().getColor(COLORS[mode.ordinal()]));
        canvas.drawCircle(x, y, Math.min(x, y), paint);
        paint.setColor(getContext().getColor(R.color.text_main));
        // Text size is a third of the radius, e.g. 40 for a 300 by 240 view whose radius is 120.
        // The next line drops the baseline by a third of that size to centre the word roughly.
        paint.setTextSize(Math.min(x, y) / 3f);
        canvas.drawText(mode.name(), x, y + paint.getTextSize() / 3f, paint);
    }
}
