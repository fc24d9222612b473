/*
 * Shows one text message with an OK button that only closes the dialog. The message is kept in the
 * fragment's arguments bundle, so the same text is shown when the fragment is recreated.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message with an OK button.
 */
public class MessageDialog extends DialogFragment {
    private static final String KEY_MESSAGE = "message";

    /**
     * For the fragment manager, which recreates the dialog from its arguments.
     */
    public MessageDialog() {
    }

    public MessageDialog(String message) {
        Bundle arguments = new Bundle();
        arguments.putString(KEY_MESSAGE, message);
        setArguments(arguments);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireArguments throws if the dialog was made with the no-argument constructor and no
        // arguments were set.
        return new AlertDialog.Builder(requireContext())
                .setMessage(requireArguments().getString(KEY_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
