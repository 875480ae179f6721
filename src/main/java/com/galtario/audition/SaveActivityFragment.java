/*
 * A Fragment whose view is inflated from R.layout.fragment_save without attaching it to the
 * container; it adds no behavior of its own.
 */
package com.galtario.audition;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SaveActivityFragment extends Fragment {

    public SaveActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_save, container, false);
        return rootView;
    }
}
