/* Stand-in for the Moqui framework (stubs/): the entity facade the services call. */
package org.moqui.entity;

public interface EntityFacade {

    EntityFind find(String entityName);

    EntityConditionFactory getConditionFactory();
}
