/*
 * Time unit constants that timeIntervalInMinutes parses by exact name from uomId.
 */
package com.zalnetor.commons.basic.util;

public enum TimeFrequency {
    TF_century,
    TF_day,
    TF_decade,
    TF_hr,
    TF_millenium,
    TF_min,
    TF_mon,
    TF_ms,
    TF_s,
    TF_score,
    TF_wk,
    TF_yr;
}
