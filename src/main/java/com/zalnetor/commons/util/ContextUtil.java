/*
 * Reads per-call values from an execution context: a log id created once per context, and an
 * uploaded file looked up first among service parameters and then among web request parameters.
 */
package com.zalnetor.commons.util;

import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.RandomStringUtils;
import org.moqui.context.ExecutionContext;
import org.moqui.context.WebFacade;

/**
 * Helpers that read the execution context of a service call.
 */
public class ContextUtil {

    /**
     * A short id that tags the log lines of one call. It is kept in the call's context, so every
     * log line of the call carries the same id.
     */
    public static String getLogId(ExecutionContext ec) {
        // computeIfAbsent stores the new id in the context, so the first caller fixes the eight
        // characters and every later caller reads the same ones.
        return (String) ec.getContext().computeIfAbsent("logId", key -> RandomStringUtils.randomAlphanumeric(8));
    }

    /**
     * The uploaded file under the given name, from the service context or else from the web
     * request's parameters. Null when there is none.
     */
    public static FileItem getFileItem(ExecutionContext ec, String name) {
        Object item = ec.getContext().get(name);
        WebFacade wf = ec.getWeb();
        // A value of another type under the same name, such as a string, gives way to the request
        // parameter; outside a web request wf is null and only the context is consulted.
        if (!(item instanceof FileItem) && wf != null) {
            Map<String, Object> requestParameters = wf.getRequestParameters();
            item = requestParameters.get(name);
        }
        return item instanceof FileItem ? (FileItem) item : null;
    }
}
