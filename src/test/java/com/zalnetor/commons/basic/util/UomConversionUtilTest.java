/*
 * Checks the static unit conversions in UomConversionUtil and the mapping from EntityFieldType
 * constants to comparison-operator enum type ids, with no database or execution context involved.
 */
package com.zalnetor.commons.basic.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalnetor.commons.entity.util.EntityFieldType;

import org.junit.jupiter.api.Test;

class UomConversionUtilTest {

    @Test
    void dataSizeInBytes() {
        // 2 DATA_Mb gives 250000.0, so one DATA_Mb counts as 125000 bytes. An unknown unit id
        // throws IllegalArgumentException with the id in brackets.
        assertEquals(250000.0, UomConversionUtil.dataSizeInBytes(2, "DATA_Mb"));
        assertEquals("Unknown unit of measurement [DATA_XB]",
                assertThrows(IllegalArgumentException.class, () -> UomConversionUtil.dataSizeInBytes(1, "DATA_XB")).getMessage());
    }

    @Test
    void timeIntervalInMinutes() {
        // 90 seconds gives 1, so the result is truncated rather than rounded. 5 TF_millenium gives
        // 2628000000, which is 525600000 minutes each.
        assertEquals(1, UomConversionUtil.timeIntervalInMinutes(90, "TF_s"));
        assertEquals(2628000000L, UomConversionUtil.timeIntervalInMinutes(5, "TF_millenium"));
        assertThrows(IllegalArgumentException.class, () -> UomConversionUtil.timeIntervalInMinutes(1, "TF_fortnight"));
    }

    @Test
    void comparisonOperatorEnumTypeId() {
        assertEquals("BooleanComparisonOperator", EntityFieldType.comparisonOperatorEnumTypeId(EntityFieldType.ENTITY_FLD_BOOLEAN));
        assertEquals("DateComparisonOperator", EntityFieldType.comparisonOperatorEnumTypeId(EntityFieldType.ENTITY_FLD_DATE));
        assertEquals("TextComparisonOperator", EntityFieldType.comparisonOperatorEnumTypeId(EntityFieldType.ENTITY_FLD_TEXT));
        assertEquals("NumberComparisonOperator", EntityFieldType.comparisonOperatorEnumTypeId(EntityFieldType.ENTITY_FLD_NUMBER));
    }
}
