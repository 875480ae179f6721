package com.galtario.audition;

import android.os.Parcelable;

/**
 * The effect settings of one processing run, as SaveActivity and FilterHelper read them.
 */
public interface HasEffects extends Parcelable {

    Integer getEcho();

    Double getBass();

    Double getTreble();

    Double getVolumeGain();

    Double getStartPoint();

    Double getEndPoint();

    Double getNoiseStart();

    Double getNoiseEnd();

    boolean isNoiseFilterEnabled();

    boolean isKaraokeEnabled();

    Double getTempo();

    Integer getPitch();

    Integer getSampleRate();
}
