/*
 * Named kinds of workflow action: create, update or delete.
 */
package com.zalnetor.commons.workflow.util;

public enum WorkflowActionType {
  WF_ACTION_CREATE,
  WF_ACTION_UPDATE,
  WF_ACTION_DELETE
}
