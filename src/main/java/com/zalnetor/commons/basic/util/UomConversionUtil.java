/*
 * Converts a quantity in a named unit into a base unit: data sizes into bytes as a double, and
 * time spans into whole minutes as a long. Each method parses uomId with the matching enum's
 * valueOf, so the id must match a constant name exactly, case included. An unknown name becomes an
 * IllegalArgumentException that names the unit. A null uomId makes valueOf throw
 * NullPointerException, which the catch does not replace.
 */
package com.zalnetor.commons.basic.util;

public class UomConversionUtil {

    /**
     * Uses decimal prefixes and 8 bits to a byte, so each bit unit is its byte multiplier divided
     * by 8. For example, 2 DATA_Mb gives 2 × 125000 = 250000 bytes, and 3 DATA_KB gives 3000.
     */
    public static double dataSizeInBytes(double size, String uomId) {
        DataSize uom;
        try {
            uom = DataSize.valueOf(uomId);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(String.format("Unknown unit of measurement [%s]", uomId));
        }
        switch (uom) {
            case DATA_b:
                return 0.125 * size;
            case DATA_B:
                return size;
            case DATA_Kb:
                return 125 * size;
            case DATA_KB:
                return 1000 * size;
            case DATA_Mb:
                return 125000 * size;
            case DATA_MB:
                return 1000000 * size;
            case DATA_Gb:
                return 125000000 * size;
            case DATA_GB:
                return 1000000000 * size;
            case DATA_Tb:
                return 125000000000.0 * size;
            case DATA_TB:
                return 1000000000000.0 * size;
            case DATA_PB:
                return 1000000000000000.0 * size;
            // No current constant reaches this; a constant added to DataSize without a case here
            // lands in this throw.
            default:
                throw new IllegalArgumentException(String.format("Unknown unit of measurement [%s]", uomId));
        }
    }

    /**
     * A month counts as 43800 minutes (about 30.4 days) and a year as 365 days. ms and s use
     * integer division, so 90 s gives 1 minute. The products are long, so 5 millennia gives
     * 2628000000.
     */
    public static long timeIntervalInMinutes(int period, String uomId) {
        TimeFrequency uom;
        try {
            uom = TimeFrequency.valueOf(uomId);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(String.format("Unknown unit of measurement [%s]", uomId));
        }
        switch (uom) {
            case TF_min:
                return period;
            case TF_hr:
                return 60L * period;
            case TF_day:
                return 1440L * period;
            case TF_wk:
                return 10080L * period;
            case TF_mon:
                return 43800L * period;
            case TF_yr:
                return 525600L * period;
            case TF_decade:
                return 5256000L * period;
            case TF_century:
                return 52560000L * period;
            // Integer division truncates toward zero, so 59999 ms gives 0 and -90 s gives -1.
            case TF_ms:
                return period/60000;
            case TF_s:
                return period/60;
            // TF_score counts 20 of the 365-day years: 20 × 525600 = 10512000 minutes.
            case TF_score:
                return 10512000L * period;
            case TF_millenium:
                return 525600000L * period;
            default:
                throw new IllegalArgumentException(String.format("Unknown unit of measurement [%s]", uomId));
        }
    }
}
