/* Stand-in for the Moqui framework (stubs/): an asynchronous service call; its errors do not reach the caller. */
package org.moqui.service;

import java.util.HashMap;
import java.util.Map;

public class ServiceCallAsync {

    private final ServiceFacade sf;
    private final Map<String, Object> parameters = new HashMap<>();
    private String serviceName;

    ServiceCallAsync(ServiceFacade sf) {
        this.sf = sf;
    }

    public ServiceCallAsync name(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public ServiceCallAsync parameter(String name, Object value) {
        parameters.put(name, value);
        return this;
    }

    /**
     * Runs the service at once on the calling thread, unlike Moqui, which runs it on another
     * thread.
     */
    public void call() {
        sf.callAsync(serviceName, parameters);
    }
}
