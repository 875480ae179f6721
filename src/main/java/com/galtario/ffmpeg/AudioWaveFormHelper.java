package com.galtario.ffmpeg;

/**
 * Only loads the native ffmpeg library.
 */
public class AudioWaveFormHelper {
    // Loads the native 'ffmpeg' library when the class is first used.
    static {
        System.loadLibrary("ffmpeg");
    }

}
