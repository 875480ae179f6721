package com.galtario.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galtario.sound.SoundFile;

/**
 * Draws a sound file's frame gains, one pixel per frame from an offset, with the selection between
 * the markers and the play position. Positions are pixels; seconds = pixels * samplesPerFrame /
 * sampleRate.
 */
public class WaveformView extends View {

    private final Paint mWavePaint = paint(0xFF78909C);
    private final Paint mSelectedWavePaint = paint(0xFF1565C0);
    private final Paint mSelectionPaint = paint(0xFFE3F2FD);
    private final Paint mPlaybackPaint = paint(0xFFFF6F00);

    private SoundFile mSoundFile;
    private int mSampleRate;
    private int mSamplesPerFrame;
    private int mMaxGain;
    private int mSelectionStart;
    private int mSelectionEnd;
    private int mOffset;
    private int mPlaybackPos = -1;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    public void setSoundFile(SoundFile soundFile) {
        mSoundFile = soundFile;
        mSampleRate = soundFile.getSampleRate();
        mSamplesPerFrame = soundFile.getSamplesPerFrame();
        // The loudest frame fills the height.
        mMaxGain = 1;
        for (int i = 0; i < soundFile.getNumFrames(); i++) {
            mMaxGain = Math.max(mMaxGain, soundFile.getFrameGains()[i]);
        }
        invalidate();
    }

    public boolean isInitialized() {
        return mSoundFile != null;
    }

    public int maxPos() {
        return mSoundFile.getNumFrames();
    }

    public int secondsToPixels(double seconds) {
        return (int) (seconds * mSampleRate / mSamplesPerFrame + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        return (double) pixels * mSamplesPerFrame / mSampleRate;
    }

    public int millisecsToPixels(int msecs) {
        return (int) (msecs * (double) mSampleRate / (1000.0 * mSamplesPerFrame) + 0.5);
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (pixels * 1000.0 * mSamplesPerFrame / mSampleRate + 0.5);
    }

    public void setParameters(int start, int end, int offset) {
        mSelectionStart = start;
        mSelectionEnd = end;
        mOffset = offset;
    }

    /** The play position in pixels, or -1 for none. */
    public void setPlayback(int pos) {
        mPlaybackPos = pos;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSoundFile == null) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int ctr = height / 2;
        canvas.drawRect(mSelectionStart - mOffset, 0, mSelectionEnd - mOffset, height, mSelectionPaint);
        int[] gains = mSoundFile.getFrameGains();
        for (int x = 0; x < width && mOffset + x < mSoundFile.getNumFrames(); x++) {
            int pos = mOffset + x;
            Paint paint = pos >= mSelectionStart && pos < mSelectionEnd ? mSelectedWavePaint : mWavePaint;
            int h = gains[pos] * ctr / mMaxGain;
            canvas.drawLine(x, ctr - h, x, ctr + 1 + h, paint);
        }
        if (mPlaybackPos >= 0) {
            canvas.drawLine(mPlaybackPos - mOffset, 0, mPlaybackPos - mOffset, height, mPlaybackPaint);
        }
    }
}
