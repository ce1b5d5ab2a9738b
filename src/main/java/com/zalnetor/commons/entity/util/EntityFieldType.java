/*
 * Lists the kinds of entity field that can be filtered, and maps each kind to the name of its
 * operator enum type.
 */
package com.zalnetor.commons.entity.util;

public enum EntityFieldType {
    ENTITY_FLD_TEXT,
    ENTITY_FLD_NUMBER,
    ENTITY_FLD_DATE,
    ENTITY_FLD_BOOLEAN;

    /**
     * A null argument throws from the switch. The _NA_ default is unreachable for the four current
     * constants.
     */
    public static String comparisonOperatorEnumTypeId(EntityFieldType fieldType) {
        switch (fieldType) {
            case ENTITY_FLD_BOOLEAN:
                return "BooleanComparisonOperator";
            case ENTITY_FLD_DATE:
                return "DateComparisonOperator";
            case ENTITY_FLD_TEXT:
                return "TextComparisonOperator";
            case ENTITY_FLD_NUMBER:
                return "NumberComparisonOperator";
            default:
                return "_NA_";
        }
    }
}
