package com.zalnetor.commons.entity.util;

/**
 * Operators to compare timestamp/date values
 */
public enum DateComparisonOperator {
    /**
     * Used for ENTITY_FLD_DATE, whose comparisonOperatorEnumTypeId returns this enum's simple
     * name.
     */
    DATE_EQUALS, DATE_NOT_EQUALS, DATE_BEFORE, DATE_AFTER
}
