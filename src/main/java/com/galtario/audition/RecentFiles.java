/*
 * Turns a library file picker into a flat list of audio files: folders are hidden, only five
 * extensions show, and entries sort newest first by modification time. Its view is inflated with
 * its own theme, the picker toolbar is taken out of the layout and kept only for its menu, and the
 * ok and cancel buttons are hidden. In single-selection mode, one tap on a file completes the pick
 * at once through onClickOk.
 */
package com.galtario.audition;

import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FileItemAdapter;
import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A File picker to choose recent files from internal and external storage
 */
public class RecentFiles extends FilePickerFragment {

    protected Toolbar mToolbar;
    private View rootFolderView;

    /**
     * Lowercase extensions with the leading dot; isItemVisible compares them with getExtension's
     * result after lowercasing that result.
     */
    private static List<String> fileFormats;

    static {
        fileFormats = new ArrayList<>();
        fileFormats.add(".mp3");
        fileFormats.add(".mp4");
        fileFormats.add(".3gp");
        fileFormats.add(".aac");
        fileFormats.add(".wav");

    }

    @Override
    protected void setupToolbar(Toolbar mToolbar) {
        // Stores the toolbar so onCreateOptionsMenu can inflate into it; onCreateView calls this
        // before detaching the toolbar from its parent.
        this.mToolbar = mToolbar;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu items go into the stored toolbar rather than the passed menu, and their clicks are
        // routed to the fragment's own onOptionsItemSelected. The create-folder item shows only
        // when allowCreateDir is set.
        mToolbar.inflateMenu(R.menu.picker_actions);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        mToolbar.getMenu().findItem(R.id.nnf_action_createdir).setVisible(allowCreateDir);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Cloning the inflater with the FileSelectorTheme wrapper styles every inflated view, and
        // the list's layout manager uses the same wrapper.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.FileSelectorTheme);
        LayoutInflater themedInflater = inflater.cloneInContext(wrapper);
        final View view = themedInflater.inflate(R.layout.nnf_fragment_filepicker, container, false);
        // These inherited fields are assigned here because this override builds the whole view
        // without calling the base onCreateView.
        mNewFileButtonContainer = view.findViewById(R.id.nnf_newfile_button_container);
        mRegularButtonContainer = view.findViewById(R.id.nnf_button_container);

        Toolbar mToolbar = (Toolbar) view.findViewById(R.id.nnf_picker_toolbar);
        if (mToolbar != null) {
            setupToolbar(mToolbar);
        }

        ((ViewGroup) mToolbar.getParent()).removeView(mToolbar);

        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(wrapper));
        mAdapter = new FileItemAdapter<>(this);
        recyclerView.setAdapter(mAdapter);

        // Set views

        view.findViewById(R.id.nnf_button_cancel).setVisibility(View.INVISIBLE);
        // Both buttons are hidden; in single-selection mode a tap on a file confirms through
        // onClickOk instead.
        view.findViewById(R.id.nnf_button_ok).setVisibility(View.INVISIBLE);

        mCurrentDirView = (TextView) view.findViewById(R.id.nnf_current_dir);


        if (mCurrentPath != null && mCurrentDirView != null) {
            mCurrentDirView.setText(getFullPath(mCurrentPath));
        }

        // Dropping the ABOVE and BELOW rules detaches the list from its neighbouring views in the
        // relative layout, so its position no longer depends on them.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        params.removeRule(RelativeLayout.ABOVE);
        params.removeRule(RelativeLayout.BELOW);

