/*
 * Named kinds of workflow task: approval, variable or manual.
 */
package com.zalnetor.commons.workflow.util;

public enum WorkflowTaskType {
  WF_TASK_APPROVAL,
  WF_TASK_VARIABLE,
  WF_TASK_MANUAL
}
