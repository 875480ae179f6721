/*
 * Holds the settings for one audio job (echo, bass, treble, gain, trim points, noise range and
 * filter flag, karaoke, pitch, tempo and sample rate) and carries them between components as a
 * Parcelable. The Parcel constructor and writeToParcel must use the same order and types, and
 * CREATOR rebuilds an instance from a parcel. Echo, bass, treble, pitch, tempo and sampleRate have
 * no defaults and must be set before parceling.
 */
package com.galtario.audition;

import android.os.Parcel;
import android.os.Parcelable;

public class Effects implements HasEffects {
    private Integer echo;

    private Double bass;
    private Double treble;
    private Double volumeGain = 1d;
    private Double startPoint = 0d;
    private Double endPoint = 0d;
    /**
     * An int so writeInt can store it; 1 means enabled, and isKaraokeEnabled treats any other
     * value as off.
     */
    private Integer karaokeEnabled = 0;

    private Double noiseStart = 0d;
    private Double noiseEnd = 0d;
    /**
     * Written to the parcel as an int, 1 when enabled.
     */
    private boolean noiseFilterEnabled;

    private Integer pitch;
    private Double tempo;
    
    private Integer sampleRate;

    public Effects() {}
    /**
     * Reads in exactly the order writeToParcel writes: echo, gain, bass, treble, start, end, noise
     * start, noise end, karaoke, pitch, tempo, sample rate, then the noise flag; moving one read
     * shifts every later value.
     */
    public Effects(Parcel source) {

        echo = source.readInt();
        volumeGain = source.readDouble();
        bass = source.readDouble();
        treble = source.readDouble();
        startPoint = source.readDouble();
        endPoint = source.readDouble();
        noiseStart = source.readDouble();
        noiseEnd = source.readDouble();
        karaokeEnabled = source.readInt();
        pitch = source.readInt();
        tempo = source.readDouble();
        sampleRate = source.readInt();
        noiseFilterEnabled = source.readInt() == 1;
    }

    @Override
    public int describeContents() {

        // No file descriptors are written, so no content flags.
        return 0;
    }
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        // Each Integer or Double field is unboxed here, so any field left null throws
        // NullPointerException.
        dest.writeInt(echo);
        dest.writeDouble(volumeGain);
        dest.writeDouble(bass);
        dest.writeDouble(treble);
        dest.writeDouble(startPoint);
        dest.writeDouble(endPoint);
        dest.writeDouble(noiseStart);
        dest.writeDouble(noiseEnd);
        dest.writeInt(karaokeEnabled);
        dest.writeInt(pitch);
        dest.writeDouble(tempo);
        dest.writeInt(sampleRate);
        dest.writeInt(noiseFilterEnabled ? 1 : 0);
    }
    @Override
    public Integer getEcho() {

        return this.echo;
    }

    @Override
    public Double getBass() {

        return this.bass;
    }

    @Override
    public Double getTreble() {

        return this.treble;
    }

    @Override
    public Double getVolumeGain() {

        return this.volumeGain;
    }

    @Override
    public Double getStartPoint() {

        return startPoint;
    }

    @Override
    public Double getEndPoint() {

        return endPoint;
    }

    public void setVolumeGain(Double volumeGain) {

        this.volumeGain = volumeGain;
    }

    public void setBass(Double bass) {

        this.bass = bass;
    }

    public void setTreble(Double treble) {

        this.treble = treble;
    }

    public void setStartPoint(Double startPoint) {

        this.startPoint = startPoint;
    }

    public void setEndPoint(Double endPoint) {

        this.endPoint = endPoint;
    }

    public void setNoiseStart(final Double noiseStart) {

        this.noiseStart = noiseStart;
    }

    public void setNoiseEnd(final Double noiseEnd) {

        this.noiseEnd = noiseEnd;
    }

    public void setNoiseFilterEnabled(final boolean noiseFilterEnabled) {

        this.noiseFilterEnabled = noiseFilterEnabled;
    }

    @Override
    public Double getNoiseStart() {

        return this.noiseStart;
    }

    @Override
    public Double getNoiseEnd() {

        return this.noiseEnd;
    }

    @Override
    public boolean isNoiseFilterEnabled() {

        return this.noiseFilterEnabled;
    }

    public void setEcho(Integer echo) {

        this.echo = echo;
    }

    @Override
    public boolean isKaraokeEnabled() {

        return karaokeEnabled == 1 ? true : false;
    }

    /**
     * Stored as 1 or 0 to match the int written to the parcel.
     */
    public void setKaraokeEnabled(boolean karaokeEnabled) {

        if (karaokeEnabled) {

            this.karaokeEnabled = 1;
        } else {

            this.karaokeEnabled = 0;
        }
    }

    @Override
    public Double getTempo() {

        return this.tempo;
    }

    @Override
    public Integer getPitch() {

        return this.pitch;
    }

    public void setPitch(Integer pitch) {

        this.pitch = pitch;
    }

    public void setTempo(Double tempo) {

        this.tempo = tempo;
    }
    
    public void setSampleRate(final Integer sampleRate) {

        this.sampleRate = sampleRate;
    }

    @Override
    public Integer getSampleRate() {

        return this.sampleRate;
    }

    /**
     * Required by Parcelable; createFromParcel uses the Parcel constructor, and newArray allocates
     * an array of nulls of the given size.
     */
    public static final Parcelable.Creator<Effects> CREATOR = new Parcelable.Creator<Effects>() {
        @Override
        public Effects createFromParcel(final Parcel source) {

            return new Effects(source);
        }

        @Override
        public Effects[] newArray(final int size) {

            return new Effects[size];
        }
    };
}
