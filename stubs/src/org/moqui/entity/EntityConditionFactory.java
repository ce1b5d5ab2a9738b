/* Stand-in for the Moqui framework (stubs/): builds conditions for EntityFind. */
package org.moqui.entity;

public class EntityConditionFactory {

    public EntityCondition getTrueCondition() {
        return new EntityCondition((ed, row) -> true);
    }

    public EntityCondition makeCondition(String fieldName, EntityCondition.ComparisonOperator operator, Object value) {
        return EntityCondition.compare(fieldName, operator, value);
    }

    public EntityCondition makeCondition(EntityCondition left, EntityCondition.JoinOperator operator, EntityCondition right) {
        // Ignores the operator and always ANDs, where Moqui's OR needs only one side.
        return new EntityCondition((ed, row) -> left.matches(ed, row) && right.matches(ed, row));
    }
}
