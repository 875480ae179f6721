/*
 * Robolectric tests of FileSelector. They cover its recent list of the last folder, the record and
 * open buttons, the file picker it starts, and the about and rate menu entries. Setup fills a
 * "music" folder with a subfolder and four files of staggered times, and stores that folder as
 * "last_folder" in the database. Each opened file must start MainActivity with its canonical path
 * and store its parent as the new last folder.
 */
package com.galtario.audition;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import com.galtario.audition.data.DatabaseHelper;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileSelectorTest {

    private File folder;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        TestAudio.setUp();
        folder = new File(Environment.getExternalStorageDirectory(), "music");
        // mkdirs also creates the music folder itself, so the files below can be made in it.
        new File(folder, "sub").mkdirs();
        long now = System.currentTimeMillis();
        String[] names = {"a.mp3", "b.wav", "c.3gp", "notes.txt"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(folder, names[i]);
            file.createNewFile();
            // Files earlier in the array are older: a.mp3 gets now-400000 ms, b.wav now-300000,
            // c.3gp now-200000 and notes.txt now-100000, the newest.
            file.setLastModified(now - 100000 * (names.length - i));
        }
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.updateCommonSettings("last_folder", folder.getPath());
    }

    @Test
    public void tapOnRecentFileOpensItForEditing() throws Exception {
        FileSelector activity = Robolectric.buildActivity(FileSelector.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        // The list is newest first and leaves out notes.txt and the sub folder: c.3gp, b.wav,
        // a.mp3.
        assertEquals(Arrays.asList("c.3gp", "b.wav", "a.mp3"), names(list));

        // Row 0 is the header, so position 2 is the second file, b.wav.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();

        assertOpened(activity, new File(folder, "b.wav"));
    }

    @Test
    public void openRecordAboutAndRate() throws Exception {
        FileSelector activity = Robolectric.buildActivity(FileSelector.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.record).performClick();
        assertTrue(shadow.getNextStartedActivity().getBooleanExtra("recordMode", false));

        activity.findViewById(R.id.open).performClick();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(AudioFilePickerActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(AbstractFilePickerFragment.MODE_FILE, request.intent.getIntExtra(FilePickerActivity.EXTRA_MODE, -1));
        // The picker itself, started as requested: folders, then its own formats (no .3gp).
        AudioFilePickerActivity picker = Robolectric.buildActivity(AudioFilePickerActivity.class, request.intent).setup().get();
        RecyclerView pickerList = (RecyclerView) picker.findViewById(android.R.id.list);
        // Folders come first, and only a.mp3 and b.wav of the four files are listed. With the
        // header at row 0, position 2 below is a.mp3.
        assertEquals(Arrays.asList("sub", "a.mp3", "b.wav"), names(pickerList));
        pickerList.findViewHolderForAdapterPosition(2).itemView.performClick();
        picker.findViewById(R.id.nnf_button_ok).performClick();
        // Hands the picker's result code and intent to FileSelector, whose result handling then
        // opens the chosen file.
        shadow.receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertOpened(activity, new File(folder, "a.mp3"));

        shadow.clickMenuItem(R.id.action_about);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog(activity, "about").isShowing());

        shadow.clickMenuItem(R.id.action_rate);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog rate = dialog(activity, "rate");
        rate.findViewById(R.id.rateLater).performClick();
        // Rate later stores the session count under "last_ignore_count"; the count is turned into
        // a String to compare with the stored text.
        assertEquals(db.getSessionCount() + "", db.getCommonSetting("last_ignore_count"));
    }

    private static Dialog dialog(FileSelector activity, String tag) {
        // Returns the dialog of the DialogFragment with the given tag; a tag with no fragment
        // throws NullPointerException here.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Waits for the picker's background loader, then reads the file rows shown (row 0 is the header). */
    private static List<String> names(RecyclerView list) throws Exception {
        TestAudio.waitFor(() -> list.getAdapter().getItemCount() != 0);
        // RecyclerView makes view holders only for rows that are laid out, so the list is measured
        // and laid out at 1080x1920 before findViewHolderForAdapterPosition is called.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            names.add(((AbstractFilePickerFragment.DirViewHolder) list.findViewHolderForAdapterPosition(i)).text.getText().toString());
        }
        return names;
    }

    private void assertOpened(Activity activity, File file) throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Canonical forms are compared so that links in the storage path do not make equal files
        // differ.
        assertEquals(file.getCanonicalPath(), next.getStringExtra("filePath"));
        assertEquals(file.getCanonicalFile().getParent(), db.getCommonSetting("last_folder"));
    }
}
