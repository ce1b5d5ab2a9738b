/* Stand-in for the Moqui framework (stubs/): runs java services from service XML, and the entity-auto create, update and delete. */
package org.moqui.service;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.moqui.context.ExecutionContext;
import org.moqui.entity.EntityValue;
import org.moqui.impl.entity.EntityDefinition;
import org.moqui.impl.entity.EntityFacadeImpl;
import org.moqui.util.ContextStack;
import org.moqui.util.MNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceFacade {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ExecutionContext ec;

    public ServiceFacade(ExecutionContext ec) {
        this.ec = ec;
    }

    public ServiceCallSync sync() {
        return new ServiceCallSync(this);
    }

    public ServiceCallAsync async() {
        return new ServiceCallAsync(this);
    }

    /** A call made while errors are present is skipped and returns null, unless it ignores them. */
    Map<String, Object> callSync(String serviceName, Map<String, Object> parameters, boolean ignorePreviousError) {
        if (ec.getMessage().hasError() && !ignorePreviousError) {
            logger.warn(String.format("Not calling service %s: errors are present %s", serviceName, ec.getMessage().getErrors()));
            return null;
        }
        return run(serviceName, parameters);
    }

    /** Runs the service apart from the caller, in an execution context of its own for the same user. */
    void callAsync(String serviceName, Map<String, Object> parameters) {
        ExecutionContext asyncEc = ec.getFactory().getExecutionContext();
        EntityValue userAccount = ec.getUser().getUserAccount();
        if (userAccount != null) asyncEc.getUser().internalLoginUser(userAccount.getString("username"));
        // Returns only when the service is done, on the caller's thread, unlike Moqui's separate
        // thread.
        asyncEc.getService().run(serviceName, parameters);
        if (asyncEc.getMessage().hasError()) {
            logger.warn(String.format("Async service %s failed: %s", serviceName, asyncEc.getMessage().getErrors()));
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> run(String serviceName, Map<String, Object> parameters) {
        MNode definition = ec.getFactory().getServiceDefinition(serviceName);
        EntityFacadeImpl efi = (EntityFacadeImpl) ec.getEntity();
        try {
            if (definition == null) return runEntityAuto(efi, serviceName, parameters);
            ContextStack context = new ContextStack();
            context.putAll(parameters);
            MNode inParameters = definition.first("in-parameters");
            if (inParameters != null) {
                Set<String> declared = new HashSet<>();
                inParameters.children("parameter").forEach(parameter -> declared.add(parameter.attribute("name")));
                inParameters.children("auto-parameters").forEach(auto ->
                        declared.addAll(efi.getEntityDefinition(auto.attribute("entity-name")).getAllFieldNames()));
                // Unlike Moqui, required parameters are not checked and values are not converted
                // to their declared types.
                context.keySet().retainAll(declared);
            }
            // The type attribute is ignored: every defined service runs as a java class and
            // method, where Moqui picks the runner by type, such as script or entity-auto.
            Class<?> serviceClass = Class.forName(definition.attribute("location"));
            ec.pushContext(context);
            try {
                Object result = serviceClass.getMethod(definition.attribute("method"), ExecutionContext.class)
                        .invoke(serviceClass.getDeclaredConstructor().newInstance(), ec);
                return result == null ? new HashMap<>() : (Map<String, Object>) result;
            } finally {
                ec.popContext();
            }
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            logger.error(String.format("Error in service %s: %s", serviceName, cause), cause);
            ec.getMessage().addError(String.valueOf(cause.getMessage()));
            return null;
        }
    }

    private Map<String, Object> runEntityAuto(EntityFacadeImpl efi, String serviceName, Map<String, Object> parameters) {
        String verb = serviceName.substring(0, Math.max(serviceName.indexOf('#'), 0));
        String entityName = serviceName.substring(serviceName.indexOf('#') + 1);
        if (!efi.isEntityDefined(entityName)) throw new IllegalArgumentException(String.format("Service %s not found", serviceName));
        EntityDefinition ed = efi.getEntityDefinition(entityName);
        switch (verb) {
            case "create":
                return efi.create(ed, parameters);
            case "update":
                efi.update(ed, parameters);
                return new HashMap<>();
            case "delete":
                efi.delete(ed, parameters);
                return new HashMap<>();
            default:
                throw new IllegalArgumentException(String.format("Service %s not found", serviceName));
        }
    }
}
