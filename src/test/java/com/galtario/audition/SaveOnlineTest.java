/*
 * Drives SaveActivity's save through a backend process on this machine. setUp writes four seconds
 * of a 440 Hz tone mixed with white noise, records an EDIT session for it and points the backend
 * URL property at a free local port. The first test starts the backend before saving. The second
 * saves with nothing listening, checks the failure screen, then starts the backend and retries.
 * Both tests use SaveOfflineTest's helpers and check the saved file's length with ffprobe.
 */
package com.galtario.audition;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.galtario.audition.data.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SaveOnlineTest {

    private File input;
    private int port;
    private Process backend;

    @Before
    public void setUp() throws Exception {
        TestAudio.setUp();
        input = new File(Environment.getExternalStorageDirectory(), "music/noisy.wav");
        // ffmpeg writes into music/ but does not create it, so the folder is made first; the
        // exit-code assertion below stops the test if ffmpeg failed.
        input.getParentFile().mkdirs();
        // A tone mixed with white noise.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-nostdin",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=4",
                "-f", "lavfi", "-i", "anoisesrc=d=4:a=0.1:r=44100", "-filter_complex", "amix=inputs=2",
                input.getPath()).inheritIO().start().waitFor());
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).createSession("EDIT", input.getPath());
        // Binding port 0 lets the OS choose a free port, and closing the socket at once lets the
        // backend bind the same number later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("audition.backend.url", "http://127.0.0.1:" + port + "/");
    }

    @After
    public void tearDown() throws Exception {
        if (backend != null) {
            backend.destroy();
            backend.waitFor();
        }
        // Cleared so this URL does not reach later tests.
        System.clearProperty("audition.backend.url");
    }

    @Test
    public void noiseFilterSavesThroughTheBackend() throws Exception {
        backend = TestAudio.startBackend(port);
        SaveActivity activity = SaveOfflineTest.save(SaveOfflineTest.start(input.getPath(), SaveOfflineTest.effects(0, true)), "clean", "mp3");
        SaveOfflineTest.waitForPreview(activity);
        assertEquals(2.0, TestAudio.duration(SaveOfflineTest.saved("clean.mp3")), 0.1);
    }

    @Test
    public void failureOffersRetryWhichUploadsAgain() throws Exception {
        SaveActivity activity = SaveOfflineTest.save(SaveOfflineTest.start(input.getPath(), SaveOfflineTest.effects(0, true)), "clean", "wav");
        // No backend is listening yet, so the upload fails; waitFor polls the status text for up
        // to 30 s.
        TestAudio.waitFor(() -> "Failed...".equals(((TextView) activity.findViewById(R.id.status)).getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnContainer).getVisibility());
        activity.onBackPressed(); // the first back only warns while the save is under way
        assertFalse(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please wait for the file to be saved"));

        // Started on the port the URL already names, so the retry reaches it without the property
        // changing.
        backend = TestAudio.startBackend(port);
        activity.findViewById(R.id.retryBtn).performClick();
        SaveOfflineTest.waitForPreview(activity);
        assertEquals(2.0, TestAudio.duration(SaveOfflineTest.saved("clean.wav")), 0.05);
    }
}
