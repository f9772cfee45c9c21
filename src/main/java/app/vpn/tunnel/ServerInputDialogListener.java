/*
 * Dialog button handler that opens a second dialog holding a single-line text field for server
 * info. Pressing apply hands the EditText itself to DialogClickListener mode 2, not its text, so
 * the value is read only when the user confirms.
 */
package app.vpn.tunnel;

import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import su.devpool.vpn.MainActivity;
import su.devpool.vpn.R;

public final class ServerInputDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ServerInputDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;
        EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        editText.setHint(R.string.server_info_hint);
        // Text input with the caps-characters flag, so the soft keyboard types every character in
        // upper case by default.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editText.setTextColor(activity.getColor(R.color.text_main));
        editText.setHintTextColor(activity.getColor(R.color.text_soft));
        // Padding is given in dp and converted to pixels, so the field keeps the same inset on
        // screens of any density.
        int horizontal = activity.dpToPx(22);
        int vertical = activity.dpToPx(10);
        editText.setPadding(horizontal, vertical, horizontal, vertical);
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
        dialogBuilder.setTitle(R.string.server_info_apply);
        dialogBuilder.setView(editText);
        dialogBuilder.setNegativeButton(2131689524, null);
        dialogBuilder.setPositiveButton(R.string.server_info_apply, new DialogClickListener(activity, editText, 2));
        dialogBuilder.show();
    }
}
