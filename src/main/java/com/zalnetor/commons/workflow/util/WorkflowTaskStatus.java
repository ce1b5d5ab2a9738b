/*
 * Task status codes; checkCrowdApprovals counts approved and rejected tasks.
 */
package com.zalnetor.commons.workflow.util;

public enum WorkflowTaskStatus {
  WF_TASK_PEND,
  WF_TASK_PROGRESS,
  WF_TASK_DONE,
  WF_TASK_APPROVE,
  WF_TASK_REJECT,
  WF_TASK_OBSOLETE
}
