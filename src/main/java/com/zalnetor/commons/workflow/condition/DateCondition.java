/*
 * Compares two fixed dates with a date operator and reports the logical group it was built with;
 * if either operand is null, the condition is false.
 */
package com.zalnetor.commons.workflow.condition;

import com.zalnetor.commons.entity.util.DateComparisonOperator;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.moqui.context.ExecutionContext;
import org.moqui.entity.EntityValue;

public class DateCondition implements WorkflowCondition {

  private long logicalGroup;
  private Date leftOperand;
  private Date rightOperand;
  private DateComparisonOperator operator;

  public DateCondition(long logicalGroup, Date leftOperand, DateComparisonOperator operator,
      Date rightOperand) {
    this.logicalGroup = logicalGroup;
    this.leftOperand = leftOperand;
    this.operator = operator;
    this.rightOperand = rightOperand;
  }

  @Override public long getLogicalGroup() {
    return this.logicalGroup;
  }

  @Override public boolean evaluate(ExecutionContext ec, EntityValue instance) throws Exception {
    if (this.leftOperand == null || this.rightOperand == null) return false;

    switch (this.operator) {
      // Before and after compare exact instants, so two times on the same day still order
      // strictly: 09:00 is before 17:00.
      case DATE_BEFORE:
        return this.leftOperand.before(this.rightOperand);
      case DATE_AFTER:
        return this.leftOperand.after(this.rightOperand);
      // Equality ignores the time of day: isSameDay compares era, year and day of year, so 09:00
      // and 17:00 on one day are equal, although DATE_BEFORE also holds for them.
      case DATE_EQUALS:
        return DateUtils.isSameDay(this.leftOperand, this.rightOperand);
      case DATE_NOT_EQUALS:
        return !DateUtils.isSameDay(this.leftOperand, this.rightOperand);
      default:
        return false;
    }
  }

  @Override public String toString() {
    return String.format("%d: %s %s %s", this.logicalGroup, this.leftOperand, this.operator,
        this.rightOperand);
  }
}
