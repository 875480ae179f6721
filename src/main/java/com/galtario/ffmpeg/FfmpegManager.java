package com.galtario.ffmpeg;

/**
 * Java bridge to the native ffmpeg code; updateProgress forwards to the listener when one is set.
 */
public class FfmpegManager {

    // Loads the native 'ffmpeg' library when the class is first used.
    static {
        System.loadLibrary("ffmpeg");
    }

    // The progress listener used to update progress values
    private ProgressListener listener;

    public void setListener(ProgressListener lis) {
        this.listener = lis;
    }

    /**
     * Public so native code can report progress through it.
     */
    public void updateProgress(int percentage) {
        if (listener != null) {
            listener.onProgress(percentage);
        }
    }

    /**
     * Returns an int array that SoundFile reads as frame count, sample rate, samples per frame,
     * actual sample rate and divide factor.
     */
    public native int[] generateWaveForm(String inFilename, String outFilename);

    public native int applyFilters(String inFilename, String filters,
                                   String outFilename, String format, int startPoint, int endPoint);

    public native int cancel();

    public interface ProgressListener {
        void onProgress(int percentage);
    }
}
