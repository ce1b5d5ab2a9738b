/* Stand-in for the Moqui framework (stubs/): a condition tested against rows held in memory. */
package org.moqui.entity;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

import org.moqui.impl.entity.EntityDefinition;

public class EntityCondition {

    /**
     * Fewer operators than Moqui, which also has LESS_THAN, GREATER_THAN, BETWEEN and others.
     */
    public enum ComparisonOperator { EQUALS, NOT_EQUAL, IN, NOT_IN, LIKE }

    /**
     * Only AND here; Moqui also has OR.
     */
    public enum JoinOperator { AND }

    public static final ComparisonOperator EQUALS = ComparisonOperator.EQUALS;
    public static final ComparisonOperator NOT_EQUAL = ComparisonOperator.NOT_EQUAL;

    private final BiPredicate<EntityDefinition, Map<String, Object>> test;

    public EntityCondition(BiPredicate<EntityDefinition, Map<String, Object>> test) {
        this.test = test;
    }

    public boolean matches(EntityDefinition ed, Map<String, Object> row) {
        return test.test(ed, row);
    }

    /** Compares a field of the row with the value converted to the field's type, as a database would bind it. */
    public static EntityCondition compare(String fieldName, ComparisonOperator operator, Object value) {
        return new EntityCondition((ed, row) -> {
            Object fieldValue = row.get(fieldName);
            Object bound = ed.convert(fieldName, value);
            switch (operator) {
                case EQUALS:
                    return Objects.equals(fieldValue, bound);
                case NOT_EQUAL:
                    return !Objects.equals(fieldValue, bound);
                case IN:
                    return ((Collection<?>) bound).contains(fieldValue);
                case NOT_IN:
                    return !((Collection<?>) bound).contains(fieldValue);
                default:
                    String regex = Pattern.quote(String.valueOf(bound)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                    return fieldValue != null && Pattern.compile(regex, Pattern.DOTALL).matcher(fieldValue.toString()).matches();
            }
        });
    }
}
