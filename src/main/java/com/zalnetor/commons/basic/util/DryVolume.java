/*
 * Dry volume unit constants with no fields or methods.
 */
package com.zalnetor.commons.basic.util;

public enum DryVolume {
    VDRY_ST,
    VDRY_cm3,
    VDRY_ft3,
    VDRY_in3,
    VDRY_m3,
    VDRY_mm3,
    VDRY_yd3
}
