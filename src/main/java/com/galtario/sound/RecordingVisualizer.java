package com.galtario.sound;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the recent recording amplitudes as level bars, newest at the right, scaled to the view's
 * height.
 */
public class RecordingVisualizer extends View {

    private static final int BAR_WIDTH = 4;
    /**
     * MediaRecorder.getMaxAmplitude reports up to 32767.
     */
    private static final float MAX_AMPLITUDE = 32767f;

    private final List<Integer> amplitudes = new ArrayList<>();
    private final Paint paint = new Paint();

    public RecordingVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(255, 111, 0));
        paint.setStrokeWidth(BAR_WIDTH - 1);
    }

    public void addAmplitude(int amplitude) {
        amplitudes.add(amplitude);
        int visible = getWidth() / BAR_WIDTH;
        while (visible > 0 && amplitudes.size() > visible) {
            amplitudes.remove(0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        float x = getWidth() - amplitudes.size() * BAR_WIDTH;
        for (int amplitude : amplitudes) {
            float half = Math.min(amplitude / MAX_AMPLITUDE, 1f) * middle;
            canvas.drawLine(x, middle - half, x, middle + half, paint);
            x += BAR_WIDTH;
        }
    }
}
