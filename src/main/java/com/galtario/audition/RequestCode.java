package com.galtario.audition;

/**
 * Class holding request codes for request from activity to start another activity
 */

public class RequestCode {

    /**
     * RequestCode for getting the result from NoiseActivity
     */
    public static final int NOISE_ACTIVITY_CODE = 2145;

}
