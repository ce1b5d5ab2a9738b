/* Stand-in for the Moqui framework (stubs/): the facades of one caller; each service call gets a context of its own. */
package org.moqui.context;

import java.util.ArrayDeque;
import java.util.Deque;

import org.moqui.entity.EntityFacade;
import org.moqui.impl.context.ExecutionContextFactoryImpl;
import org.moqui.service.ServiceFacade;
import org.moqui.util.ContextStack;

public class ExecutionContext {

    private final ExecutionContextFactoryImpl factory;
    private final Deque<ContextStack> contexts = new ArrayDeque<>();
    private final MessageFacade message = new MessageFacade();
    private final L10nFacade l10n = new L10nFacade(this);
    private final UserFacade user = new UserFacade(this);
    private final ServiceFacade service = new ServiceFacade(this);
    private WebFacade web;

    public ExecutionContext(ExecutionContextFactoryImpl factory) {
        this.factory = factory;
        contexts.push(new ContextStack());
    }

    public ContextStack getContext() {
        return contexts.peek();
    }

    public void pushContext(ContextStack context) {
        contexts.push(context);
    }

    public void popContext() {
        contexts.pop();
    }

    public ExecutionContextFactoryImpl getFactory() {
        return factory;
    }

    public EntityFacade getEntity() {
        return factory.getEntity();
    }

    public ServiceFacade getService() {
        return service;
    }

    public MessageFacade getMessage() {
        return message;
    }

    public L10nFacade getL10n() {
        return l10n;
    }

    public UserFacade getUser() {
        return user;
    }

    public ResourceFacade getResource() {
        return factory.getResource();
    }

    /** Null unless the caller came in through a web request. */
    public WebFacade getWeb() {
        return web;
    }

    public void setWebFacade(WebFacade web) {
        this.web = web;
    }
}
