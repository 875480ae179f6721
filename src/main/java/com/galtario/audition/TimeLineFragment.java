/*
 * A screen section that either records new audio or edits an existing file, chosen by the host
 * intent's "recordMode" extra. In edit mode it adds a CustomWaveformFragment for the file and
 * opens an "EDIT" session in the database. In record mode it adds a RecordingFragment, and the mic
 * button starts a Handler loop that feeds amplitudes into a RecordingVisualizer every 60 ms. When
 * the recorder reports onStop, the visualizer is swapped for a waveform of the recorded file. The
 * mode and recording flags and the session id are saved and restored across recreation, and
 * restored child fragments are found again by the tags "wf" and "recFrag".
 */
package com.galtario.audition;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.galtario.audition.data.DatabaseHelper;
import com.galtario.sound.RecordingVisualizer;

/**
 * Displays a timeline view of recorded audio
 */
public class TimeLineFragment extends Fragment {

    /**
     * Static, so every instance shares it. It is set from the intent in onAttach and replaced by
     * the recorder's output path when recording stops. The waveform fragment receives it as an
     * argument.
     */
    private static String filePath;

    /**
     * Delay in milliseconds between amplitude samples; 60 ms gives roughly 16 visualizer updates
     * per second.
     */
    private static final int REPEAT_INTERVAL = 60;
    private MediaRecorder mRecorder = null;
    private CustomWaveformFragment wf;
    private ImageView rec,play,stop,pause;
    private View view;
    private Button effectsBtn;
    /**
     * Attached to the effects button only in initHandlers, so the host must set it before the view
     * is created.
     */
    private View.OnClickListener effectsBtnListener = null;
    private RecordingFragment recFragment;
    private boolean recordMode;
    private boolean recordComplete = false;
    private boolean recording = false;
    /**
     * Id returned by createSession for an edit session; it stays 0 in record mode.
     */
    private long session_id = 0;


    // recorder view
    private Handler visualizerHandler;
    private RecordingVisualizer visualizerView;
    /**
     * The self-reposting sampler built in startRecording. It is kept so the lifecycle methods can
     * cancel its pending posts.
     */
    private Runnable updateVisualizer;


    public void onAttach(Context context) {
        super.onAttach(context);

        // The intent is read on every attach. A missing "recordMode" extra defaults to false,
        // which means edit mode.
        Intent intent = getActivity().getIntent();
            filePath = intent.getStringExtra("filePath");
        recordMode = intent.getBooleanExtra("recordMode",false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_time_line, container, false);


        // reconcile state
        if(savedInstanceState != null){
            recordMode = savedInstanceState.getBoolean("recordMode");
            recording = savedInstanceState.getBoolean("recording");
            recordComplete = savedInstanceState.getBoolean("recordComplete");
            session_id = savedInstanceState.getLong("session_id");
        }
        rec = (ImageView) view.findViewById(R.id.mic);
        play = (ImageView) view.findViewById(R.id.playBtn);
        DatabaseHelper db = DatabaseHelper.getInstance(getActivity().getApplicationContext());

        if(!recordMode){
            // Skips fragment transactions while the activity is finishing or destroyed.
            if (!getActivity().isFinishing() && !getActivity().isDestroyed()) {
                // On first creation the waveform fragment is built and added. On recreation the
                // fragment manager has already restored it, so it is looked up by tag rather than
                // added twice.
                if (savedInstanceState == null) {
                    wf = new CustomWaveformFragment();
                    Bundle args = new Bundle();
                    args.putString("filePath", filePath);
                    wf.setArguments(args);
                    // Edit mode never records, so the visualizer is taken out of the layout before
                    // the waveform goes in.
                    removeVisualizer();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(view.findViewById(R.id.waveformLayout).getId(), wf,"wf");
                    ft.commit();
                    // A session is opened only on first creation; recreated instances keep the
                    // restored session_id.
                    session_id = db.createSession("EDIT",filePath);
                } else {
                    // do rec recover from state here
                    wf = (CustomWaveformFragment) getActivity().getSupportFragmentManager().findFragmentByTag("wf");
                    Log.i("AUDITION","Using old waveform");

                }
            }

            ImageView mic = (ImageView) view.findViewById(R.id.mic);
            ImageView playBtn = (ImageView) view.findViewById(R.id.playBtn);
            playBtn.setVisibility(View.VISIBLE);
            // If the view is recreated during playback, the play button shows as selected again.
            if(wf != null && !wf.isStopped()) {
                playBtn.setSelected(true);
            }
            mic.setVisibility(View.INVISIBLE);
            if(wf != null)
                wf.setPlayListener(getPlayListener());
        }else if(recordMode){

            if (savedInstanceState == null) {
                recFragment = new RecordingFragment();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(view.findViewById(R.id.waveformLayout).getId(), recFragment,"recFrag");
                ft.commit();

            } else {
                recFragment = (RecordingFragment) getActivity().getSupportFragmentManager().findFragmentByTag("recFrag");
            }

            // Created on the main thread during view creation, so the visualizer runnable posted
            // to it runs on the UI thread.
            visualizerHandler = new Handler();

            recFragment.setRecordingListener(new RecordingFragment.RecordingListener() {
                @Override
                public void onStop() {
                    renderWaveForm();
                    play.setEnabled(true);
                    rec.setVisibility(View.INVISIBLE);
                    recordComplete = true;
                    Log.i("audition","record complete");
                }
            });


            rec.setVisibility(View.VISIBLE);
            // Recreated mid-recording: startRecording is called again, which restarts the
            // amplitude loop that onSaveInstanceState or onDestroyView cancelled.
            if(recording){
                Log.i("audition","recording");
                rec.setSelected(true);
                startRecording();
                play.setEnabled(false);
            }else if(recordComplete){
                play.setEnabled(true);
                rec.setVisibility(View.INVISIBLE);
                // renderWaveForm added the waveform under the tag "wf". The play listener is
                // attached again so it updates this new view's buttons.
                wf = (CustomWaveformFragment) getActivity().getSupportFragmentManager().findFragmentByTag("wf");
                wf.setPlayListener(getPlayListener());

            }

        }

        initHandlers(view);


        return view;
    }


