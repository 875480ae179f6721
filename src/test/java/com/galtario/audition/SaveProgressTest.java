/*
 * Checks when SaveProgress shows its button container and which status its retry listener
 * receives; each test attaches a fresh fragment through show, and every onRetry call appends its
 * status to retries.
 */
package com.galtario.audition;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SaveProgressTest {

    private final List<String> retries = new ArrayList<>();
    private SaveProgress progress;

    @Test
    public void failedShowsRetryWhichReportsThePreviousStatus() {
        View view = show(false);
        View buttons = view.findViewById(R.id.btnContainer);
        progress.setStatus("Uploading file");
        // A working status such as "Uploading file" keeps the buttons hidden.
        assertEquals(View.INVISIBLE, buttons.getVisibility());

        progress.setStatus("Failed...");
        assertEquals(View.VISIBLE, buttons.getVisibility());
        // The retry reports the status set before the failure, here "Uploading file", not
        // "Failed..." itself.
        view.findViewById(R.id.retryBtn).performClick();
        assertEquals(Arrays.asList("Uploading file"), retries);
    }

    @Test
    public void offlineRetryReportsSavingOffline() {
        View view = show(true);
        // In offline mode the buttons show before any status is set, and a retry reports "Saving
        // Offline".
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnContainer).getVisibility());

        view.findViewById(R.id.retryBtn).performClick();
        assertEquals(Arrays.asList("Saving Offline"), retries);
    }

    /** Adds the fragment as SaveActivity does: offline mode and listener set before its view exists. */
    private View show(boolean offline) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        progress = new SaveProgress();
        progress.setOfflineMode(offline);
        progress.setRetryListener(new SaveProgress.RetryListener() {
            @Override
            public void onRetry(String status) {
                retries.add(status);
            }
        });
        // commitNow attaches the fragment synchronously, so its view exists when getView is called
        // on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, progress).commitNow();
        return progress.getView();
    }
}
