/*
 * Event type codes that createWorkflowInstanceEvent stores as eventTypeEnumId.
 */
package com.zalnetor.commons.workflow.util;

public enum WorkflowEventType {
  WF_EVENT_START,
  WF_EVENT_FINISH,
  WF_EVENT_SUSPEND,
  WF_EVENT_RESUME,
  WF_EVENT_ACTIVITY,
  WF_EVENT_TRANSITION,
  WF_EVENT_REMINDER
}
