/*
 * Offers a choice once no gloves were found: retry connecting through the host activity, or finish
 * that activity.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.furyheatsystem.BaseActivity;

/**
 * Shown once the connection process has stopped without the gloves: retry connecting, or quit.
 */
public class NoDeviceDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Back presses and outside taps cannot dismiss it, so one of the two buttons must be
        // chosen.
        setCancelable(false);
        // The retry handler casts the host to BaseActivity, so the dialog must be shown from one.
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.no_device)
                .setPositiveButton(R.string.retry, (dialog, which) -> ((BaseActivity) requireActivity()).connectToGloves())
                .setNegativeButton(R.string.quit, (dialog, which) -> requireActivity().finish())
                .create();
    }
}
