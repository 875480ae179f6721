/*
 * Robolectric tests of SaveActivity, which takes a file path and an Effects parcel and writes its
 * output under "audition" in external storage. A tone of length 4 trimmed to 1..3 s must save as a
 * 2 s mp3 and as a wav, and the output path is recorded in the current session. The result is then
 * previewed with play, pause and stop and shared as a content uri, from SaveActivity and from
 * PreviewActivity, also after recreation. A repeated name gets a numbered file, and with no path a
 * toast asks for a recording.
 */
package com.galtario.audition;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galtario.audition.data.DatabaseHelper;
import com.nononsenseapps.filepicker.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveOfflineTest {

    private File input;

    @Before
    public void setUp() throws Exception {
        TestAudio.setUp();
        // The session created for the input is the one from which the saved path is read later.
        input = TestAudio.tone(new File(Environment.getExternalStorageDirectory(), "music/song.wav"), 4);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).createSession("EDIT", input.getPath());
    }

    @Test
    public void savesWithEchoAndTrimThenPreviews() throws Exception {
        Effects effects = effects(200, false);
        SaveActivity activity = save(start(input.getPath(), effects), "take", "mp3");
        // The progress bar shows as soon as Save is pressed, before the preview replaces it.
        assertNotNull(activity.findViewById(R.id.progressBar));
        waitForPreview(activity);
        File saved = saved("take.mp3");
        assertTrue(ShadowToast.showedToast("File saved successfully"));
        // Trimming 1..3 s out of the 4 s input leaves 3 - 1 = 2 s.
        assertEquals(2.0, TestAudio.duration(saved), 0.1);
        assertEquals(saved.getAbsolutePath(),
                DatabaseHelper.getInstance(activity).getCurrentSession().getSaveFileName());

        View play = activity.findViewById(R.id.previewPlay);
        View pause = activity.findViewById(R.id.previewPause);
        View stop = activity.findViewById(R.id.previewStop);
        // Clicks play again on each poll until the button reads as selected.
        TestAudio.waitFor(() -> { // the player is there once the waveform has loaded
            play.performClick();
            return play.isSelected();
        });
        pause.performClick();
        assertTrue(pause.isSelected());
        assertFalse(play.isSelected());
        stop.performClick();
        assertTrue(stop.isSelected());
        assertFalse(pause.isSelected());

        // Share hands on a content uri of the saved file, as does PreviewActivity's preview of a
        // recording, also after a rotation.
        assertShares(activity, saved);
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(activity, PreviewActivity.class).putExtra("source", "preview").putExtra("filePath", saved.getPath())).setup();
        assertShares(preview.get(), saved);
        // recreate destroys and rebuilds the preview, as a rotation would, and sharing must still
        // work.
        assertShares(preview.recreate().get(), saved);

        activity.findViewById(R.id.editNew).performClick();
        assertEquals(FileSelector.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        waitForPreview(save(start(input.getPath(), effects), "take", "wav"));
        // The wav length is held to within 0.05 s, while the mp3 is allowed 0.1 s.
        assertEquals(2.0, TestAudio.duration(saved("take.wav")), 0.05);
        waitForPreview(save(start(input.getPath(), effects), "take", "mp3"));
        // take.mp3 already exists from the first save, so this save lands in take(1).mp3.
        assertEquals(2.0, TestAudio.duration(saved("take(1).mp3")), 0.1);
    }

    @Test
    public void saveWithoutRecordingAsksForOne() {
        // Saving with no file path must show the toast that asks for a recording.
        save(start(null, effects(0, false)), "", "mp3");
        assertEquals("Please record audio before saving", ShadowToast.getTextOfLatestToast());
        // A path without an extension names the file in full.
        EditText name = (EditText) start(new File(input.getParent(), "song").getPath(), effects(0, false)).findViewById(R.id.fileNameTxt);
        assertEquals("song", name.getText().toString());
    }

    private static void assertShares(Activity activity, File file) throws Exception {
        activity.findViewById(R.id.shareBtn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share button starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Utils.getFileForUri maps the content uri back to a file, and the canonical forms are
        // compared.
        assertEquals(file.getCanonicalFile(), Utils.getFileForUri(stream).getCanonicalFile());
    }

    /** Echo as given, trim 1..3 s, a noise range 0..1 s; every other effect neutral. */
    static Effects effects(int echo, boolean noiseFilter) {
        // The neutral values are no bass or treble, gain 1, pitch 0, tempo 1 and rate 44100.
        Effects effects = new Effects();
        effects.setEcho(echo);
        effects.setBass(0d);
        effects.setTreble(0d);
        effects.setVolumeGain(1d);
        effects.setPitch(0);
        effects.setTempo(1d);
        effects.setSampleRate(44100);
        effects.setStartPoint(1d);
        effects.setEndPoint(3d);
        effects.setNoiseStart(0d);
        effects.setNoiseEnd(1d);
        effects.setNoiseFilterEnabled(noiseFilter);
        return effects;
    }

    static File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "audition/" + name);
    }

    /**
     * The filePath extra may be null; setup brings the activity through create, start and resume.
     */
    static SaveActivity start(String filePath, Effects effects) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class)
                .putExtra("filePath", filePath).putExtra("effects", effects);
        return Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
    }

    /** Types the name, picks the format and presses Save. */
    static SaveActivity save(SaveActivity activity, String name, String format) {
        ((EditText) activity.findViewById(R.id.fileNameTxt)).setText(name);
        RadioGroup formats = (RadioGroup) activity.findViewById(R.id.fmtRadioGrp);
        // Clicks every radio button whose label equals the format; with no match none is clicked
        // and the group keeps its current choice.
        for (int i = 0; i < formats.getChildCount(); i++) {
            RadioButton button = (RadioButton) formats.getChildAt(i);
            if (button.getText().toString().equals(format)) {
                button.performClick();
            }
        }
        activity.findViewById(R.id.saveBtn).performClick();
        return activity;
    }

    /** Waits until the preview has replaced the progress. */
    static void waitForPreview(SaveActivity activity) throws Exception {
        // Done once a view with id previewFrame is in the activity.
        TestAudio.waitFor(() -> activity.findViewById(R.id.previewFrame) != null);
    }
}
