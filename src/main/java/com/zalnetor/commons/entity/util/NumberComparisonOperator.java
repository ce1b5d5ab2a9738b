package com.zalnetor.commons.entity.util;

/**
 * Operators to compare number values
 */
public enum NumberComparisonOperator {
    /**
     * Used for ENTITY_FLD_NUMBER, whose comparisonOperatorEnumTypeId returns this enum's simple
     * name.
     */
    NUM_EQUALS, NUM_NOT_EQUALS, NUM_LESS_THAN, NUM_LESS_THAN_EQUALS, NUM_GREATER_THAN, NUM_GREATER_THAN_EQUALS
}
