/*
 * Robolectric test of record mode in MainActivity. Before and during recording, the effects button
 * and the effects tab are refused with a toast. The mic button starts a recording whose path is
 * put on the activity's intent and into a RECORD session, and stop swaps the visualizer for a
 * waveform of the written file. The test then plays the result and checks the fragment's private
 * player. A second activity left while recording must have no pending post of its visualizer loop,
 * which is read from TimeLineFragment by reflection.
 */
package com.galtario.audition;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtario.audition.data.AuditionSession;
import com.galtario.audition.data.DatabaseHelper;
import com.galtario.view.WaveformFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    @Before
    public void setUp() throws Exception {
        TestAudio.setUp();
    }

    @Test
    public void recordStopShowsWaveformAndPlays() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("recordMode", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Pager fragments are tagged "android:switcher:<pager id>:<position>", so this finds the
        // page at position 0.
        TimeLineFragment timeLine = (TimeLineFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");

        activity.findViewById(R.id.effectsBtn).performClick();
        assertEquals("Please record audio using record icon before continuing", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.mic).performClick();
        // The mic click writes the new recording's path back into the activity's own intent.
        String path = activity.getIntent().getStringExtra("filePath");
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), new File(path).getParent());
        assertTrue(path, new File(path).getName().matches("recording_\\d+\\.mp4"));
        AuditionSession session = DatabaseHelper.getInstance(activity).getCurrentSession();
        assertEquals(path, session.getFileName());
        assertEquals("2", session.getSessionType()); // RECORD's type id
        // The visualizer loop samples the recorder's level every 60 ms while recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotNull(activity.findViewById(R.id.visualizer));

        touchEffectsTab(activity);
        // A bare ACTION_DOWN on the tab is enough to bring up the refusal toast.
        assertEquals("Please stop recording", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.effectsBtn).performClick();
        assertEquals("Please stop recording before continuing", ShadowToast.getTextOfLatestToast());

        TestAudio.tone(new File(path), 2); // the audio the microphone would have produced
        activity.findViewById(R.id.stop).performClick();
        // Lets the work queued by stop finish on the main looper before the visualizer is checked
        // to be gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.visualizer));
        CustomWaveformFragment wf = (CustomWaveformFragment) activity.getSupportFragmentManager().findFragmentByTag("wf");
        TextView end = (TextView) wf.getView().findViewById(R.id.endtext);
        TestAudio.waitFor(() -> end.getText().length() != 0);
        // The end must be within 0.1 of 2, the length given to the tone written at the recording
        // path.
        assertEquals(2.0, Double.parseDouble(end.getText().toString()), 0.1); // the recording's length
        assertTrue(timeLine.isRecordComplete());

        activity.findViewById(R.id.playBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.playBtn).isSelected());
        assertTrue(timeLine.isPlaying());
        // Reads the player field from WaveformFragment, where it is declared, to check real
        // playback.
        Field player = WaveformFragment.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        assertTrue(((MediaPlayer) player.get(wf)).isPlaying());

        // Leaving while recording ends the visualizer loop with the view.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("recordMode", true)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Starts recording in the second activity; 300 ms of idle lets the visualizer loop post
        // itself again.
        left.get().findViewById(R.id.mic).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TimeLineFragment leaving = (TimeLineFragment) left.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        // finish, then the pause, stop and destroy steps, take the activity down while it is still
        // recording.
        left.get().finish();
        left.pause().stop().destroy();
        Field handler = TimeLineFragment.class.getDeclaredField("visualizerHandler");
        Field loop = TimeLineFragment.class.getDeclaredField("updateVisualizer");
        handler.setAccessible(true);
        loop.setAccessible(true);
        // hasCallbacks is false only if no post of the updateVisualizer runnable is left on
        // visualizerHandler after destroy.
        assertFalse(((Handler) handler.get(leaving)).hasCallbacks((Runnable) loop.get(leaving)));
    }

    private static void touchEffectsTab(MainActivity activity) {
        // Child 0 of the TabLayout is the strip that holds one view per tab, and child 1 of that
        // strip is the EFFECTS tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabLayout)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // The tab view must consume the down event, or the assertion fails.
        assertTrue(tabs.getChildAt(1).dispatchTouchEvent(down));
    }
}
