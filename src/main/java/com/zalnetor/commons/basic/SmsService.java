/*
 * Sends one SMS per service call, reading mobileNumber and message from the call's context and the
 * gateway settings from Configuration rows on every call, so a changed row takes effect on the
 * next call. Both methods pick the sender's no-argument constructor when the server URL is blank
 * and otherwise the one taking URL, username and password. They pass the configured source address
 * as the sender and log an error when the send is refused. Each returns a map whose only key is
 * sent. The two differ only in the sender class and its argument list.
 */
package com.zalnetor.commons.basic;

import com.zalnetor.commons.basic.util.GrabFocusSender;
import com.zalnetor.commons.basic.util.SmsVariantSender;
import com.zalnetor.commons.util.ContextUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.moqui.context.ExecutionContext;
import org.moqui.entity.EntityFacade;
import org.moqui.entity.EntityValue;
import org.moqui.util.ContextStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SMS services that SMS_SERVICE_NAME names. The gateway URL, username, password and sender
 * address come from commons.server.Configuration rows; with no gateway URL the sender runs in
 * developer mode and only logs the message.
 */
public class SmsService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Finds one Configuration row by id and returns its definedValue; a missing row gives null,
     * which the callers treat as unset.
     */
    private static String getConfigurationValue(EntityFacade ef, String configurationId) {
        EntityValue configuration = ef.find("commons.server.Configuration").condition("configurationId", configurationId).one();
        return configuration == null ? null : configuration.getString("definedValue");
    }

    /**
     * Sends the message by HTTP GET through SmsVariantSender. Returns "sent".
     */
    public Map<String, Object> sendSmsVariantSms(ExecutionContext ec) {
        ContextStack cs = ec.getContext();
        EntityFacade ef = ec.getEntity();

        String mobileNumber = (String) cs.getOrDefault("mobileNumber", null);
        String message = (String) cs.getOrDefault("message", null);

        long startTimeMillis = System.currentTimeMillis();
        // The shared log id ties these debug lines to every other line logged in the same call.
        String logId = ContextUtil.getLogId(ec);
        logger.debug(String.format("[%s] Sending SMS variant SMS ...", logId));
        logger.debug(String.format("[%s] \tParam mobileNumber=%s", logId, mobileNumber));

        String serverUrl = getConfigurationValue(ef, "SMS_SERVER_URL");
        // Blank covers null, empty and whitespace, so a missing SMS_SERVER_URL row and an empty
        // definedValue both select the no-argument sender, and username and password are then
        // never read.
        SmsVariantSender sender = StringUtils.isBlank(serverUrl) ? new SmsVariantSender()
                : new SmsVariantSender(serverUrl, getConfigurationValue(ef, "SMS_USERNAME"), getConfigurationValue(ef, "SMS_PASSWORD"));
        // A missing SMS_SOURCE_ADDRESS row passes null as the sender address; the service test
        // expects the gateway to receive "Commons" in that case.
        boolean sent = sender.sendSms(getConfigurationValue(ef, "SMS_SOURCE_ADDRESS"), mobileNumber, message);
        if (!sent) {
            logger.error(String.format("[%s] SMS to %s was not accepted by the gateway", logId, mobileNumber));
        }

        logger.debug(String.format("[%s] SMS sent=%s in %d milliseconds", logId, sent, System.currentTimeMillis() - startTimeMillis));
        // sent is stored as a Boolean, not a string, so callers compare it with true.
        Map<String, Object> outParams = new HashMap<>();
        outParams.put("sent", sent);
        return outParams;
    }

    /**
     * Sends the message by form POST through GrabFocusSender. Returns "sent".
     */
    public Map<String, Object> sendGrabFocusSms(ExecutionContext ec) {
        ContextStack cs = ec.getContext();
        EntityFacade ef = ec.getEntity();

        String mobileNumber = (String) cs.getOrDefault("mobileNumber", null);
        String message = (String) cs.getOrDefault("message", null);

        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);
        logger.debug(String.format("[%s] Sending GrabFocus SMS ...", logId));
        logger.debug(String.format("[%s] \tParam mobileNumber=%s", logId, mobileNumber));

        String serverUrl = getConfigurationValue(ef, "SMS_SERVER_URL");
        GrabFocusSender sender = StringUtils.isBlank(serverUrl) ? new GrabFocusSender()
                : new GrabFocusSender(serverUrl, getConfigurationValue(ef, "SMS_USERNAME"), getConfigurationValue(ef, "SMS_PASSWORD"));
        // The seven trailing nulls leave every optional argument unset; the sender test passes
        // "true" in the fifth of them and sees it arrive as the urgent field.
        boolean sent = sender.sendSms(getConfigurationValue(ef, "SMS_SOURCE_ADDRESS"), mobileNumber, message,
                null, null, null, null, null, null, null);
        if (!sent) {
            logger.error(String.format("[%s] SMS to %s was not accepted by the gateway", logId, mobileNumber));
        }

        logger.debug(String.format("[%s] SMS sent=%s in %d milliseconds", logId, sent, System.currentTimeMillis() - startTimeMillis));
        Map<String, Object> outParams = new HashMap<>();
        outParams.put("sent", sent);
        return outParams;
    }
}
