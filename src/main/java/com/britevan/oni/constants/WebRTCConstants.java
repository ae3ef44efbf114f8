/*
 * Holds one static flag, captureQualitySlider, false unless code sets it.
 */
package com.britevan.oni.constants;

public class WebRTCConstants {
    public static boolean captureQualitySlider = false;
}
