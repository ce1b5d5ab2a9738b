/*
 * Data size unit constants whose exact names dataSizeInBytes accepts as uomId.
 */
package com.zalnetor.commons.basic.util;

public enum DataSize {
    DATA_b,
    DATA_B,
    DATA_Gb,
    DATA_GB,
    DATA_Kb,
    DATA_KB,
    DATA_Mb,
    DATA_MB,
    DATA_PB,
    DATA_Tb,
    DATA_TB
}
