package com.galtario.audition;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The extension rule on names FileSelectorTest's folder does not hold (its lists already show the
 * formats, the hidden folders and the newest-first order); a new picker is in MODE_FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extensionsMatchInAnyCaseAndNamesWithoutOneAreHidden() throws Exception {
        // An upper-case extension still counts as an audio format.
        File upper = tmp.newFile("SONG.WAV");
        // A name without an extension is hidden by both filters.
        File bare = tmp.newFile("README");
        AudioFilePicker picker = new AudioFilePicker();
        RecentFiles recent = new RecentFiles();

        assertTrue(picker.isItemVisible(upper));
        assertTrue(recent.isItemVisible(upper));
        assertFalse(picker.isItemVisible(bare));
        assertFalse(recent.isItemVisible(bare));
    }
}
