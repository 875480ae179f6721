package com.galtario.audition;

import android.Manifest;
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
        TestAudio.resetDatabase();
        TestAudio.provideMediaInfo();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void endTimeIsZeroWhileTheEndIsUntouched() throws Exception {
        File audio = TestAudio.tone(new File(Environment.getExternalStorageDirectory(), "tone.wav"), 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("filePath", audio.getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CustomWaveformFragment wf = (CustomWaveformFragment) activity.getSupportFragmentManager().findFragmentByTag("wf");
        EditText end = (EditText) wf.getView().findViewById(R.id.endtext);
        long deadline = System.currentTimeMillis() + 20000;
        while (end.length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotEquals("", end.getText().toString());
        // The field shows the full length; EditFileTest changes it.
        assertEquals(0d, wf.getEndTime(), 0);
    }
}
