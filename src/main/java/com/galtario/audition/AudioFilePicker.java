/*
 * Narrows a file picker fragment to audio files. isItemVisible first asks the parent, then, in
 * modes that list files, keeps a non-directory only if its lowercased extension is one of the four
 * in the static list. Directories keep whatever the parent decided.
 */
package com.galtario.audition;

import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioFilePicker extends FilePickerFragment {

    private static List<String> fileFormats = new ArrayList<String>();

    static {

        fileFormats.add(".mp3");
        fileFormats.add(".mp4");
        fileFormats.add(".aac");
        fileFormats.add(".wav");
    }

    /**
     * Works on the full path and keeps the dot, e.g. '/music/a.MP3' gives '.MP3'; a path with no
     * dot at all gives null.
     */
    private String getExtension(File file) {

        String fileName = file.getPath();
        int i = fileName.lastIndexOf(".");

        if (i < 0) {

            return null;
        } else {

            return fileName.substring(i);
        }
    }

    @Override
    protected boolean isItemVisible(File file) {

        boolean result = super.isItemVisible(file);

        if (result && !isDir(file)) {

            // In directory-only mode files are left as the parent decided.
            if ((this.mode == MODE_FILE) || (this.mode == MODE_FILE_AND_DIR)) {

                String extension = getExtension(file);

                // A null extension hides the file; lowercasing first makes the match
                // case-insensitive, so '.WAV' passes.
                if (extension != null && fileFormats.contains(extension.toLowerCase())) {

                    result = true;
                }
                else {

                    result = false;
                }
            }
        }

        return result;
    }
}
