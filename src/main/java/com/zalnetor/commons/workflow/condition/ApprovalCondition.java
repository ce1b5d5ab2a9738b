/*
 * Adapts crowd approval checks to the workflow condition contract, passing the stored crowds to
 * checkCrowdApprovals with no activity filter so that tasks from every activity of the instance
 * count.
 */
package com.zalnetor.commons.workflow.condition;

import com.zalnetor.commons.workflow.util.WorkflowInstanceUtil;

import org.json.JSONArray;
import org.moqui.context.ExecutionContext;
import org.moqui.entity.EntityValue;

public class ApprovalCondition implements WorkflowCondition {

  private JSONArray crowds;

  public ApprovalCondition(JSONArray crowds) {
    this.crowds = crowds;
  }

  @Override public long getLogicalGroup() {
    return 0L;
  }

  @Override public boolean evaluate(ExecutionContext ec, EntityValue instance) {
    Boolean approvalsGiven =
        WorkflowInstanceUtil.checkCrowdApprovals(ec, instance.getString("instanceId"), null, this.crowds);

    // An undecided outcome, null because no crowd group has yet been approved or rejected, counts
    // as not met.
    if (approvalsGiven == null)
      return false;
    else
      return approvalsGiven;
  }

  @Override public String toString() {
    return String.format("%s", this.crowds);
  }
}
