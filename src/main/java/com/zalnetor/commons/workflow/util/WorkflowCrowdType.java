/*
 * Crowd kinds that checkCrowdApprovals resolves to users: group, user or initiator.
 */
package com.zalnetor.commons.workflow.util;

public enum WorkflowCrowdType {
  WF_CROWD_USER_GROUP,
  WF_CROWD_USER,
  WF_CROWD_INITIATOR
}
