/*
 * Adapts a waveform editor fragment for trimming audio. It takes a file path from its arguments,
 * hides the built-in play, rewind and fast-forward controls, and lets the host drive play, pause
 * and stop and read trim times from the start and end text fields. The stopped flag and
 * lastPosition (in pixels) carry playback state between pause and resume, and a PlayListener hears
 * play, pause and stop. After the sound file opens, the fields are filled from marker positions,
 * or after a restore the positions are parsed from the fields. A timer runnable, running from
 * onResume to onPause, then keeps the fields in step with marker moves.
 */
package com.galtario.audition;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galtario.view.MarkerView;
import com.galtario.view.WaveformFragment;

import java.io.File;

public class CustomWaveformFragment extends WaveformFragment {

    private static final String TAG = "CustomWaveForm";
    private String filePath;
    private boolean onCreateComplete = false;

    private Integer startPos;
    private Integer endPos;
    /**
     * Pixel position where playback paused; 0 makes play() start fresh through the hidden play
     * button.
     */
    private Integer lastPosition = 0;

    /**
     * False from onPlay until stop or resetPos; while true, handlePause does nothing.
     */
    private boolean stopped = true;

    /**
     * Field texts restored in onActivityCreated; null on a fresh start, which makes
     * finishOpeningSoundFile fill the fields from positions.
     */
    private String startVal;
    private String endVal;

    /***
     * This flag is used to know when the text fields for trimming can be
     * populated after the sound file has been processed
     ***/
    private boolean soundFileProcessed = false;

    /***
     * This listener is notified when playback starts, pauses or stops
     ***/
    private PlayListener playListener;

    @Override
    protected String getFileName() {
        return this.filePath;
    }

    @Override
    public void setArguments(Bundle args) {
        // Keeps only the file path, which getFileName hands to the base class.
        this.filePath = args.getString("filePath");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        onCreateComplete = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.mPlayButton.setVisibility(View.INVISIBLE);
        this.mRewindButton.setVisibility(View.INVISIBLE);
        this.mFfwdButton.setVisibility(View.INVISIBLE);

        ViewGroup playButtonParent = (ViewGroup) mPlayButton.getParent();
        // INVISIBLE still reserves room, so the row holding the hidden buttons is shrunk to one
        // pixel.
        playButtonParent.getLayoutParams().height = 1;
        playButtonParent.requestLayout();

        return view;
    }

    @Override
    protected synchronized void onPlay(int startPosition) {

        super.onPlay(startPosition);

        stopped = false;

        // The listener is told only if the base class really started playback, as mIsPlaying
        // shows.
        if (playListener != null && mIsPlaying) {

            playListener.onPlay();
        }

    }

    public void play() {

        // Resumes from the saved pixel position after a pause; otherwise the hidden play button's
        // click starts playback the base class's way.
        if (lastPosition >0) {

            onPlay(lastPosition);
        }
        else {

            mPlayButton.callOnClick();
        }
    }

    public void pause() {

        handlePause();
    }

    @Override
    protected synchronized void handlePause() {

        if (!stopped) {

            Log.d("audition", "handle pause called");

            if (mPlayer != null && mPlayer.isPlaying()) {

                mPlayer.pause();
            }

            // Without an initialized waveform no position can be converted, so playback is treated
            // as ended and the resume point is cleared.
            if (mWaveformView == null || (!mWaveformView.isInitialized())) {

                mIsPlaying = false;
                enableDisableButtons();
                resetPos();

                if (playListener != null) {

                    playListener.onStop();
                }

                return;
            }

            // Milliseconds from the player become pixels, the unit play() later passes back to
            // onPlay.
            lastPosition = mPlayer.getCurrentPosition();
            lastPosition = mWaveformView.millisecsToPixels(lastPosition);
            mIsPlaying = false;
            enableDisableButtons();

            // Example: play start offset 1000 ms plus player position 4000 ms against an end of
            // 5000 ms counts as reaching the end of the range, not as a user pause.
            if (mPlayer.getCurrentPosition() + mPlayStartOffset >= mPlayEndMsec) {


                if (playListener != null) {

                    resetPos();
                }

            }
            // pause from user
            else {

                if (playListener != null) {

                    playListener.onPause();
                }
            }

        }
    }