    /**
     * Looks up the buttons in the current view on each call, so the listener updates the latest
     * view. Each callback leaves exactly one of play, pause and stop selected.
     */
    private CustomWaveformFragment.PlayListener getPlayListener(){
        play = (ImageView) view.findViewById(R.id.playBtn);
        stop = (ImageView) view.findViewById(R.id.stop);
        pause = (ImageView) view.findViewById(R.id.pause);

        return new CustomWaveformFragment.PlayListener() {
            @Override
            public void onPlay() {
                play.setSelected(true);
                pause.setSelected(false);
                stop.setSelected(false);
            }

            @Override
            public void onPause() {
                play.setSelected(false);
                stop.setSelected(false);
                pause.setSelected(true);
            }

            @Override
            public void onStop() {
                stop.setSelected(true);
                play.setSelected(false);
                pause.setSelected(false);
            }
        };
    }

    /**
     * Handle UI state
     * @param outState
     */
     @Override
     public void onSaveInstanceState(Bundle outState){

         // Cancels pending amplitude samples. onCreateView restarts the loop if the restored
         // recording flag is true.
         if(visualizerHandler != null && updateVisualizer != null){
             visualizerHandler.removeCallbacks(updateVisualizer);
         }


         outState.putBoolean("recordMode",recordMode);
        outState.putBoolean("recording",recording);
        outState.putBoolean("recordComplete",recordComplete);
         outState.putLong("session_id",session_id);

         super.onSaveInstanceState(outState);
     }

