/*
 * Robolectric test of MainActivity's effects tab and of what that tab hands to SaveActivity. A
 * range is typed on the select tab, effect controls are set and Save is pressed. The Effects
 * parcel in the started intent is then checked for its filter string, range and sample rate. A
 * noise sample is picked through a PreviewActivity started for a result, and its result is fed
 * back. A second save must then carry the noise range with the filter on.
 */
package com.galtario.audition;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.SeekBar;

import com.galtario.audition.com.galtario.audition.util.FilterHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

    /**
     * A tone of length 3 made before each test; it must come back as the "filePath" extra of the
     * started SaveActivity.
     */
    private File audio;

    @Before
    public void setUp() throws Exception {
        TestAudio.setUp();
        audio = TestAudio.tone(new File(Environment.getExternalStorageDirectory(), "tone.wav"), 3);
    }

    @Test
    public void savedEffectsCarryControlsRangeAndNoiseSample() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("filePath", audio.getPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        ShadowActivity shadowMain = shadowOf(main);
        select(main, "0.50", "2.50");

        main.findViewById(R.id.effectsBtn).performClick();
        // Drains the main looper after the button click so the effects controls below can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        ((SeekBar) main.findViewById(R.id.echoSeek)).setProgress(4);   // 200 ms
        ((SeekBar) main.findViewById(R.id.bassSeek)).setProgress(25);  // +5 dB
        ((SeekBar) main.findViewById(R.id.pitchSeek)).setProgress(15); // +5 steps
        main.findViewById(R.id.karaokeCheck).performClick();
        main.findViewById(R.id.effectsSaveBtn).performClick();

        Effects effects = savedEffects(shadowMain.getNextStartedActivity());
        // The filter string joins echo, bass, the karaoke pan and a rate filter with commas. The
        // effects' own sample rate still reads 44100 below, so the rate change appears only in
        // this string.
        assertEquals("aecho=0.6:0.5:200:0.2,bass=g=5.0,pan='stereo|c0=c0|c1=-1*c1',asetrate=r=44150",
                new FilterHelper(effects).getFilterString());
        assertEquals(0.5, effects.getStartPoint(), 0);
        assertEquals(2.5, effects.getEndPoint(), 0);
        assertEquals(Integer.valueOf(44100), effects.getSampleRate());
        assertFalse(effects.isNoiseFilterEnabled());

        // The noise sample is picked in PreviewActivity, requested through the activity.
        main.findViewById(R.id.noiseSampleBtn).performClick();
        ShadowActivity.IntentForResult request = shadowMain.getNextStartedActivityForResult();
        assertEquals(PreviewActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("noiseSample", request.intent.getStringExtra("source"));
        assertEquals(RequestCode.NOISE_ACTIVITY_CODE, request.requestCode);

        // The preview is built from the very intent that was requested, together with its "source"
        // extra.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, request.intent).setup().get();
        select(preview, "1.00", "2.00");
        preview.findViewById(R.id.editNew).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // The two activities are built apart, so the preview's result code and intent are handed
        // to the main activity's onActivityResult by hand.
        shadowMain.receiveResult(request.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());

        main.findViewById(R.id.noiseFilterCheck).performClick();
        main.findViewById(R.id.effectsSaveBtn).performClick();

        effects = savedEffects(shadowMain.getNextStartedActivity());
        assertTrue(effects.isNoiseFilterEnabled());
        // The noise range is the 1.00..2.00 typed in the preview.
        assertEquals(1.0, effects.getNoiseStart(), 0);
        assertEquals(2.0, effects.getNoiseEnd(), 0);
    }

    /** Waits for the activity's waveform to load, then types a range into its time fields. */
    private static void select(Activity activity, String start, String end) throws Exception {
        EditText startText = (EditText) activity.findViewById(R.id.starttext);
        EditText endText = (EditText) activity.findViewById(R.id.endtext);
        TestAudio.waitFor(() -> endText.getText().length() != 0); // the waveform has loaded
        startText.requestFocus();
        startText.setText(start);
        endText.requestFocus();
        endText.setText(end);
        // Runs any work the text changes queued before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The "effects" of a started SaveActivity as it receives them, after a Parcel round trip. */
    private Effects savedEffects(Intent started) {
        assertEquals(SaveActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(audio.getPath(), started.getStringExtra("filePath"));
        Effects effects = started.getParcelableExtra("effects");
        // Writes the effects to a Parcel, rewinds it to position 0 and reads a new object through
        // CREATOR, so the checked fields are the ones that survive the parcel. Without the rewind,
        // the read would start past the written data.
        Parcel parcel = Parcel.obtain();
        effects.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Effects delivered = Effects.CREATOR.createFromParcel(parcel);
        // Returns the Parcel to the pool; it must not be used after this.
        parcel.recycle();
        return delivered;
    }
}
