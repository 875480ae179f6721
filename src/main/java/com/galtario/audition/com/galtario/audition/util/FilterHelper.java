/*
 * Builds a comma-separated audio filter chain in FFmpeg filter syntax from the effect values held
 * by a HasEffects object, and also exposes that object's trim points and noise-filter flag.
 * getFilterString reads each effect in a fixed order, skips null or neutral values, joins the rest
 * with commas, and falls back to a pass-through filter when nothing is active.
 */
package com.galtario.audition.com.galtario.audition.util;

import android.util.Log;

import com.galtario.audition.HasEffects;

public class FilterHelper {

  private HasEffects effects;
  public FilterHelper(HasEffects effects) {
    this.effects = effects;
  }

  public String getFilterString() {
    String filters = "";
    // Null and neutral values (0 for echo, bass, treble and pitch; 1 for volume and tempo) add
    // nothing, so default settings leave the chain empty.
    if (effects.getEcho() != null && effects.getEcho() != 0) {
      filters += "aecho=0.6:0.5:" + effects.getEcho() + ":0.2";
      filters += ",";
    }
    if (effects.getBass() != null && effects.getBass() != 0) {
      filters += "bass=g=" + effects.getBass();
      filters += ",";
    }
    if (effects.getTreble() != null && effects.getTreble() != 0) {
      filters += "treble=g=" + effects.getTreble();
      filters += ",";
    }
    if (effects.getVolumeGain() != null && effects.getVolumeGain() != 1) {
      filters += "volume=" + effects.getVolumeGain();
      filters += ",";
    }
    if (effects.isKaraokeEnabled()) {
      filters += "pan='stereo|c0=c0|c1=-1*c1'";
      filters += ",";
    }
    if (effects.getTempo() != null && effects.getTempo() != 1) {
      filters += "atempo=" + effects.getTempo();
      filters += ",";
    }
    if (effects.getPitch() != null && effects.getPitch() != 0) {
      Integer rate = effects.getSampleRate();
      Log.i("Effects", "sample rate " + rate + " - " + effects.getPitch());
      // The new rate is the source rate plus ten per pitch step, e.g. rate 44100 with pitch 5
      // gives asetrate=r=44150.
      filters += "asetrate=r=" + (rate + effects.getPitch() * 10);
      filters += ",";
    }
    // Drops the single trailing comma left by the last filter appended.
    if(filters.endsWith(",")) {
      filters = filters.substring(0,filters.lastIndexOf(","));
    }
    // "anull" passes audio through unchanged, so callers always receive a non-empty filter string.
    if (filters.isEmpty()) {
      filters = "anull";
    }
    return filters;
  }

  public int getStartPoint() {
    return effects.getStartPoint().intValue();
  }
  public int getEndPoint() { return effects.getEndPoint().intValue(); }

  public boolean hasOnlineEffects() {
    return effects.isNoiseFilterEnabled();
  }

}