    /**
     * Stops the visualizer loop with the view it draws on; a new view starts it again while
     * recording.
     */
    @Override
    public void onDestroyView() {
        if(visualizerHandler != null && updateVisualizer != null){
            visualizerHandler.removeCallbacks(updateVisualizer);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(savedInstanceState != null){
            recordMode = savedInstanceState.getBoolean("recordMode");
            recording = savedInstanceState.getBoolean("recording");
            recordComplete = savedInstanceState.getBoolean("recordComplete");
            session_id = savedInstanceState.getLong("session_id");
        }

    }

    /**
     * setup handlers for state/events
     * @param view
     */
    private void initHandlers(View view){

        stop = (ImageView) view.findViewById(R.id.stop);
        pause = (ImageView) view.findViewById(R.id.pause);

        // Pausing while recording ends the recording through stopRecording. It then pauses
        // playback if a waveform exists.
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("audition", "pausing");
                if(recording){
                    recording = false;
                    stopRecording();
                }
                if (wf != null)
                    wf.pause();
            }
        });

        rec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps are ignored, so a second sampling loop is never started.
                if (recording) {
                    return;
                }
                rec.setSelected(true);
                Log.d("audition", "record clicked");
                // Set before startRecording because the sampler stops itself as soon as it sees
                // this flag false.
                recording = true;
                enableDisableButtons();
                startRecording();
            }
        });

       stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play.setSelected(false);
                rec.setSelected(false);
                Log.d("audition", "stopping");
                // While recording, stop ends the recording; otherwise it stops waveform playback.
                if(recording) {
                    recording = false;
                    stopRecording();
                }else{
                    if (wf != null)
                        wf.stop();
                }

            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play.setSelected(true);
                if (wf != null)
                    wf.play();
            }
        });

        effectsBtn = (Button) view.findViewById(R.id.effectsBtn);
        effectsBtn.setOnClickListener(effectsBtnListener);
    }

    private void enableDisableButtons(){
        if(recording){
            play.setEnabled(false);
        }else{
            play.setEnabled(true);
        }
    }

    /**
     * Returns false until a waveform fragment exists.
     */
    public boolean isPlaying(){
        if(wf == null) return false;
        return !wf.isStopped();
    }




    public void setEffectButtonListener(View.OnClickListener listener){
        this.effectsBtnListener = listener;
    }






    /**
     * Starts recording - this call the start on a separate recording fragment,
     * then uses that fragment to pull amplitude counts
     */
    private void startRecording() {
        recFragment.startRecording();

        visualizerView = (RecordingVisualizer) view.findViewById(R.id.visualizer);

        // The loop ends itself: once recording is cleared, the next run neither samples nor posts
        // again.
        updateVisualizer = new Runnable() {
            @Override
            public void run() {
                if(recording) { //if we are already recording
                    // get the current amplitude
                    int x = recFragment.getMaxAmplitude();
                    visualizerView.addAmplitude(x); // update the VisualizeView
                    visualizerView.invalidate(); // refresh the VisualizerView

                    // update again after REPEAT_INTERVAL milliseconds
                    visualizerHandler.postDelayed(this, REPEAT_INTERVAL);
                }
            }
        };
        // The first sample runs on the next main-loop pass, and later ones every REPEAT_INTERVAL
        // ms.
        visualizerHandler.post(updateVisualizer);
    }

    /**
     * Remove the visualizer by identifying it in the layout, and removing it
     * from the parent
     */
    private void removeVisualizer(){
        visualizerView = (RecordingVisualizer) view.findViewById(R.id.visualizer);
        ((ViewGroup) visualizerView.getParent()).removeView(visualizerView);
    }

    /**
     * Render the waveform once recording is complete
     */
    private void renderWaveForm(){
        // Posted through runOnUiThread so the fragment transaction and view removal run on the UI
        // thread, whichever thread reports the stop.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wf = new CustomWaveformFragment();
                // The listener is set before the fragment is added, so the buttons follow playback
                // from the start.
                wf.setPlayListener(getPlayListener());
                removeVisualizer();
                Bundle args = new Bundle();
                // In record mode this is the recorder's path, captured in stopRecording.
                args.putString("filePath", filePath);
                wf.setArguments(args);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(view.findViewById(R.id.waveformLayout).getId(), wf,"wf");
                ft.commit();

            }
        });
    }

    /**
     * Stop Recording
     *
     */
    private void stopRecording(){

        // recFragment is null in edit mode, so there is nothing to stop.
        if(recFragment == null){
            return;
        }

        // The path is read before stopping. recordComplete is set only when the recorder later
        // reports onStop to the listener.
        filePath = recFragment.getFilePath();
        recFragment.stopRecording();



    }

    /**
     * Check if recording has been completed, whether paused or not
     * @return
     */
    public boolean isRecordComplete(){
       return recordComplete;
    }

    /**
     * Check if recording was started but not completed
     * @return
     */
    public boolean isRecording(){
        return recording;
    }

    /**
     * Get the start time on the waveform
     * @return
     */
    public Double getStartTime(){
        // Delegates to the waveform fragment, so it needs wf to exist, that is in edit mode or
        // after a recording is complete.
        return wf.getStartTime();
    }

    /**
     * Get the end time on the waveform
     * @return
     */
    public Double getEndTime(){
        return wf.getEndTime();
    }


    /**
     * Get the sample rate of the waveform
     * @return
     */
    public Integer getSampleRate() {
        return wf.getActualSampleRate();
    }

    public void setup(Intent intent, Bundle state){

    }

}
