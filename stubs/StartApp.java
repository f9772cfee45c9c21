/*
 * The start in the app's host here, Robolectric: starts the API stand-in, points the app at it,
 * launches MainActivity as the launcher would, waits for the account status to load and prints what
 * the main screen shows. Run it with the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import su.devpool.vpn.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer();
        System.setProperty("devpool.api.url", server.url());
        System.setProperty("devpool.probe.url", server.probeUrl(true));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 15000;
        while (activity.statusRequested.get() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Title:   " + activity.titleText.getText());
        System.out.println("Orb:     " + activity.orbView.mode);
        System.out.println("Status:  " + activity.statusText.getText());
        System.out.println("Message: " + activity.messageText.getText());
        System.out.println(activity.serverLabel.getText());
        if (activity.actionButton.getVisibility() == View.VISIBLE) {
            System.out.println("Button:  " + activity.actionButton.getText());
        }
        server.stop();
    }
}
