/*
 * Geographic type constants such as city, county city, state, province, country and postal code.
 */
package com.zalnetor.commons.basic.util;

public enum GeoType {
    GEOT_CITY,
    GEOT_COUNTRY,
    GEOT_COUNTY_CITY,
    GEOT_GROUP,
    GEOT_MUNICIPALITY,
    GEOT_POSTAL_CODE,
    GEOT_PROVINCE,
    GEOT_REGION,
    GEOT_SALES_REGION,
    GEOT_SERVICE_REGION,
    GEOT_STATE,
    GEOT_TERRITORY
}
