package com.galtario.audition;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtario.audition.data.AuditionSession;
import com.galtario.audition.data.DatabaseHelper;
import com.galtario.audition.data.Filter;

import java.util.HashMap;

/**
 * Effects tab: a control for each effect, the noise sample choice, and Save, which hands the
 * effects and the range chosen on the select tab (read from the activity's intent) to SaveActivity.
 */
public class EffectsFragment extends Fragment {

    private SeekBar echoSeek, bassSeek, trebleSeek, volumeSeek, pitchSeek, tempoSeek;
    private TextView echoValue, bassValue, trebleValue, volumeValue, pitchValue, tempoValue;
    private CheckBox karaokeCheck, noiseFilterCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_effects, container, false);

        echoSeek = (SeekBar) view.findViewById(R.id.echoSeek);
        bassSeek = (SeekBar) view.findViewById(R.id.bassSeek);
        trebleSeek = (SeekBar) view.findViewById(R.id.trebleSeek);
        volumeSeek = (SeekBar) view.findViewById(R.id.volumeSeek);
        pitchSeek = (SeekBar) view.findViewById(R.id.pitchSeek);
        tempoSeek = (SeekBar) view.findViewById(R.id.tempoSeek);
        echoValue = (TextView) view.findViewById(R.id.echoValue);
        bassValue = (TextView) view.findViewById(R.id.bassValue);
        trebleValue = (TextView) view.findViewById(R.id.trebleValue);
        volumeValue = (TextView) view.findViewById(R.id.volumeValue);
        pitchValue = (TextView) view.findViewById(R.id.pitchValue);
        tempoValue = (TextView) view.findViewById(R.id.tempoValue);
        karaokeCheck = (CheckBox) view.findViewById(R.id.karaokeCheck);
        noiseFilterCheck = (CheckBox) view.findViewById(R.id.noiseFilterCheck);

        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showValues();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        };
        echoSeek.setOnSeekBarChangeListener(seekListener);
        bassSeek.setOnSeekBarChangeListener(seekListener);
        trebleSeek.setOnSeekBarChangeListener(seekListener);
        volumeSeek.setOnSeekBarChangeListener(seekListener);
        pitchSeek.setOnSeekBarChangeListener(seekListener);
        tempoSeek.setOnSeekBarChangeListener(seekListener);
        showValues();

        // Requested through the activity: a fragment's request code is altered, and
        // MainActivity.onActivityResult expects NOISE_ACTIVITY_CODE.
        view.findViewById(R.id.noiseSampleBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PreviewActivity.class);
                intent.putExtra("source", "noiseSample");
                intent.putExtra("filePath", getActivity().getIntent().getStringExtra("filePath"));
                getActivity().startActivityForResult(intent, RequestCode.NOISE_ACTIVITY_CODE);
            }
        });

        Button saveBtn = (Button) view.findViewById(R.id.effectsSaveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        return view;
    }

    // Effect values from the controls; 0 (1 for volume and tempo) leaves the sound unchanged.

    private Integer getEcho() {
        return echoSeek.getProgress() * 50;
    }

    private Double getBass() {
        return (double) (bassSeek.getProgress() - 20);
    }

    private Double getTreble() {
        return (double) (trebleSeek.getProgress() - 20);
    }

    private Double getVolume() {
        return volumeSeek.getProgress() / 10d;
    }

    private Integer getPitch() {
        return pitchSeek.getProgress() - 10;
    }

    private Double getTempo() {
        return (tempoSeek.getProgress() + 5) / 10d;
    }

    private void showValues() {
        echoValue.setText(getEcho() + " ms");
        bassValue.setText(getBass() + " dB");
        trebleValue.setText(getTreble() + " dB");
        volumeValue.setText("x" + getVolume());
        pitchValue.setText(String.valueOf(getPitch()));
        tempoValue.setText("x" + getTempo());
    }

    /**
     * Every field is set, since writeToParcel unboxes them all; the range, sample rate and noise
     * sample come from the extras MainActivity keeps in its intent.
     */
    private void save() {
        Intent activityIntent = getActivity().getIntent();
        Double startPoint = activityIntent.getDoubleExtra("startPoint", 0);
        Double endPoint = activityIntent.getDoubleExtra("endPoint", 0);

        Effects effects = new Effects();
        effects.setEcho(getEcho());
        effects.setBass(getBass());
        effects.setTreble(getTreble());
        effects.setVolumeGain(getVolume());
        effects.setPitch(getPitch());
        effects.setTempo(getTempo());
        effects.setKaraokeEnabled(karaokeCheck.isChecked());
        effects.setNoiseFilterEnabled(noiseFilterCheck.isChecked());
        effects.setStartPoint(startPoint);
        effects.setEndPoint(endPoint);
        effects.setSampleRate(activityIntent.getIntExtra("sampleRate", 0));
        effects.setNoiseStart(activityIntent.getDoubleExtra("noiseStart", 0));
        effects.setNoiseEnd(activityIntent.getDoubleExtra("noiseEnd", 0));

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
        AuditionSession session = dbHelper.getCurrentSession();
        if (session != null) {
            // Only the edits that change the sound are recorded, keyed by edit_type name.
            HashMap<String, String> filters = new HashMap<String, String>();
            if (getEcho() != 0) {
                filters.put("ECHO", String.valueOf(getEcho()));
            }
            if (getBass() != 0) {
                filters.put("BASS", String.valueOf(getBass()));
            }
            if (getTreble() != 0) {
                filters.put("TREBLE", String.valueOf(getTreble()));
            }
            if (getVolume() != 1) {
                filters.put("VOLUME", String.valueOf(getVolume()));
            }
            if (getPitch() != 0) {
                filters.put("PITCH", String.valueOf(getPitch()));
            }
            if (getTempo() != 1) {
                filters.put("TEMPO", String.valueOf(getTempo()));
            }
            if (karaokeCheck.isChecked()) {
                filters.put("KARAOKE", "true");
            }
            if (noiseFilterCheck.isChecked()) {
                filters.put("NOISE_FILTER", "true");
            }
            dbHelper.insertFilters(filters, session.getSessionId());
            dbHelper.insertFilter(new Filter("TRIM", null, startPoint, endPoint), session.getSessionId());
        }

        Intent intent = new Intent(getActivity(), SaveActivity.class);
        intent.putExtra("filePath", activityIntent.getStringExtra("filePath"));
        intent.putExtra("effects", effects);
        getActivity().startActivity(intent);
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
