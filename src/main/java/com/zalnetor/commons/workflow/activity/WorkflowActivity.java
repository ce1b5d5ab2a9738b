package com.zalnetor.commons.workflow.activity;

import org.moqui.context.ExecutionContext;
import org.moqui.entity.EntityValue;

/**
 * A workflow step run against one Workflow.Instance row; implementations hold their own activity
 * row.
 */
public interface WorkflowActivity {

    /**
     * Executes a workflow activity
     *
     * @param ec       The {@link ExecutionContext}
     * @param instance The {@link EntityValue} corresponding to <code>Workflow.Instance</code>
     * @return The result of the workflow activity execution (success or failure)
     */
    boolean execute(ExecutionContext ec, EntityValue instance);
}
