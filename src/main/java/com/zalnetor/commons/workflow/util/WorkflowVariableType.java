/*
 * Data types that a workflow variable may hold.
 */
package com.zalnetor.commons.workflow.util;

public enum WorkflowVariableType {
  WF_VAR_TEXT,
  WF_VAR_NUMBER,
  WF_VAR_DATE,
  WF_VAR_BOOLEAN
}
