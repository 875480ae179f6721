/*
 * Records microphone audio to a timestamped .mp4 file on external storage and logs each started
 * recording as a "RECORD" session in DatabaseHelper. startRecording builds the path, stores it as
 * the "filePath" extra on the host activity's intent, then configures and starts the
 * MediaRecorder. The recording flag blocks a second start and controls whether getMaxAmplitude
 * queries the recorder. stopRecording stops and releases the recorder from the last start, then
 * notifies the optional RecordingListener, so calls must go start then stop.
 */
package com.galtario.audition;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.galtario.audition.data.DatabaseHelper;

public class RecordingFragment extends Fragment {

    /**
     * Callback run by stopRecording after the recorder has been released, whether or not stop
     * succeeded.
     */
    public interface RecordingListener {
        void onStop();
    }

    /**
     * True only between a successful startRecording and the next stopRecording.
     */
    private boolean recording = false;
    private MediaRecorder mRecorder = null;
    private String filePath;
    private RecordingListener listener;

    public void setRecordingListener(RecordingListener listener) {
        this.listener = listener;
    }
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mRecorder, the flag and the path alive across configuration
        // changes such as rotation.
        setRetainInstance(true);
    }

    public boolean startRecording(){

        // A second start while one is running is refused, and the caller gets false.
        if(recording) {
            return false;
        }

        long tsLong = System.currentTimeMillis();
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // For a clock value of 123 this gives "<external root>/recording_123.mp4".
        filePath = path + "/recording_" + tsLong + ".mp4";
        // Uses the "filePath" key, the same key SaveActivity reads from its own intent.
        getActivity().getIntent().putExtra("filePath",filePath);

        Log.d("Audition","final path : " + filePath);
        mRecorder = new MediaRecorder();

        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat (MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(filePath);
            mRecorder.setAudioChannels(2);
            mRecorder.setAudioSamplingRate(48000);
            mRecorder.setAudioEncodingBitRate(128000);

            // MediaRecorder requires source, format and encoder settings before prepare, and
            // prepare before start.
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // The failed recorder is released and recording stays false, so another start can be
            // tried.
            mRecorder.release();
            Toast.makeText(this.getContext(),"There is already an active recording session",Toast.LENGTH_LONG).show();
            return false;
        }
        // The session is kept only for a recording that has started.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
        dbHelper.init().createSession("RECORD",filePath);
        recording = true;

        return true;
    }

    public void stopRecording() {

        // Cleared first so getMaxAmplitude returns 0 even if stop throws.
        recording = false;
        try {
            mRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.getContext(),"Recording session was interrupted. Please record again ",Toast.LENGTH_LONG).show();
        } finally {
            // Released in finally so the native recorder is freed even when stop throws, as it
            // does when no valid audio was captured.
            mRecorder.release();
        }
        if(listener!=null)
            listener.onStop();

    }

    public int getMaxAmplitude() {
        // Returns 0 while idle instead of querying a recorder that is not running.
        if(mRecorder!=null && recording) {
            return mRecorder.getMaxAmplitude();
        }
        return 0;
    }

    public String getFilePath() {
        return filePath;
    }
}