        return view;
    }

    /**
     * Returns the text from the last dot in the whole path, dot included, or null when there is no
     * dot. For example, "/music/Song.MP3" gives ".MP3", and "/my.dir/notes" gives ".dir/notes",
     * which matches no format.
     */
    private String getExtension(File f) {
        String filePath = f.getPath();
        int i = filePath.lastIndexOf(".");
        if (i < 0) return null;
        return filePath.substring(i);
    }

    @Override
    protected boolean isItemVisible(File file) {
        // A non-folder file in a file mode shows only if the base check passes and its lowercased
        // extension is listed; for example, "clip.WAV" becomes ".wav" and shows, while "clip.ogg"
        // is hidden. Folders return false whatever the base check said, and anything else keeps
        // the base result.
        boolean ret = super.isItemVisible(file);

        if (ret && !isDir(file) && (mode == MODE_FILE || mode == MODE_FILE_AND_DIR)) {
            String fileName = getExtension(file);

            // Show only files with a supported extension
            if (fileName == null) {
                return false;
            } else if (fileFormats != null && !fileFormats.contains(fileName.toLowerCase())) {
                return false;
            } else {
                return true;
            }
        } else if (isDir(file)) {
            // Folders are always hidden
            Log.d("audition", "skipping folder " + file.getAbsolutePath());
            return false;
        }


        return ret;
    }

    @Override
    public void onClickCheckable(View v, CheckableViewHolder itemHolder) {
        // With single selection, the tapped file replaces all checked items and onClickOk(null)
        // confirms at once, so there is no separate confirm step.
        if (!allowMultiple) {
            mCheckedItems.clear();
            mCheckedItems.add(itemHolder.file);
            onClickOk(null);
            Log.i("audition", "debug 1 recent");
        } else {
            super.onClickCheckable(v, itemHolder);
            Log.i("audition", "debug 2 recent");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.FileSelectorTheme);
        LayoutInflater themedInflater = getActivity().getLayoutInflater().cloneInContext(wrapper);

        View view;

        switch (viewType) {
            case VIEWTYPE_HEADER:
                // The header row still gets a holder but is made invisible, and its view is kept
                // in rootFolderView.
                view = themedInflater.inflate(R.layout.nnf_filepicker_listitem_dir, parent, false);
                // Not used, inflate dummy dir
                view.setVisibility(View.INVISIBLE);
                rootFolderView = view;

                return new HeaderViewHolder(view);
            case VIEWTYPE_CHECKABLE:
                view = themedInflater.inflate(R.layout.nnf_filepicker_listitem_checkable, parent, false);
                return new CheckableViewHolder(view);
            default:
                view = themedInflater.inflate(R.layout.nnf_filepicker_listitem_dir, parent, false);
                return new DirViewHolder(view);
        }
    }

    @Override
    public void onClickCheckBox(CheckableViewHolder itemHolder) {
        // Toggles the file. Unchecking removes it from both the checked items and the visible
        // holders. Checking first clears other selections in single mode, then calls
        // onClickCheckable, which in that mode confirms the pick immediately.
        if (mCheckedItems.contains(itemHolder.file)) {
            itemHolder.checkbox.setChecked(false);
            mCheckedItems.remove(itemHolder.file);
            mCheckedVisibleViewHolders.remove(itemHolder);
        } else {
            if (!allowMultiple) {
                clearSelections();
            }

            itemHolder.checkbox.setChecked(true);
            mCheckedItems.add(itemHolder.file);
            mCheckedVisibleViewHolders.add(itemHolder);

            onClickCheckable(itemHolder.checkbox, itemHolder);
        }
    }

    /**
     * Directories first, then files by last modified, newest first
     *
     * @param o1 element 1
     * @param o2 element 2
     * @return -1 if o1 goes before o2, 1 if after, 0 when they tie
     */
    @Override
    protected int compareFiles(File o1, File o2) {
        // Calculate folder or File condition
        if (o1.isDirectory() && !o2.isDirectory()) {
            // Directories go first
            return -1;
        } else if (o2.isDirectory() && !o1.isDirectory()) {
            // Directories go first
            return 1;

        } else if (o1.lastModified() > o2.lastModified())
            return -1;
        else if (o1.lastModified() < o2.lastModified())
            return 1;
        else
            return 0;

    }

}
