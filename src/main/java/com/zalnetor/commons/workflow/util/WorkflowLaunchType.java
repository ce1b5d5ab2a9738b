/*
 * Ways a workflow may be launched: trigger, periodic or manual.
 */
package com.zalnetor.commons.workflow.util;

public enum WorkflowLaunchType {
  WF_LAUNCH_TRIGGER,
  WF_LAUNCH_PERIODIC,
  WF_LAUNCH_MANUAL
}
