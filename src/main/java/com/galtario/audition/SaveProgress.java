/*
 * A fragment that shows a save job's progress bar, status text and a hidden button row. The host
 * calls setOfflineMode before the view is created to show the online prompt and a "Convert Online"
 * button. It then drives the bar with setProgress and incrementProgress. setStatus replaces the
 * status text, remembers the text it replaced, and shows the button row when the new text contains
 * "Failed". Tapping the button hands that remembered earlier status to the RetryListener.
 */
package com.galtario.audition;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the progress and status of a save job, with a retry button
 * that appears when the job fails or is saved offline.
 */
public class SaveProgress extends Fragment {

    private OnFragmentInteractionListener mListener;
    private View view;
    private RetryListener listener;
    private Button retryButton;
    private LinearLayout btnContainer;
    /**
     * Status text that was on screen before the latest setStatus call. The retry button reports
     * this value. In offline mode it starts as "Saving Offline".
     */
    private String prevStatus;
    /**
     * Read only in onCreateView, so setOfflineMode changes the layout only if it is called before
     * the view is inflated.
     */
    private boolean offline = false;

    public SaveProgress() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_save_progress, container, false);
        retryButton = (Button) view.findViewById(R.id.retryBtn);
        btnContainer = (LinearLayout) view.findViewById(R.id.btnContainer);
        // The buttons stay hidden until offline mode or a failed status reveals them.
        btnContainer.setVisibility(View.INVISIBLE);
        TextView promptText = (TextView) view.findViewById(R.id.onlinePromptText);
        if(offline){
            Log.i("Audition","Save mode offline");
            promptText.setVisibility(View.VISIBLE);
            retryButton.setText("Convert Online");
            btnContainer.setVisibility(View.VISIBLE);
            // Seeds the previous status so a tap before any setStatus call still reports the
            // offline state.
            prevStatus = "Saving Offline";
        }else{
            promptText.setVisibility(View.INVISIBLE);
        }
        initHandler();
        return view;
    }

    public void initHandler(){
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // call listener

                if(listener != null){
                    // Reports the status before the current one. For example, with the initial
                    // text X, setStatus("Uploading") then setStatus("Upload Failed") leaves
                    // prevStatus as "Uploading", and that is what onRetry receives.
                    listener.onRetry(prevStatus);
                }
            }});
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public void incrementProgress(int inc){
        // Progress updates that arrive before the view exists are dropped, not queued.
        if(view != null){
            ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
            pb.incrementProgressBy(inc);
        }
    }

    public void setProgress(int p){
        if(view != null){
            ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
            pb.setProgress(p);
        }
    }

    public void setOfflineMode(boolean offlineMode){
        offline = offlineMode;
    }


    /**
     * When the status changes during job processing, this method can be called from the host activity.
     *
     * It is up to the host activity to understand the value of status
     *
     * @param status
     */
    public void setStatus(String status){
        // This is a case-sensitive substring test: "Upload Failed" shows the buttons but "failed"
        // does not. Nothing here hides them again.
        if(status.contains("Failed")){
            btnContainer.setVisibility(View.VISIBLE);
        }
        if(view != null){
            TextView statusText = (TextView) view.findViewById(R.id.status);
            // The old text is captured before it is overwritten, so the retry listener can report
            // the step that was running before the failure.
            prevStatus = statusText.getText().toString();
            statusText.setText(status);
        }
    }

    public void setRetryListener(RetryListener l){
        this.listener = l;
    }

    public interface RetryListener{
        void onRetry(String status);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
