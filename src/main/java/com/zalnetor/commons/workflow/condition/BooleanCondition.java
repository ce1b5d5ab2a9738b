/*
 * Tests a fixed Boolean value against a truth operator and carries a logical group number, which
 * getLogicalGroup reports.
 */
package com.zalnetor.commons.workflow.condition;

import com.zalnetor.commons.entity.util.BooleanComparisonOperator;

import org.moqui.context.ExecutionContext;
import org.moqui.entity.EntityValue;

public class BooleanCondition implements WorkflowCondition {

  private long logicalGroup;
  private Boolean value;
  private BooleanComparisonOperator operator;

  public BooleanCondition(long logicalGroup, Boolean value, BooleanComparisonOperator operator) {
    this.logicalGroup = logicalGroup;
    this.value = value;
    this.operator = operator;
  }

  @Override public long getLogicalGroup() {
    return this.logicalGroup;
  }

  @Override public boolean evaluate(ExecutionContext ec, EntityValue instance) throws Exception {
    // A missing value never satisfies either operator.
    if (this.value == null) return false;

    // BOOL_TRUE holds when the value is true and BOOL_FALSE when it is false; any other operator
    // fails.
    switch (this.operator) {
      case BOOL_TRUE:
        return this.value;
      case BOOL_FALSE:
        return !this.value;
      default:
        return false;
    }
  }

  @Override public String toString() {
    return String.format("%d: %s %s", this.logicalGroup, this.value, this.operator);
  }
}
