package com.galtario.audition;

import com.galtario.audition.data.DatabaseHelper;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

/**
 * Test helper: real audio made with Debian's ffmpeg, the media info Robolectric's player needs, and
 * a fresh database singleton for each test.
 */
public final class TestAudio {

    private TestAudio() {}

    /** Writes a sine tone of the given length; the extension picks the format. */
    public static File tone(File file, double seconds) throws Exception {
        file.getParentFile().mkdirs();
        run("ffmpeg", "-y", "-v", "error", "-nostdin", "-f", "lavfi", "-i",
                "sine=frequency=440:sample_rate=44100:duration=" + seconds, "-ac", "2", file.getPath());
        return file;
    }

    /** Length of an audio file in seconds, as ffprobe reads it. */
    public static double duration(File file) throws Exception {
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
                    return new ShadowMediaPlayer.MediaInfo((int) (duration(new File((String) path.get(source))) * 1000), 0);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Drops the database singleton, which otherwise outlives Robolectric's per-test application. */
    public static void resetDatabase() throws Exception {
        Field field = DatabaseHelper.class.getDeclaredField("dbHelper");
        field.setAccessible(true);
        field.set(null, null);
    }

    private static String run(String... command) throws Exception {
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
