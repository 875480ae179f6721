/*
 * Loads real audio through SoundFile and compares getFrameGains with the gains.txt file in the
 * temp folder. The gains match line by line for a short file. Once the file is long enough for the
 * native code to halve the frames, each gain is the mean of a pair of lines. An empty file has no
 * frames.
 */
package com.galtario.sound;

import com.galtario.audition.TestAudio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SoundFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void divideFactorOneKeepsOneGainPerLine() throws Exception {
        SoundFile sound = load(TestAudio.tone(new File(tmp.getRoot(), "short.wav"), 2));
        List<String> lines = gainLines();

        assertEquals(lines.size(), sound.getNumFrames());
        for (int i = 0; i < lines.size(); i++) {
            assertEquals(Integer.parseInt(lines.get(i)), sound.getFrameGains()[i]);
        }
    }

    @Test
    public void divideFactorTwoKeepsTheMeanOfEachPair() throws Exception {
        // The native library halves the frames above 20000 frames of 1152 samples: 523 s at 44.1 kHz.
        SoundFile sound = load(TestAudio.tone(new File(tmp.getRoot(), "long.flac"), 530));
        List<String> lines = gainLines();

        // 530 s gives about 530 × 44100 / 1152 ≈ 20289 lines, so about 10144 frames; integer
        // division drops an odd last line.
        assertEquals(lines.size() / 2, sound.getNumFrames());
        for (int i = 0; i < sound.getNumFrames(); i++) {
            // The sum is halved with integer division, so gains 5 and 6 give 5.
            int pair = Integer.parseInt(lines.get(2 * i)) + Integer.parseInt(lines.get(2 * i + 1));
            assertEquals(pair / 2, sound.getFrameGains()[i]);
        }
    }

    @Test
    public void emptyFileHasNoFrames() throws Exception {
        SoundFile sound = load(tmp.newFile("empty.mp3"));

        assertEquals(0, sound.getNumFrames());
        // An empty file gives a null gain array, not an empty one.
        assertNull(sound.getFrameGains());
    }

    private SoundFile load(File audio) {
        return new SoundFile(audio.getPath(), new File(tmp.getRoot(), "gains.txt").getPath(),
                new SoundFile.ProgressListener() {
                    @Override
                    public boolean reportProgress(double fractionComplete) {
                        return true;
                    }
                });
    }

    private List<String> gainLines() throws Exception {
        return Files.readAllLines(new File(tmp.getRoot(), "gains.txt").toPath());
    }
}
