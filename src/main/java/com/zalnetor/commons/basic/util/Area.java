/*
 * Area unit constants; the conversion code shown here converts none of them.
 */
package com.zalnetor.commons.basic.util;

public enum Area {
    AREA_A,
    AREA_a,
    AREA_cm2,
    AREA_ft2,
    AREA_ha,
    AREA_in2,
    AREA_km2,
    AREA_m2,
    AREA_mi2,
    AREA_mm2,
    AREA_rd2,
    AREA_yd2
}
