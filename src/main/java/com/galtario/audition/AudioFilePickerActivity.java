/*
 * Hosts the audio-only picker: getFragment creates an AudioFilePicker, using the external storage
 * directory when no start path is given, and keeps a reference so the back key moves up one
 * directory.
 */
package com.galtario.audition;

import android.os.Environment;

import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;

public class AudioFilePickerActivity extends FilePickerActivity {

    private AbstractFilePickerFragment fragment;

    @Override
    protected AbstractFilePickerFragment<File> getFragment(final String startPath, final int mode, final boolean allowMultiple, final boolean allowCreateDir, final boolean allowExistingFile, final boolean singleClick) {
        fragment = new AudioFilePicker();
        fragment.setArgs(startPath != null ? startPath : Environment.getExternalStorageDirectory().getPath(),
                mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
        return fragment;
    }

    @Override
    public void onBackPressed() {
        // Back never closes the activity here, since the parent's handling is not called; before
        // the fragment exists it does nothing.
        if(fragment != null) { fragment.goUp(); }
    }

}
