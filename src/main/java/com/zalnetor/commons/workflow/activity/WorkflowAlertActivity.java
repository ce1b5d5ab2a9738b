/*
 * Sends alert messages for one workflow activity. execute reads the activity's nodeData JSON,
 * resolves its message text against the instance, and turns its crowd entries into UserAccount
 * records. For each listed alert type it then makes email or SMS service calls to those users.
 * Within one alert type each address or number is sent at most one message, even if several crowds
 * or contacts lead to it. It then records an activity event on the instance and returns true. The
 * constructor fixes the activity record, and each execute call receives the instance.
 */
package com.zalnetor.commons.workflow.activity;

import com.zalnetor.commons.basic.util.AlertType;
import com.zalnetor.commons.party.util.ContactMechType;
import com.zalnetor.commons.util.ContextUtil;
import com.zalnetor.commons.workflow.util.WorkflowCrowdType;
import com.zalnetor.commons.workflow.util.WorkflowEventType;
import com.zalnetor.commons.workflow.util.WorkflowInstanceUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.moqui.context.ExecutionContext;
import org.moqui.context.UserFacade;
import org.moqui.entity.EntityFacade;
import org.moqui.entity.EntityList;
import org.moqui.entity.EntityValue;
import org.moqui.service.ServiceFacade;

/**
 * Represents an email/SMS/push-notification alert generation activity within a workflow instance
 *
 */
public class WorkflowAlertActivity extends AbstractWorkflowActivity {

    /**
     * Keeps the activity record that execute reads its id, type, description and nodeData from, so
     * one object can run against many instances.
     */
    public WorkflowAlertActivity(EntityValue activity) {
        this.activity = activity;
    }

    @Override
    public boolean execute(ExecutionContext ec, EntityValue instance) {
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();
        UserFacade uf = ec.getUser();

        String activityId = activity.getString("activityId");
        String activityTypeEnumId = activity.getString("activityTypeEnumId");
        String activityTypeDescription = activity.getString("activityTypeDescription");
        String instanceId = instance.getString("instanceId");
        String inputUserId = instance.getString("inputUserId");

        // Start time for the elapsed-milliseconds debug line at the end; logId tags both debug
        // lines so they can be matched.
        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);
        logger.debug(String.format("[%s] Executing %s activity %s ...", logId, activityTypeEnumId, activityId));

        // The email and SMS service names come from configuration rows rather than code, and both
        // are looked up once before any sending.
        String emailServiceName = ef.find("commons.server.Configuration")
                .condition("configurationId", "EMAIL_SERVICE_NAME").one().getString("definedValue");
        String smsServiceName = ef.find("commons.server.Configuration")
                .condition("configurationId", "SMS_SERVICE_NAME").one().getString("definedValue");

        JSONObject nodeData = new JSONObject(activity.getString("nodeData"));
        // Absent keys become empty arrays, so a node without alert types sends nothing yet still
        // records the event, and one without crowds finds no recipients.
        JSONArray alertTypes = nodeData.has("alertTypeEnumId") ? nodeData.getJSONArray("alertTypeEnumId") : new JSONArray();
        JSONArray crowds = nodeData.has("crowds") ? nodeData.getJSONArray("crowds") : new JSONArray();

        // Replace any field references in the message string and generate alert message
        String message = nodeData.has("message") ? nodeData.getString("message") : null;
        // Field references are resolved against this instance once, before sending, so every email
        // and SMS of this run carries the same text.
        message = (String) WorkflowInstanceUtil.replaceFieldsInString(ec, instanceId, message);
        // One map is built once and passed to every email call as the template's body parameters.
        Map<String, Object> bodyParameters = new HashMap<>();
        bodyParameters.put("message", message);

        // Collect user accounts of all crowd members
        Timestamp nowTs = uf.getNowTimestamp();
        ArrayList<EntityValue> userAccounts = new ArrayList<>();
        for (int i = 0; i < crowds.length(); i++) {
            JSONObject crowd = crowds.getJSONObject(i);

            // EnumUtils.getEnum returns null for an unknown name, so a crowd with an unrecognised
            // or missing type matches no branch and adds nobody.
            WorkflowCrowdType crowdType = crowd.has("crowdTypeEnumId") ?
                    EnumUtils.getEnum(WorkflowCrowdType.class, crowd.getString("crowdTypeEnumId")) : null;
            String userId = crowd.has("userId") ? crowd.getString("userId") : null;
            String userGroupId = crowd.has("userGroupId") ? crowd.getString("userGroupId") : null;
            if (crowdType == WorkflowCrowdType.WF_CROWD_USER && StringUtils.isNotBlank(userId)) {
                // Add user
                EntityValue userAccount = ef.find("moqui.security.UserAccount")
                        .condition("userId", userId).one();
                // Users not found are skipped; the same account can be added more than once if
                // several crowds include it, which the address de-duplication below absorbs.
                if (userAccount != null)
                    userAccounts.add(userAccount);
            } else if (crowdType == WorkflowCrowdType.WF_CROWD_USER_GROUP && StringUtils.isNotBlank(userGroupId)) {
                // Add access-group members
                EntityList groupMembers = ef.find("moqui.security.UserGroupMember")
                        .condition("userGroupId", userGroupId)
                        .conditionDate("fromDate", "thruDate", nowTs).list();
                // Only memberships whose fromDate/thruDate range covers nowTs are listed, then
                // each member's UserAccount is loaded one by one.
                for (EntityValue groupMember : groupMembers) {
                    EntityValue userAccount = ef.find("moqui.security.UserAccount")
                            .condition("userId", groupMember.getString("userId"))
                            .one();
                    if (userAccount != null)
                        userAccounts.add(userAccount);
                }
            } else if (crowdType == WorkflowCrowdType.WF_CROWD_INITIATOR) {
                // Add workflow instance initiator
                EntityValue userAccount = ef.find("moqui.security.UserAccount")
                        .condition("userId", inputUserId).one();
                // The initiator is the instance's inputUserId; if no account matches it, nobody is
                // added.
                if (userAccount != null)
                    userAccounts.add(userAccount);
            }
        }

