package com.galtario.view;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.galtario.audition.R;
import com.galtario.sound.SoundFile;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Waveform editor base: loads a sound file in the background, shows its waveform with start and
 * end markers and their time fields, and plays the range between the markers. Positions are
 * waveform pixels (one per frame); mOffset is the first pixel on screen.
 */
public abstract class WaveformFragment extends Fragment implements MarkerView.MarkerListener {

    private static final String TAG = "WaveformFragment";

    protected ImageButton mPlayButton;
    protected ImageButton mRewindButton;
    protected ImageButton mFfwdButton;
    protected boolean mIsPlaying;
    protected MediaPlayer mPlayer;
    protected WaveformView mWaveformView;
    protected int mPlayStartMsec;
    protected int mPlayStartOffset;
    protected int mPlayEndMsec;
    protected EditText mStartText;
    protected EditText mEndText;
    protected int mStartPos;
    protected int mEndPos;
    protected int mMaxPos;
    protected int mOffset;
    protected float mTouchStart;
    protected int mTouchInitialStartPos;
    protected int mTouchInitialEndPos;
    protected MarkerView mStartMarker;
    protected MarkerView mEndMarker;
    protected int mLastDisplayedStartPos = -1;
    protected int mLastDisplayedEndPos = -1;
    protected Handler mHandler = new Handler();
    protected boolean mLoadingKeepGoing;
    protected ProgressDialog mProgressDialog;
    protected String mFilename;
    protected File mFile;
    protected SoundFile mSoundFile;

