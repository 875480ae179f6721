/*
 * Builds the app's about box: onCreateDialog inflates the about layout and wraps it in an alert
 * dialog with the launcher icon and a fixed title.
 */
package com.galtario.audition;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

public class AboutDialog extends DialogFragment {
    public AboutDialog() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The parent is null because the builder's setView attaches the view to the dialog itself.
        View aboutView = getActivity().getLayoutInflater().inflate(R.layout.about_fragment, null);

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.launcher_icon)
                .setView(aboutView)
                .setTitle("Audition ToolKit")
                .create();

    }
}