        // Generate alerts
        for (int j = 0; j < alertTypes.length(); j++) {
            // Unknown alert type names give null and fall through every branch.
            AlertType alertType = EnumUtils.getEnum(AlertType.class, alertTypes.getString(j));

            // The processed set lives for the whole email pass, so an address already used for an
            // earlier user is left out for later users, and a user whose addresses were all used
            // already gets no email.
            if (alertType == AlertType.ALERT_EMAIL) {
                // Handle email alerts
                Set<String> processedEmailAddresses = new HashSet<>();

                for (EntityValue userAccount : userAccounts) {
                    // Each user gets a separate email call listing the account's own address plus
                    // its party's primary email addresses; for example account address A with
                    // party addresses A and B gives toAddresses {A, B}, sent as one comma-joined
                    // string in HashSet order.
                    Set<String> toAddresses = new HashSet<>();
                    String emailAddress = userAccount.getString("emailAddress");
                    if (StringUtils.isNotBlank(emailAddress) && !processedEmailAddresses.contains(emailAddress)) {
                        processedEmailAddresses.add(emailAddress);
                        toAddresses.add(emailAddress);
                    }
                    String partyId = userAccount.getString("partyId");
                    if (StringUtils.isNotBlank(partyId)) {
                        // Get primary email addresses registered to the current party
                        EntityList contactMechs = ef.find("mantle.party.contact.PartyContactMechInfo")
                                .condition("partyId", partyId)
                                .condition("contactMechTypeEnumId", ContactMechType.CmtEmailAddress.name())
                                .condition("contactMechPurposeId", "EmailPrimary")
                                .conditionDate("fromDate", "thruDate", nowTs).list();
                        for (EntityValue contactMech : contactMechs) {
                            String infoString = contactMech.getString("infoString");
                            if (StringUtils.isNotBlank(infoString) && !processedEmailAddresses.contains(infoString)) {
                                processedEmailAddresses.add(infoString);
                                toAddresses.add(infoString);
                            }
                        }
                    }

                    // Send alert email to toAddresses
                    if (!toAddresses.isEmpty()) {
                        // async() queues the service call, so execute does not wait for delivery
                        // and its result does not reflect whether sending worked.
                        sf.async().name(emailServiceName)
                                .parameter("emailTemplateId", "COM_WF_EMAIL")
                                .parameter("toAddresses", StringUtils.join(toAddresses.toArray(), ","))
                                .parameter("bodyParameters", bodyParameters).call();
                    }
                }
            } else if (alertType == AlertType.ALERT_SMS) {
                // Handle SMS alerts
                Set<String> processedMobileNumbers = new HashSet<>();

                // SMS uses only party telecom records, not any field on the account, so accounts
                // without a partyId receive no SMS.
                for (EntityValue userAccount : userAccounts) {
                    String partyId = userAccount.getString("partyId");
                    if (StringUtils.isNotBlank(partyId)) {
                        // Get primary phone numbers registered to the current party
                        EntityList contactMechs = ef.find("mantle.party.contact.PartyContactMechTelecomNumber")
                                .condition("partyId", partyId)
                                .condition("contactMechTypeEnumId", ContactMechType.CmtTelecomNumber.name())
                                .condition("contactMechPurposeId", "PhonePrimary")
                                .conditionDate("fromDate", "thruDate", nowTs).list();
                        for (EntityValue contactMech : contactMechs) {
                            String countryCode = StringUtils.defaultString(contactMech.getString("countryCode"));
                            String areaCode = StringUtils.defaultString(contactMech.getString("areaCode"));
                            String contactNumber = StringUtils.defaultString(contactMech.getString("contactNumber"));
                            // Missing parts become empty strings before joining; for example
                            // country code "1", no area code and number "5550100" give "15550100".
                            String mobileNumber = StringUtils.trim(countryCode + areaCode + contactNumber);

                            // Numbers are de-duplicated across all users of this pass, so a shared
                            // phone receives one SMS; each new number gets its own async call with
                            // the plain message text.
                            if (!processedMobileNumbers.contains(mobileNumber)) {
                                processedMobileNumbers.add(mobileNumber);

                                // Send alert SMS to mobileNumber
                                sf.async().name(smsServiceName)
                                        .parameter("mobileNumber", mobileNumber)
                                        .parameter("message", message).call();
                            }
                        }
                    }
                }
            } else if (alertType == AlertType.ALERT_PUSH) {
                // Push-notifications: nothing is sent
            }
        }

        // Record the activity execution as a workflow instance event
        WorkflowInstanceUtil.createWorkflowInstanceEvent(ec, instanceId, WorkflowEventType.WF_EVENT_ACTIVITY,
                String.format("Executed %s activity %s", activityTypeDescription, activityId), false);

        logger.debug(String.format("[%s] Activity executed in %d milliseconds", logId, (System.currentTimeMillis() - startTimeMillis)));
        // Returns true whenever execution gets this far; exceptions from lookups or JSON parsing
        // are not caught here and reach the caller.
        return true;
    }
}
