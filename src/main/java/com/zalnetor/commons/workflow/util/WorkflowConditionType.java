/*
 * Named condition kinds: field, variable, approval and script checks.
 */
package com.zalnetor.commons.workflow.util;

public enum WorkflowConditionType {
  WF_CONDITION_FIELD,
  WF_CONDITION_VARIABLE,
  WF_CONDITION_APPROVAL,
  WF_CONDITION_SCRIPT
}
