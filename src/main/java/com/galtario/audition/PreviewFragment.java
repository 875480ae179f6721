/*
 * Plays back one audio file through a nested waveform fragment and offers two exits, chosen by the
 * "source" value. In noise-sample mode the Done button returns the waveform's selected start and
 * end as an activity result; otherwise the buttons open a fresh file selection or share the file.
 * The file path and source arrive through setArguments, are kept in fields, and are saved and
 * restored across recreation. onCreateView must set the waveform fragment before initHandlers
 * runs, because every handler and the play listener call it, and the listener keeps the play,
 * pause and stop icons in step with playback.
 */
package com.galtario.audition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

public class PreviewFragment extends Fragment {

    private String fileName;
    private String src; // indicates if Preview request was from another activity(called as a result activity)
    private OnFragmentInteractionListener mListener;
    private CustomWaveformFragment wf;
    private View view;
    private Button newBtn;
    private Button shareBtn;

    public PreviewFragment() { }

    @Override
    public void setArguments(Bundle args) {
        // The bundle is read into fields without being handed to the base class, so these fields
        // are the only copy of the path and source for this instance.
        fileName = args.getString("filePath");
        src = args.getString("source");
    }

    public static PreviewFragment newInstance() {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_preview, container, false);

        newBtn = (Button) view.findViewById(R.id.editNew);
        shareBtn = (Button) view.findViewById(R.id.shareBtn);

        // On first creation the waveform fragment is built with the same file path and added under
        // tag "pwf". On recreation the fragment manager has already restored it, so it is looked
        // up by that tag instead of being added a second time.
        if (savedInstanceState == null) {

            wf = new CustomWaveformFragment();
            Bundle args = new Bundle();
            args.putString("filePath", fileName);
            wf.setArguments(args);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(view.findViewById(R.id.previewFrame).getId(), wf, "pwf");
            ft.commit();

        } else {
            // src and fileName are saved in onSaveInstanceState because setArguments does not run
            // again on recreation.
            src = savedInstanceState.getString("src");
            fileName = savedInstanceState.getString("fileName");
            wf = (CustomWaveformFragment) getFragmentManager().findFragmentByTag("pwf");

        }


        // Noise-sample mode relabels the new-file button as "Done" and hides sharing; INVISIBLE
        // keeps the share button's space in the layout.
        if (src.equalsIgnoreCase("noiseSample")) {
            newBtn.setText("Done");
            shareBtn.setVisibility(View.INVISIBLE);

        }

        initHandlers(view);
        return view;
    }

    private void initHandlers(final View view) {

        final ImageView pause = (ImageView) view.findViewById(R.id.previewPause);
        final ImageView play = (ImageView) view.findViewById(R.id.previewPlay);
        final ImageView stop = (ImageView) view.findViewById(R.id.previewStop);

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                wf.pause();
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                wf.stop();

            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                wf.play();
            }
        });

        // Each callback selects exactly one of the three icons, so the icons follow the waveform
        // fragment's reported state rather than the clicks themselves.
        wf.setPlayListener(new CustomWaveformFragment.PlayListener() {
            @Override
            public void onPlay() {
                play.setSelected(true);
                pause.setSelected(false);
                stop.setSelected(false);
            }

            @Override
            public void onPause() {
                play.setSelected(false);
                pause.setSelected(true);
                stop.setSelected(false);
            }

            @Override
            public void onStop() {

                play.setSelected(false);
                pause.setSelected(false);
                stop.setSelected(true);

            }
        });

        if (src.equalsIgnoreCase("noiseSample")) {
            newBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback stops before the range is read. MainActivity.onActivityResult reads
                    // these two keys for its noise request code and copies them into its own
                    // intent.
                    wf.stop();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("noiseStart", wf.getStartTime());
                    returnIntent.putExtra("noiseEnd", wf.getEndTime());

                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();

                }
            });
        } else {

            newBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wf.stop();
                    // CLEAR_TOP brings an existing FileSelector in the task forward and closes the
                    // activities above it, and finishing here keeps the preview from staying
                    // behind.
                    Intent intent = new Intent(getActivity(), FileSelector.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });

            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored path is handed to the share target as a content uri of the
                    // app's file provider, readable by the target.
                    Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(fileName));
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.setType("audio/*");

                    startActivity(Intent.createChooser(share, "Share audio"));

                }
            });

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Stops playback if the waveform fragment exists, then finishes with RESULT_CANCELED.
     * MainActivity's result handler acts only on RESULT_OK, so its earlier noise values stay as
     * they were.
     */
    public void handleBackPress() {
        if (wf != null) {
            wf.stop();
        }

        Intent returnIntent = new Intent();
        getActivity().setResult(Activity.RESULT_CANCELED, returnIntent);
        getActivity().finish();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These key names must match the reads in onCreateView's else branch.
        savedInstanceState.putString("src", src);
        savedInstanceState.putString("fileName", fileName);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
