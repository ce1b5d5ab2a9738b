/*
 * Runs a stored script against a workflow instance through evaluateScript and turns its result
 * into pass or fail, tagged with a logical group.
 */
package com.zalnetor.commons.workflow.condition;

import com.zalnetor.commons.workflow.util.WorkflowInstanceUtil;

import org.moqui.context.ExecutionContext;
import org.moqui.entity.EntityValue;

public class ScriptCondition implements WorkflowCondition {

  private long logicalGroup;
  private String script;

  public ScriptCondition(long logicalGroup, String script) {
    this.logicalGroup = logicalGroup;
    this.script = script;
  }

  @Override
  public long getLogicalGroup() {
    return this.logicalGroup;
  }

  @Override
  public boolean evaluate(ExecutionContext ec, EntityValue instance) throws Exception {
    Object result = WorkflowInstanceUtil.evaluateScript(ec, instance.getString("instanceId"), this.script);

    if (result == null)
      return false;

    // Booleans pass through unchanged. A number passes only when its long value is positive, so
    // 0.5 truncates to 0 and fails, as do negatives. Strings and other types fail.
    if (result instanceof Boolean) {
      return (boolean) result;
    }
    else if (result instanceof Number) {
      return ((Number) result).longValue() > 0;
    }
    else {
      return false;
    }
  }

  @Override
  public String toString() {
    return String.format("%d: %s", this.logicalGroup, this.script);
  }
}
