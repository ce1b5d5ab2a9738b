package com.zalnetor.commons.entity.util;

/**
 * Operators to compare boolean/bool/bit values
 */
public enum BooleanComparisonOperator {
    /**
     * Used for ENTITY_FLD_BOOLEAN, whose comparisonOperatorEnumTypeId returns this enum's simple
     * name.
     */
    BOOL_TRUE, BOOL_FALSE
}
