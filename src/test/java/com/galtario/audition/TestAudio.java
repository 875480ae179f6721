package com.galtario.audition;

import android.Manifest;
import android.os.Looper;

import com.galtario.audition.data.DatabaseHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: real audio made with Debian's ffmpeg, the media info Robolectric's player needs, a
 * fresh database singleton for each test, polling and the backend stand-in.
 */
public final class TestAudio {

    private TestAudio() {}

    /** The usual @Before: a fresh database, real media info and the app's permissions granted. */
    public static void setUp() throws Exception {
        resetDatabase();
        provideMediaInfo();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Polls for up to 30 s, letting the main looper (and its clock) run between polls. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline uses the wall clock, not the looper's clock, which idleFor advances.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The sleep lets background threads progress. idleFor also moves the paused main
            // looper's clock on, so delayed posts run.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts the backend stand-in on the given port and waits for its ready line. */
    public static Process startBackend(int port) throws Exception {
        File log = File.createTempFile("backend", ".log");
        log.deleteOnExit();
        // The single-file launch path is relative to the working directory, so tests must run from
        // the project root.
        Process backend = new ProcessBuilder("java", "stubs/backend/Backend.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            waitFor(() -> new String(Files.readAllBytes(log.toPath())).contains("Backend listening"));
        } catch (Throwable e) {
            // Kills the process when waiting fails, so it does not outlive the test or hold the
            // port.
            backend.destroy();
            throw e;
        }
        return backend;
    }

    /** Writes a sine tone of the given length; the extension picks the format. */
    public static File tone(File file, double seconds) throws Exception {
        file.getParentFile().mkdirs();
        // Writes two channels at 44.1 kHz.
        run("ffmpeg", "-y", "-v", "error", "-nostdin", "-f", "lavfi", "-i",
                "sine=frequency=440:sample_rate=44100:duration=" + seconds, "-ac", "2", file.getPath());
        return file;
    }

    /** Length of an audio file in seconds, as ffprobe reads it. */
    public static double duration(File file) throws Exception {
        // csv=p=0 prints just the number, e.g. "4.000000", without a key.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getPath()).trim());
    }

    /** Gives Robolectric's MediaPlayer each file's real duration, as a device would. */
    public static void provideMediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                try {
                    // DataSource keeps its path in a private field; its toString is Object's.
                    Field path = DataSource.class.getDeclaredField("dataSource");
                    path.setAccessible(true);
                    // The duration is given in milliseconds (4.0 s gives 4000), with no
                    // preparation delay.
                    return new ShadowMediaPlayer.MediaInfo((int) (duration(new File((String) path.get(source))) * 1000), 0);
                } catch (Exception e) {
                    // get cannot throw checked exceptions, so failures are wrapped.
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Drops the database singleton, which otherwise outlives Robolectric's per-test application. */
    public static void resetDatabase() throws Exception {
        Field field = DatabaseHelper.class.getDeclaredField("dbHelper");
        field.setAccessible(true);
        // Nulls the static instance, so the next getInstance builds a helper on the current test's
        // application.
        field.set(null, null);
    }

    private static String run(String... command) throws Exception {
        // stderr is merged into the output so a failure message carries the tool's errors. All
        // output is read before waitFor, so a full pipe cannot stall the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + out);
        }
        return out.toString();
    }
}