    protected abstract String getFileName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waveform, container, false);

        mWaveformView = (WaveformView) view.findViewById(R.id.waveform);
        mStartMarker = (MarkerView) view.findViewById(R.id.startmarker);
        mEndMarker = (MarkerView) view.findViewById(R.id.endmarker);
        mStartText = (EditText) view.findViewById(R.id.starttext);
        mEndText = (EditText) view.findViewById(R.id.endtext);
        mPlayButton = (ImageButton) view.findViewById(R.id.play);
        mRewindButton = (ImageButton) view.findViewById(R.id.rew);
        mFfwdButton = (ImageButton) view.findViewById(R.id.ffwd);

        mStartMarker.setListener(this);
        mEndMarker.setListener(this);
        mStartText.addTextChangedListener(mTextWatcher);
        mEndText.addTextChangedListener(mTextWatcher);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlay(mStartPos);
            }
        });

        // While playing, rewind and fast forward jump 5 s within the range; otherwise they bring
        // the start or end marker into view.
        mRewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsPlaying) {
                    mPlayer.seekTo(Math.max(mPlayer.getCurrentPosition() - 5000, mPlayStartMsec));
                } else {
                    makeVisible(mStartPos);
                    updateDisplay();
                }
            }
        });

        mFfwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsPlaying) {
                    mPlayer.seekTo(Math.min(mPlayer.getCurrentPosition() + 5000, mPlayEndMsec));
                } else {
                    makeVisible(mEndPos);
                    updateDisplay();
                }
            }
        });

        enableDisableButtons();

        mFilename = getFileName();
        loadFromFile();

        return view;
    }

    @Override
    public void onDestroy() {
        // Ends playback with the screen; a load still running or already posted is not shown.
        mLoadingKeepGoing = false;
        mIsPlaying = false;
        mHandler.removeCallbacksAndMessages(null);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Reads mFile in a background thread behind a progress dialog: the waveform through SoundFile
     * and the player; finishOpeningSoundFile then runs on the UI thread.
     */
    protected void loadFromFile() {
        mLoadingKeepGoing = true;
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle("Loading...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        final String path = mFile.getAbsolutePath();
        final String gainPath = new File(getActivity().getCacheDir(), "gains.txt").getAbsolutePath();
        final SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
            @Override
            public boolean reportProgress(final double fractionComplete) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setProgress((int) (mProgressDialog.getMax() * fractionComplete));
                    }
                });
                return mLoadingKeepGoing;
            }
        };

        new Thread() {
            @Override
            public void run() {
                mSoundFile = new SoundFile(path, gainPath, listener);
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(path);
                    player.prepare();
                    mPlayer = player;
                } catch (IOException e) {
                    Log.e(TAG, "Cannot play " + path, e);
                }
                if (mLoadingKeepGoing) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finishOpeningSoundFile();
                        }
                    });
                }
            }
        }.start();
    }

    protected void finishOpeningSoundFile() {
        mWaveformView.setSoundFile(mSoundFile);
        mMaxPos = mWaveformView.maxPos();
        mStartPos = 0;
        mEndPos = mMaxPos;
        mOffset = 0;
        mProgressDialog.dismiss();
        updateDisplay();
    }

    protected synchronized void onPlay(int startPosition) {
        if (mIsPlaying) {
            handlePause();
            return;
        }
        if (mPlayer == null) {
            // Not loaded yet.
            return;
        }
        mPlayStartMsec = mWaveformView.pixelsToMillisecs(startPosition);
        // The last frame may run past the end of the audio, which the player never reaches.
        mPlayEndMsec = Math.min(mWaveformView.pixelsToMillisecs(mEndPos), mPlayer.getDuration());
        mPlayStartOffset = 0;
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handlePause();
            }
        });
        mPlayer.seekTo(mPlayStartMsec);
        mPlayer.start();
        mIsPlaying = true;
        enableDisableButtons();
        updateDisplay();
        mHandler.removeCallbacks(mPlayTick);
        mHandler.postDelayed(mPlayTick, 50);
    }

    private final Runnable mPlayTick = new Runnable() {
        @Override
        public void run() {
            if (mIsPlaying) {
                updateDisplay();
                mHandler.postDelayed(mPlayTick, 50);
            }
        }
    };

    protected synchronized void handlePause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        mIsPlaying = false;
        enableDisableButtons();
    }

    protected void enableDisableButtons() {
        if (mIsPlaying) {
            mPlayButton.setImageResource(R.drawable.btn_pause);
            mPlayButton.setContentDescription("Pause");
        } else {
            mPlayButton.setImageResource(R.drawable.btn_play);
            mPlayButton.setContentDescription("Play");
        }
    }

    /** Seconds with two decimals and a '.' in every locale, e.g. "3.00". */
    protected String formatTime(int pixels) {
        if (mWaveformView != null && mWaveformView.isInitialized()) {
            return String.format(Locale.US, "%.2f", mWaveformView.pixelsToSeconds(pixels));
        }
        return "";
    }

    /**
     * Stops at the end of the range while playing, then draws the play position, the selection
     * and the markers.
     */
    protected synchronized void updateDisplay() {
        if (mIsPlaying) {
            int now = mPlayer.getCurrentPosition() + mPlayStartOffset;
            int playPos = mWaveformView.millisecsToPixels(now);
            mWaveformView.setPlayback(playPos);
            makeVisible(playPos);
            if (now >= mPlayEndMsec) {
                handlePause();
            }
        }
        if (!mIsPlaying) {
            mWaveformView.setPlayback(-1);
        }
        mWaveformView.setParameters(mStartPos, mEndPos, mOffset);
        mWaveformView.invalidate();
        mStartMarker.setX(mStartPos - mOffset - mStartMarker.getWidth() / 2f);
        mEndMarker.setX(mEndPos - mOffset - mEndMarker.getWidth() / 2f);
    }

    /** Scrolls so that the pixel position is on screen, centred, when it is not already. */
    private void makeVisible(int pos) {
        int width = mWaveformView.getMeasuredWidth();
        if (pos < mOffset || pos > mOffset + width) {
            mOffset = Math.max(0, Math.min(pos - width / 2, mMaxPos - width));
        }
    }

    protected int trap(int pos) {
        if (pos < 0) {
            return 0;
        }
        if (pos > mMaxPos) {
            return mMaxPos;
        }
        return pos;
    }

    @Override
    public void markerTouchStart(MarkerView marker, float x) {
        mTouchStart = x;
        mTouchInitialStartPos = mStartPos;
        mTouchInitialEndPos = mEndPos;
    }

    @Override
    public void markerTouchEnd(MarkerView marker) {
        makeVisible(marker == mStartMarker ? mStartPos : mEndPos);
        updateDisplay();
    }

    /** A time typed into the focused start or end field moves that marker. */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                if (mStartText.hasFocus()) {
                    mStartPos = trap(mWaveformView.secondsToPixels(Double.parseDouble(mStartText.getText().toString())));
                    makeVisible(mStartPos);
                    updateDisplay();
                }
                if (mEndText.hasFocus()) {
                    mEndPos = trap(mWaveformView.secondsToPixels(Double.parseDouble(mEndText.getText().toString())));
                    makeVisible(mEndPos);
                    updateDisplay();
                }
            } catch (NumberFormatException e) {
                // Not a number yet, e.g. an empty field while typing.
            }
        }
    };

    protected void closeActivity() {
        getActivity().finish();
    }
}
