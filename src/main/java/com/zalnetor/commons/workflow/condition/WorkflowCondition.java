/*
 * Contract for workflow conditions: each reports a logical group and evaluates against an instance
 * record.
 */
package com.zalnetor.commons.workflow.condition;

import org.moqui.context.ExecutionContext;
import org.moqui.entity.EntityValue;

public interface WorkflowCondition {

  long getLogicalGroup();

  boolean evaluate(ExecutionContext ec, EntityValue instance) throws Exception;
}
