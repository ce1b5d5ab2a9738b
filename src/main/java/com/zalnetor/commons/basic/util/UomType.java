/*
 * Unit-of-measure type constants; createUom uses the UT_CURRENCY_MEASURE name as uomTypeEnumId
 * when the context has no such key.
 */
package com.zalnetor.commons.basic.util;

public enum UomType {
    UT_AREA_MEASURE,
    UT_CURRENCY_MEASURE,
    UT_DATASPD_MEASURE,
    UT_DATA_MEASURE,
    UT_DENSITY_MEAS,
    UT_ENERGY_MEASURE,
    UT_LENGTH_MEASURE,
    UT_OTHER_MEASURE,
    UT_POWER_MEASURE,
    UT_PRESSURE_MEASURE,
    UT_TEMP_MEASURE,
    UT_TIME_FREQ_MEASURE,
    UT_VELOCITY_MEASURE,
    UT_VOLUME_DRY_MEAS,
    UT_VOLUME_LIQ_MEAS,
    UT_WEIGHT_MEASURE
}
