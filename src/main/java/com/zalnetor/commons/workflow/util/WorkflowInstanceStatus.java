/*
 * Status codes for the life cycle of a workflow instance.
 */
package com.zalnetor.commons.workflow.util;

public enum WorkflowInstanceStatus {
  WF_INST_PEND,
  WF_INST_ACTIVE,
  WF_INST_COMPLETE,
  WF_INST_ABORT,
  WF_INST_SUSPEND
}
