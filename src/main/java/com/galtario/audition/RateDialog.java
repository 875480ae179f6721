/*
 * Builds a rating prompt from a custom layout with two buttons. Rate now opens the app's store
 * listing by package name. Rate later stores the current session count as the "last_ignore_count"
 * common setting and closes the dialog.
 */
package com.galtario.audition;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.galtario.audition.data.DatabaseHelper;

public class RateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The view is inflated with a null parent because the dialog builder, not a container,
        // attaches it.
        View alertView= getActivity().getLayoutInflater().inflate(R.layout.fragment_rate_app, null);

        Button rateNowButton = (Button)alertView.findViewById(R.id.rateNow);
        Button rateLaterButton = (Button)alertView.findViewById(R.id.rateLater);

        rateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog stays open after this launch; only rate later dismisses it.
                launchRateIntent();
            }
        });

        rateLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext()).init();
                databaseHelper.updateCommonSettings("last_ignore_count", databaseHelper.getSessionCount()+"");
                dismiss();


            }
        });

        AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.launcher_icon)
                .setView(alertView)
                .setTitle("Rate Audition ToolKit");

        return alertBox.create();
    }//end onCreateDialog

    private void launchRateIntent() {
        // The market scheme is tried first. If no installed app handles it, startActivity throws
        // ActivityNotFoundException and the same package id is opened as a web page instead.
        Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it, and
        // NEW_DOCUMENT together with MULTIPLE_TASK starts it in its own task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
        }
    }

}
