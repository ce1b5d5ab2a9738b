/* Stand-in for the Moqui framework (stubs/): a synchronous service call. */
package org.moqui.service;

import java.util.HashMap;
import java.util.Map;

public class ServiceCallSync {

    private final ServiceFacade sf;
    private final Map<String, Object> parameters = new HashMap<>();
    private String serviceName;
    private boolean ignorePreviousError;

    ServiceCallSync(ServiceFacade sf) {
        this.sf = sf;
    }

    public ServiceCallSync name(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public ServiceCallSync parameter(String name, Object value) {
        parameters.put(name, value);
        return this;
    }

    /**
     * Does nothing here, as this stub checks no authorization, unlike Moqui, where this turns the
     * checks off.
     */
    public ServiceCallSync disableAuthz() {
        return this;
    }

    public ServiceCallSync ignorePreviousError(boolean ignorePreviousError) {
        this.ignorePreviousError = ignorePreviousError;
        return this;
    }

    /** No transactions here: each call's writes stand at once. */
    public ServiceCallSync requireNewTransaction(boolean requireNewTransaction) {
        return this;
    }

    public Map<String, Object> call() {
        return sf.callSync(serviceName, parameters, ignorePreviousError);
    }
}