    @Override
    protected void finishOpeningSoundFile() {

        super.finishOpeningSoundFile();

        Log.i(TAG, "finish opening sound file ");

        // Fresh start: fields are set from the computed positions, posted to the UI thread because
        // they are views.
        if (startVal == null || endVal == null || endVal.isEmpty()) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mStartText.setText(formatTime(mStartPos));
                    mEndText.setText(formatTime(mEndPos));

                }
            });

        } else {

            // After a restore the fields hold seconds, which are turned into marker pixels;
            // unparsable text leaves the positions as they were.
            try {

                mStartPos = mWaveformView.secondsToPixels(Double.parseDouble(mStartText.getText().toString()));
                mEndPos = mWaveformView.secondsToPixels(Double.parseDouble(mEndText.getText().toString()));


            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }
        updateDisplay();
        // From here on the timer runnable may overwrite the fields.
        soundFileProcessed = true;


    }

    /**
     * The same reset as stop(), without clicking the play button.
     */
    private void resetPos() {

        if (playListener != null) {

            playListener.onStop();
        }

        stopped = true;
        lastPosition = 0;
    }

    @Override
    public void markerTouchMove(MarkerView marker, float x) {

        // The drag distance in pixels is added to the marker's position at touch start, then
        // clamped by trap.
        float delta = x - mTouchStart;

        if (marker == mStartMarker) {

            mStartPos = trap((int) (mTouchInitialStartPos + delta));
        } else {

            mEndPos = trap((int) (mTouchInitialEndPos + delta));

            // The end marker cannot pass the start; a start marker drag is not checked against the
            // end.
            if (mEndPos < mStartPos) {

                mEndPos = mStartPos;
            }
        }

        updateDisplay();
    }

    /**
     * The hidden play button's click halts the player only while it plays; the listener and state
     * are reset either way.
     */
    public void stop() {

        if (!stopped && mPlayer != null && mPlayer.isPlaying()) {

            mPlayButton.callOnClick();
        }

        if (playListener != null) {

            playListener.onStop();
        }

        stopped = true;
        lastPosition = 0;
    }

    public boolean isStopped() {

        return stopped;
    }

    /**
     * Reads the field as seconds; empty gives 0, and non-numeric text throws
     * NumberFormatException.
     */
    public Double getStartTime() {

        String startText = mStartText.getText().toString();

        if (startText.isEmpty()) {

            return 0d;
        }

        return Double.valueOf(startText);
    }

    public Double getEndTime() {
        // An untouched end is recognized by comparing the text with the formatted maximum
        // position, so 0 means either empty or full length.
        String max = formatTime(mMaxPos);
        String endText = mEndText.getText().toString();

        if (endText.isEmpty()) {

            return 0d;
        }

        if (max.equals(endText)) {

            // return exactly 0d if user has not changed the end time
            return 0d;
        }

        return Double.valueOf(endText);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

        // Stored under the keys onActivityCreated reads back.
        bundle.putBoolean("stopped", stopped);
        bundle.putString("startTime", mStartText.getText().toString());
        bundle.putString("endTime", mEndText.getText().toString());

        mLoadingKeepGoing = false;



        // Only while the loading dialog shows: dismiss it, drop every pending handler message and
        // callback (a null token matches all), then run onDestroy.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {

            mProgressDialog.dismiss();

            mHandler.removeCallbacksAndMessages(null);
            super.onDestroy();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Starts field syncing 100 ms after resume; the runnable reposts itself every 200 ms until
        // onPause removes it.
        mHandler.postDelayed(mTimerRunnable, 100);
        Log.i(TAG, "Runnable started in on create");
    }

    @Override
    public void onPause() {

        super.onPause();
        mHandler.removeCallbacks(mTimerRunnable);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Only a restore sets startVal and endVal, which switches finishOpeningSoundFile to
        // parsing positions from the fields.
        if (savedInstanceState != null) {

            stopped = savedInstanceState.getBoolean("stopped");
            startVal = savedInstanceState.getString("startTime");
            endVal = savedInstanceState.getString("endTime");

        }
    }

    protected Runnable mTimerRunnable = new Runnable() {

        // A field with focus is skipped so typing is not overwritten, and nothing is written
        // before the sound file is processed.
        @Override
        public void run() {
            // Updating text only when change is seen
            if (mStartPos != mLastDisplayedStartPos
                    && !mStartText.hasFocus() && soundFileProcessed) {

                mStartText.setText(formatTime(mStartPos));
                mLastDisplayedStartPos = mStartPos;
            }

            if (mEndPos != mLastDisplayedEndPos && !mEndText.hasFocus() && soundFileProcessed) {

                mEndText.setText(formatTime(mEndPos));
                mLastDisplayedEndPos = mEndPos;
            }

            mHandler.postDelayed(mTimerRunnable, 200);
        }
    };

    @Override
    protected void loadFromFile() {

        Log.i("CustomWaveformFrgmt", "loading file " + mFilename);
        // On an exception the user sees a toast and the activity closes without calling the base
        // loader.
        try {

            mFile = new File(mFilename);
        } catch (final Exception ex){

            ex.printStackTrace();
            Toast.makeText(getContext(), "Something went wrong. Possibly phone ran out of memory. Please try again.", Toast.LENGTH_SHORT).show();
            closeActivity();
            return;
        }

        super.loadFromFile();

    }

    public void setPlayListener(PlayListener listener) {

        playListener = listener;
    }

    /**
     * onPlay follows a real start, onPause a user pause, and onStop comes from stop, resetPos or a
     * pause with no ready waveform.
     */
    public interface PlayListener {
        public void onPlay();
        public void onPause();

        public void onStop();
    }

    public Integer getActualSampleRate() {

        // Delegates to the loaded sound file, so it needs loading to have finished.
        return mSoundFile.getActualSampleRate();
    }

}
