/*
 * Builds waveform data for an audio file by calling FfmpegManager.generateWaveForm from the
 * constructor, which blocks until the native work and the parsing finish. The native call writes
 * one gain per line to gainFilePath and returns frame and rate figures; parseFrameGains then reads
 * that file into frameGains, averaging groups of lines when the returned divide factor is above
 * one. Native progress percentages become fractions for the caller's listener. A missing or empty
 * input file leaves every result at its default.
 */
package com.galtario.sound;

import android.util.Log;

import com.galtario.ffmpeg.FfmpegManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class SoundFile {

    private String TAG = "WaveformRenderer";
    private ProgressListener listener;
    private String filePath;
    private String gainFilePath;
    private int sampleRate;
    private int samplesPerFrame;
    private int numFrames;
    private int[] frameGains;
    private int fileSizeBytes;
    private String avgBitrateKbps;
    private String filetype = "audio";
    private int actualSampleRate = 44100;


    public SoundFile(String filePath, String gainFilePath, ProgressListener listener) {
        this.filePath = filePath;
        this.listener = listener;
        File file = new File(filePath);
        this.gainFilePath = gainFilePath;
        if (file.exists()) {
            // intValue keeps only the low 32 bits of the long length.
            fileSizeBytes = Long.valueOf(file.length()).intValue();
        }
        // A missing or empty file returns here, so frameGains stays null and numFrames stays 0.
        if (fileSizeBytes == 0) {
            return;
        }
        File gainFile = new File(this.gainFilePath);
        // Deleting the old gain file means the parse below reads only what this run writes.
        if (gainFile.exists()) {
            gainFile.delete();
        }
        Log.i(TAG, "Starting audio waveform render " + filePath);
        FfmpegManager ffmpegManager = new FfmpegManager();
        ffmpegManager.setListener(new FfmpegManager.ProgressListener() {
            @Override
            public void onProgress(int percentage) {
                // Dividing by 100 maps native percentages onto the documented 0.0 to 1.0 range, so
                // 45 becomes 0.45.
                listener.reportProgress((double) percentage / 100);
            }
        });


        // The native call writes the gain file and returns the waveform details
        int[] totals = ffmpegManager.generateWaveForm(filePath, gainFilePath);
        // Array order: frames, sample rate, samples per frame, actual sample rate, divide factor.
        numFrames = totals[0];
        sampleRate = totals[1];
        actualSampleRate = totals[3];
        samplesPerFrame = totals[2];
        int divideFactor = totals[4];
        Log.i(TAG, "ffmpeg details " + numFrames + " - " + sampleRate + " - " + actualSampleRate + " - " + divideFactor);

        parseFrameGains(divideFactor);
        Log.i(TAG, "parsed frames");
    }

    private void parseFrameGains(int sampleRateMultiplier) {
        if (sampleRateMultiplier != 0) {
            // Integer division, so 1000 frames with factor 4 gives 250 array slots.
            numFrames = numFrames / sampleRateMultiplier;
        }
        File gainFile = new File(gainFilePath);
        frameGains = new int[numFrames];
        int frameCount = 0;
        // let's parse the gain file and store the gains
        BufferedReader br = null;
        int total = 0;
        int counter = 0;
        try {
            String sCurrentLine;
            br = new BufferedReader(new FileReader(gainFile));
            // A factor of 0 or 1 copies one gain per line.
            if (sampleRateMultiplier > 1) {
                while ((sCurrentLine = br.readLine()) != null) {
                    int g = Integer.parseInt(sCurrentLine);
                    counter++;
                    total += g;
                    // Lines that do not fill a whole group are dropped, so 10 lines with factor 4
                    // give 2 gains and the last 2 lines are ignored.
                    if (counter % sampleRateMultiplier == 0) {
                        // Stores the group's mean, so gains 10 and 20 give 15.
                        frameGains[frameCount] = total / sampleRateMultiplier;
                        frameCount++;
                        total = 0;
                    }
                }
            } else {
                while ((sCurrentLine = br.readLine()) != null) {
                    int g = Integer.parseInt(sCurrentLine);
                    frameGains[frameCount] = g;
                    frameCount++;
                }
            }
            Log.i(TAG, "numFrames " + numFrames + " - " + frameCount);
        } catch (Exception e) {
            // Any read or number error is logged and parsing stops; gains already stored stay,
            // later slots stay 0.
            Log.e(TAG, "Error in parsing gain file", e);
        } finally {
            try {
                if (br != null) br.close();
            } catch (Exception ignored) {
            }
        }
    }

    public int getNumFrames() {
        return numFrames;
    }


    /**
     * Returns the array itself, so changes by the caller are seen by this object.
     */
    public int[] getFrameGains() {
        return frameGains;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {

        return samplesPerFrame;
    }

    public int getFileSizeBytes() {
        return fileSizeBytes;
    }

    public String getFiletype() {
        return filetype;
    }

    public String getAvgBitrateKbps() {
        return avgBitrateKbps;
    }



    public int getActualSampleRate() {
        return this.actualSampleRate;
    }


    /**
     * Returns -1 for every i.
     */
    public int getSeekableFrameOffset(int i) {
        return -1;
    }

    public interface ProgressListener {
        /**
         * Will be called by the SoundFile class periodically
         * with values between 0.0 and 1.0.
         */
        boolean reportProgress(double fractionComplete);
    }
}
