/*
 * Named kinds of workflow adjustment: setting a status or a variable.
 */
package com.zalnetor.commons.workflow.util;

public enum WorkflowAdjustmentType {
  WF_ADJUST_STATUS,
  WF_ADJUST_VARIABLE
}
