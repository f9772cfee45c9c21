/*
 * Drives MainActivity's server and account dialogs against the local API service. It covers
 * choosing and storing a server, changing it while connected, copying the recovery code, and
 * restoring access with valid and invalid codes.
 */
package su.devpool.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import common.ApiResult;

public class AccountTest extends AppTest {
    /** Clicks the view and waits for the dialog that it opens. */
    private AlertDialog open(View view) {
        // Remembers the latest dialog, so the wait ends only when the click has shown a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        view.performClick();
        await(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theServerRowChoosesAndStoresAServer() throws Exception {
        launch();
        ListView list = open(activity.serverLabel).getListView();
        // Automatic comes first and the listed servers follow, so with auto chosen the checked row
        // is 0.
        assertEquals(4, list.getCount());
        assertEquals("Automatic\nThe best server for you", list.getItemAtPosition(0));
        assertEquals("Frankfurt\nGermany", list.getItemAtPosition(2));
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(null, 2, 2);
        await(() -> "Server selected".contentEquals(activity.messageText.getText()));
        // The choice is stored under selected_server, and the label is rebuilt from the server's
        // name.
        assertEquals("de-1", stored("selected_server"));
        assertEquals("Server: Frankfurt", activity.serverLabel.getText().toString());

        // While connected, another choice takes the tunnel down.
        activate();
        connect();
        list = open(activity.serverLabel).getListView();
        // The stored de-1 choice is checked again at position 2.
        assertEquals(2, list.getCheckedItemPosition());
        list.performItemClick(null, 3, 3);
        await(this::down);
        assertEquals("Server changed. Tap to connect again", activity.messageText.getText().toString());
        assertEquals("fi-1", stored("selected_server"));

        // Without a server list it says so and asks for the status again.
        activity.serverList = null;
        activity.serverLabel.performClick();
        assertEquals("The server list is not available", activity.messageText.getText().toString());
        // The click also started a new status load.
        assertTrue(activity.statusRequested.get());
    }

    @Test
    public void theAccountShowsTheCodeCopiesItAndRestoresAccess() throws Exception {
        launch();
        String code = stored("recovery_code");
        AlertDialog account = open(activity.findViewById(R.id.account_row));
        String message = ((TextView) account.findViewById(android.R.id.message)).getText().toString();
        // The account message begins with the session's network address and ends with the stored
        // recovery code.
        assertTrue(message, message.startsWith("Network address: 127.0.0.1") && message.endsWith(code));
        account.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work that the click posted, before the clipboard is read.
        advance(0);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Recovery code copied", activity.messageText.getText().toString());

        AlertDialog entry = open(account.getButton(DialogInterface.BUTTON_NEUTRAL));
        restore(entry, "not-a-code");
        // Checked without waiting on a worker, so a malformed code is refused before any request
        // is made.
        assertEquals("This recovery code is not valid", activity.messageText.getText().toString());

        // A well-formed code the service does not know is refused.
        restore(entry, "ABCDEF-ABCDEF-ABCDEF-ABCDEF");
        await(() -> "This recovery code is not valid".contentEquals(activity.messageText.getText()));

        // Another device's code, typed in lower case, moves this install to that device.
        ApiResult other = activity.apiClient.registerDevice("other-install", "tablet");
        String otherCode = (String) other.payload;
        restore(entry, otherCode.toLowerCase());
        // Restoring stores the other device's recovery code and reloads the status, and lower-case
        // input is accepted.
        await(() -> otherCode.equals(activity.storage.preferences.getString("recovery_code", null)) && activity.subscription != null);
        // This install gets its own new token rather than the one issued to the other
        // registration.
        assertNotEquals(other.value, stored("access_token"));
    }

    private void restore(AlertDialog entry, String text) {
        // The entry dialog's custom view holds the text field as its first child.
        EditText field = (EditText) ((ViewGroup) entry.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        field.setText(text);
        // Cleared so the next wait sees only the result of this submission.
        activity.messageText.setText("");
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(0);
    }
}
