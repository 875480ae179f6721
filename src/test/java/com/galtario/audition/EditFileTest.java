/*
 * Robolectric walk through the select tab of MainActivity on a tone of length 3. It waits for the
 * waveform, checks the tab titles and the 0.00..3.00 range fields, and then drives play, pause and
 * stop. Next it drags the end marker and types an end time, and checks that the TimeLineFragment's
 * end time follows both and that playback halts at the typed end. The fragment's MediaPlayer is
 * read by reflection to see whether it really plays, and the last step checks that the database's
 * current session names the opened file.
 */
package com.galtario.audition;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.galtario.audition.data.DatabaseHelper;
import com.galtario.view.WaveformFragment;
import com.galtario.view.WaveformView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditFileTest {

    @Before
    public void setUp() throws Exception {
        TestAudio.setUp();
    }

    @Test
    public void editsAFileOnTheSelectTab() throws Exception {
        File tone = TestAudio.tone(new File(Environment.getExternalStorageDirectory(), "tone.wav"), 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("filePath", tone.getAbsolutePath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // The waveform loads in a background thread and reports back to the main looper.
        TestAudio.waitFor(() -> {
            WaveformView loading = (WaveformView) activity.findViewById(R.id.waveform);
            return loading != null && loading.isInitialized();
        });
        WaveformView waveform = (WaveformView) activity.findViewById(R.id.waveform);
        assertTrue(waveform.isInitialized());

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabLayout);
        assertEquals("SELECT", tabs.getTabAt(0).getText());
        assertEquals("EFFECTS", tabs.getTabAt(1).getText());
        EditText startText = (EditText) activity.findViewById(R.id.starttext);
        EditText endText = (EditText) activity.findViewById(R.id.endtext);
        assertEquals("0.00", startText.getText().toString());
        assertEquals("3.00", endText.getText().toString());

        // Keeps the last TimeLineFragment found among the attached fragments; if none is found the
        // value stays null and the next assertion fails.
        TimeLineFragment timeLine = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TimeLineFragment) {
                timeLine = (TimeLineFragment) fragment;
            }
        }
        assertNotNull(timeLine);
        MediaPlayer player = player(activity);
        View play = activity.findViewById(R.id.playBtn);
        View pause = activity.findViewById(R.id.pause);
        View stop = activity.findViewById(R.id.stop);

        play.performClick();
        assertTrue(player.isPlaying());
        assertTrue(play.isSelected());
        // Advances the looper's clock by half a second so playback runs before it is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        pause.performClick();
        assertFalse(player.isPlaying());
        assertTrue(pause.isSelected());
        assertFalse(play.isSelected());

        stop.performClick();
        assertTrue(stop.isSelected());
        assertFalse(timeLine.isPlaying());

        // Dragging the end marker 50 pixels to the left moves the end time before the file's end;
        // the fragment's timer copies it into the end field.
        View endMarker = activity.findViewById(R.id.endmarker);
        long t = SystemClock.uptimeMillis();
        // Down at x=200 and up at x=150 after one move make a 50 pixel drag to the left; all three
        // events share the same down time t.
        endMarker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        endMarker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 10, 0));
        endMarker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 10, 0));
        // Lets the fragment's timer run so the marker's new position reaches the end time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        double end = timeLine.getEndTime();
        assertTrue("end " + end, end > 0 && end < 3);

        // A typed end time moves the end marker: playback now stops there by itself.
        assertTrue(endText.requestFocus());
        endText.setText("2.00");
        // Setting the text updates the end time at once, with no looper idle in between.
        assertEquals(2.0, timeLine.getEndTime(), 0);
        play.performClick();
        // After 1.9 s the player is still going, short of the 2.0 s end. After 300 ms more, 2.2 s
        // in all, it has passed the end, so playback has stopped by itself and stop is selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(player.isPlaying());
        assertTrue(stop.isSelected());

        assertEquals(tone.getAbsolutePath(),
                DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getCurrentSession().getFileName());
    }

    /** The waveform fragment's player, which it keeps to itself. */
    private static MediaPlayer player(MainActivity activity) throws Exception {
        // The field is declared on WaveformFragment, so getDeclaredField is called on that class
        // while the object read is the fragment tagged "wf". setAccessible lifts Java's access
        // check.
        Field field = WaveformFragment.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(activity.getSupportFragmentManager().findFragmentByTag("wf"));
    }
}
