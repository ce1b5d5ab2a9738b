/*
 * Base for workflow activities: each subclass gets a logger named after its own class and holds
 * its activity record.
 */
package com.zalnetor.commons.workflow.activity;

import org.moqui.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWorkflowActivity implements WorkflowActivity {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected EntityValue activity;
}
