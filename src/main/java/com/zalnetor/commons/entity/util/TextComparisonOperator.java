package com.zalnetor.commons.entity.util;

/**
 * Operators to compare text values
 */
public enum TextComparisonOperator {
    /**
     * Used for ENTITY_FLD_TEXT, whose comparisonOperatorEnumTypeId returns this enum's simple
     * name.
     */
    TXT_EQUALS, TXT_NOT_EQUALS, TXT_STARTS_WITH, TXT_ENDS_WITH, TXT_CONTAINS, TXT_NOT_CONTAINS, TXT_EMPTY, TXT_NOT_EMPTY
}
