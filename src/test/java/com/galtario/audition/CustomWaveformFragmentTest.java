/*
 * Robolectric check of the waveform fragment tagged "wf" that MainActivity shows for the file
 * given in the "filePath" extra. The test waits until loading has put text into the end field. It
 * then asserts that getEndTime still returns zero, so the end that is shown and the stored end
 * time differ until the marker or the field is changed.
 */
package com.galtario.audition;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomWaveformFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestAudio.setUp();
    }

    @Test
    public void endTimeIsZeroWhileTheEndIsUntouched() throws Exception {
        File audio = TestAudio.tone(new File(Environment.getExternalStorageDirectory(), "tone.wav"), 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("filePath", audio.getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work queued on the main looper during setup before the fragment is looked up by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        CustomWaveformFragment wf = (CustomWaveformFragment) activity.getSupportFragmentManager().findFragmentByTag("wf");
        EditText end = (EditText) wf.getView().findViewById(R.id.endtext);
        TestAudio.waitFor(() -> end.length() != 0);
        assertNotEquals("", end.getText().toString());
        // The field shows the full length; EditFileTest changes it.
        assertEquals(0d, wf.getEndTime(), 0);
    }
}
