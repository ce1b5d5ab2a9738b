/*
 * Stores one uploaded file at a resource location given in the request. Missing files and write
 * errors are reported through localized messages, and the method returns an empty map in every
 * case.
 */
package com.zalnetor.commons.basic;

import com.zalnetor.commons.util.ContextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.moqui.context.ExecutionContext;
import org.moqui.context.L10nFacade;
import org.moqui.context.MessageFacade;
import org.moqui.context.ResourceFacade;
import org.moqui.resource.ResourceReference;
import org.moqui.util.ContextStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The outcome shows only through the message facade, since the returned map is empty on
     * success and on failure alike.
     */
    public Map<String, Object> saveContentFile(ExecutionContext ec) {
        // get context and facades
        ContextStack cs = ec.getContext();
        ResourceFacade rf = ec.getResource();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();

        // request params
        String contentFileParameter = (String) cs.getOrDefault("contentFileParameter", null);
        String contentLocation = (String) cs.getOrDefault("contentLocation", null);

        // timer and request info
        long startTimeMillis = System.currentTimeMillis();
        // The log ID ties together the debug lines of one request.
        String logId = ContextUtil.getLogId(ec);

        // log request params
        logger.debug(String.format("[%s] Saving content file ...", logId));
        logger.debug(String.format("[%s] \tParam contentFileParameter=%s", logId, contentFileParameter));
        logger.debug(String.format("[%s] \tParam contentLocation=%s", logId, contentLocation));

        // get file
        FileItem contentFile = ContextUtil.getFileItem(ec, StringUtils.defaultString(contentFileParameter, "contentFile"));
        // The upload is looked up under contentFileParameter, or under contentFile when that
        // parameter is null. A zero-byte upload is rejected the same way as a missing one.
        if (contentFile == null || contentFile.getSize() == 0) {
            mf.addError(lf.localize("CONTENT_FILE_NOT_FOUND"));
            logger.error(String.format("[%s] Content file is blank", logId));
            return new HashMap<>();
        }

        // save file in content location
        try (InputStream is = contentFile.getInputStream()) {
            // The resource facade resolves the location string to a reference, and putStream
            // writes the upload's bytes there. Try-with-resources closes the input stream whether
            // or not the write succeeds.
            ResourceReference resourceRef = rf.getLocationReference(contentLocation);
            resourceRef.putStream(is);
        } catch (IOException e) {
            logger.error(String.format("An error occurred while saving content: %s", e.getMessage()), e);
            mf.addError(lf.localize("CONTENT_FILE_NOT_SAVED"));
            return new HashMap<>();
        }

        // log response and return
        logger.debug(String.format("[%s] Content saved in %d milliseconds", logId, (System.currentTimeMillis() - startTimeMillis)));
        return new HashMap<>();
    }
}
