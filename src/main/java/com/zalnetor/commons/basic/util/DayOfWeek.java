/*
 * Day constants declared Sunday first, so ordinal() runs 0 for Sunday to 6 for Saturday.
 */
package com.zalnetor.commons.basic.util;

public enum DayOfWeek {
    DowSunday,
    DowMonday,
    DowTuesday,
    DowWednesday,
    DowThursday,
    DowFriday,
    DowSaturday;
}
