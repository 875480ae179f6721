/*
 * Checks the ffmpeg filter string FilterHelper builds from an Effects: "anull" when nothing or
 * only neutral values are set, otherwise one filter for each set effect in a fixed order.
 */
package com.galtario.audition.com.galtario.audition.util;

import com.galtario.audition.Effects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FilterHelperTest {

    @Test
    public void unsetOrNeutralEffectsGiveAnull() {
        Effects effects = new Effects();
        assertEquals("anull", new FilterHelper(effects).getFilterString());

        effects.setEcho(0);
        effects.setBass(0d);
        effects.setTreble(0d);
        effects.setVolumeGain(1d);
        effects.setTempo(1d);
        effects.setPitch(0);
        assertEquals("anull", new FilterHelper(effects).getFilterString());
    }

    @Test
    public void filtersInFixedOrderWithPitchFromTheSampleRate() {
        Effects effects = new Effects();
        // Pitch moves the rate by ten per step from the sample rate: 48000 + (-2 × 10) = 47980.
        effects.setPitch(-2);
        effects.setSampleRate(48000);
        effects.setTempo(1.5);
        effects.setKaraokeEnabled(true);
        effects.setVolumeGain(2d);
        effects.setTreble(-3d);
        effects.setBass(5d);
        effects.setEcho(40);
        // The order is echo, bass, treble, volume, karaoke pan, tempo, pitch, whatever order the
        // setters were called in.
        assertEquals("aecho=0.6:0.5:40:0.2,bass=g=5.0,treble=g=-3.0,volume=2.0,pan='stereo|c0=c0|c1=-1*c1',"
                + "atempo=1.5,asetrate=r=47980", new FilterHelper(effects).getFilterString());
    }
}
