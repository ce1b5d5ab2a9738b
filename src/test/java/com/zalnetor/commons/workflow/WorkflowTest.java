/*
 * Exercises the workflow pieces directly rather than through services: the alert activity, the
 * boolean, date, script and approval conditions, and the crowd approval check in
 * WorkflowInstanceUtil. Setup seeds workflow WF1 over commons.server.App with one instance I1 for
 * PORTAL and a variable amount of 150. It also seeds users with account emails, group memberships,
 * phone contact mechs, and an alert activity whose nodeData JSON lists channels, a templated
 * message and three crowds. Each test passes ec and the instance row to the object under test. A
 * per-test SmsGateway captures SMS output.
 */
package com.zalnetor.commons.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetor.commons.ServiceTestSupport;
import com.zalnetor.commons.entity.util.BooleanComparisonOperator;
import com.zalnetor.commons.entity.util.DateComparisonOperator;
import com.zalnetor.commons.server.util.ServerUtil;
import com.zalnetor.commons.workflow.activity.WorkflowAlertActivity;
import com.zalnetor.commons.workflow.condition.ApprovalCondition;
import com.zalnetor.commons.workflow.condition.BooleanCondition;
import com.zalnetor.commons.workflow.condition.DateCondition;
import com.zalnetor.commons.workflow.condition.ScriptCondition;
import com.zalnetor.commons.workflow.util.WorkflowInstanceUtil;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.moqui.entity.EntityValue;
import smsgateway.SmsGateway;

class WorkflowTest extends ServiceTestSupport {

    private SmsGateway gateway;
    /**
     * Detail-view row for I1, shared by every activity and condition within a test.
     */
    private EntityValue instance;

    @BeforeEach
    void data() throws Exception {
        gateway = new SmsGateway(0, "sms-user", "sms-pass");
        // The message template uses appName from the primary App row, amount from the instance
        // variables and a name that is defined nowhere. The crowds are U1 directly, the APPROVERS
        // group and the instance initiator, U3 from inputUserId.
        load("<commons.server.Configuration configurationId='SMS_SERVER_URL' definedValue='" + gateway.getUrl() + "'/>"
                + "<commons.server.Configuration configurationId='SMS_USERNAME' definedValue='sms-user'/>"
                + "<commons.server.Configuration configurationId='SMS_PASSWORD' definedValue='sms-pass'/>"
                + "<commons.server.App appId='PORTAL' appName='Portal'/>"
                + "<moqui.basic.Enumeration enumId='WF_ACT_ALERT' description='Alert'/>"
                + "<moqui.security.UserAccount userId='U1' username='alice' emailAddress='alice@example.com' partyId='P1'/>"
                + "<moqui.security.UserAccount userId='U2' username='bob' emailAddress='bob@example.com' partyId='P2'/>"
                + "<moqui.security.UserAccount userId='U3' username='carol' emailAddress='alice@example.com'/>"
                + "<moqui.security.UserGroupMember userGroupId='APPROVERS' userId='U2' fromDate='2020-01-01'/>"
                + "<moqui.security.UserGroupMember userGroupId='APPROVERS' userId='U3' fromDate='2020-01-01' thruDate='2021-01-01'/>"
                + "<mantle.party.contact.ContactMech contactMechId='CM1' contactMechTypeEnumId='CmtEmailAddress' infoString='alice@work.example'/>"
                + "<mantle.party.contact.ContactMech contactMechId='CM2' contactMechTypeEnumId='CmtTelecomNumber'/>"
                + "<mantle.party.contact.ContactMech contactMechId='CM3' contactMechTypeEnumId='CmtTelecomNumber'/>"
                + "<mantle.party.contact.TelecomNumber contactMechId='CM2' countryCode='971' areaCode='50' contactNumber='1111111'/>"
                + "<mantle.party.contact.TelecomNumber contactMechId='CM3' countryCode='971' areaCode='50' contactNumber='2222222'/>"
                + "<mantle.party.contact.PartyContactMech partyId='P1' contactMechId='CM1' contactMechPurposeId='EmailPrimary' fromDate='2020-01-01'/>"
                + "<mantle.party.contact.PartyContactMech partyId='P1' contactMechId='CM2' contactMechPurposeId='PhonePrimary' fromDate='2020-01-01'/>"
                + "<mantle.party.contact.PartyContactMech partyId='P2' contactMechId='CM2' contactMechPurposeId='PhonePrimary' fromDate='2020-01-01'/>"
                + "<mantle.party.contact.PartyContactMech partyId='P2' contactMechId='CM3' contactMechPurposeId='PhonePrimary' fromDate='2020-01-01'/>"
                + "<commons.workflow.Workflow workflowId='WF1' primaryViewEntityName='commons.server.App' primaryKeyFieldName='appId'/>"
                + "<commons.workflow.WorkflowInstance instanceId='I1' workflowId='WF1' primaryKeyValue='PORTAL' inputUserId='U3'/>"
                + "<commons.workflow.WorkflowVariable variableId='V1' workflowId='WF1' variableName='amount'/>"
                + "<commons.workflow.WorkflowInstanceVariable instanceId='I1' variableId='V1' definedValue='150'/>"
                + "<commons.workflow.WorkflowActivity activityId='ACT1' workflowId='WF1' activityTypeEnumId='WF_ACT_ALERT' nodeData='"
                + "{\"alertTypeEnumId\": [\"ALERT_EMAIL\", \"ALERT_SMS\", \"ALERT_PUSH\"], \"message\": \"{{appName}} needs {{ amount }} {{missing}}\","
                + " \"crowds\": [{\"crowdTypeEnumId\": \"WF_CROWD_USER\", \"userId\": \"U1\"},"
                + " {\"crowdTypeEnumId\": \"WF_CROWD_USER_GROUP\", \"userGroupId\": \"APPROVERS\"}, {\"crowdTypeEnumId\": \"WF_CROWD_INITIATOR\"}]}'/>");
        // Read only after the load, so the instance, its variable and its App row all exist.
        instance = ec.getEntity().find("commons.workflow.WorkflowInstanceDetail").condition("instanceId", "I1").one();
    }

    @AfterEach
    void stopGateway() {
        gateway.stop();
    }

    @Test
    void alertActivitySendsToEveryCrowdOnce() {
        EntityValue activity = ec.getEntity().find("commons.workflow.WorkflowActivityDetail").condition("activityId", "ACT1").one();
        // execute is expected to return true once the alerts have gone out.
        assertTrue(new WorkflowAlertActivity(activity).execute(ec, instance));

        Set<Set<String>> recipients = new HashSet<>();
        for (EntityValue email : rows("moqui.basic.email.EmailMessage")) {
            // Splitting toAddresses into a set makes the comparison ignore address order within an
            // email.
            recipients.add(Set.of(email.getString("toAddresses").split(",")));
            assertEquals("COM_WF_EMAIL", email.getString("emailTemplateId"));
            // The spaced placeholder still resolves to 150, and the undefined placeholder renders
            // as a dash.
            assertEquals("{message=Portal needs 150 -}", email.getString("body"));
        }
        // Only two emails go out. U1's carries both U1's account email and primary contact email,
        // and U2's carries U2's account email. U3 shares U1's account email, so no third email
        // appears.
        assertEquals(Set.of(Set.of("alice@example.com", "alice@work.example"), Set.of("bob@example.com")), recipients);
        // CM2 is primary for both U1 and U2, yet only two SMS are sent, one per distinct number.
        assertEquals(List.of("971501111111", "971502222222"), List.of(gateway.getMessages().get(0).get("recipient"),
                gateway.getMessages().get(1).get("recipient")));
        assertEquals(2, gateway.getMessages().size());

        // The activity records one event on the instance, with wasError N and the current server
        // name as source.
        EntityValue event = rows("commons.workflow.WorkflowInstanceEvent").getFirst();
        assertEquals(List.of("I1", "WF_EVENT_ACTIVITY", "Executed Alert activity ACT1", "N", ServerUtil.getServerName()),
                List.of(event.get("instanceId"), event.get("eventTypeEnumId"), event.get("description"), event.get("wasError"), event.get("sourceName")));
    }

    @Test
    void booleanAndDateConditions() throws Exception {
        // A null value does not satisfy BOOL_FALSE, so null is not treated as false.
        assertTrue(new BooleanCondition(0, true, BooleanComparisonOperator.BOOL_TRUE).evaluate(ec, instance));
        assertTrue(new BooleanCondition(0, false, BooleanComparisonOperator.BOOL_FALSE).evaluate(ec, instance));
        assertFalse(new BooleanCondition(0, true, BooleanComparisonOperator.BOOL_FALSE).evaluate(ec, instance));
        assertFalse(new BooleanCondition(0, null, BooleanComparisonOperator.BOOL_FALSE).evaluate(ec, instance));

        Timestamp morning = Timestamp.valueOf("2026-03-01 08:00:00");
        Timestamp evening = Timestamp.valueOf("2026-03-01 20:00:00");
        Timestamp nextDay = Timestamp.valueOf("2026-03-02 08:00:00");
        // BEFORE and AFTER compare the two times, yet DATE_EQUALS holds for morning and evening of
        // one day and DATE_NOT_EQUALS for different days. A null date fails.
        assertTrue(new DateCondition(0, morning, DateComparisonOperator.DATE_BEFORE, evening).evaluate(ec, instance));
        assertFalse(new DateCondition(0, morning, DateComparisonOperator.DATE_AFTER, evening).evaluate(ec, instance));
        assertTrue(new DateCondition(0, morning, DateComparisonOperator.DATE_EQUALS, evening).evaluate(ec, instance));
        assertTrue(new DateCondition(0, morning, DateComparisonOperator.DATE_NOT_EQUALS, nextDay).evaluate(ec, instance));
        assertFalse(new DateCondition(0, null, DateComparisonOperator.DATE_BEFORE, evening).evaluate(ec, instance));
    }

    @Test
    void scriptConditionOnVariablesAndPrimaryEntity() throws Exception {
        // {{name}} placeholders take instance variables or primary-entity fields. A number counts
        // as true when nonzero (150 times 2) and false at zero (150 minus 150). A string result
        // and a null script are both false.
        assertTrue(new ScriptCondition(0, "{{amount}} > 100 && {{appName}} == 'Portal'").evaluate(ec, instance));
        assertFalse(new ScriptCondition(0, "{{amount}} > 200").evaluate(ec, instance));
        assertTrue(new ScriptCondition(0, "{{amount}} * 2").evaluate(ec, instance));
        assertFalse(new ScriptCondition(0, "{{amount}} - 150").evaluate(ec, instance));
        assertFalse(new ScriptCondition(0, "'yes'").evaluate(ec, instance));
        assertFalse(new ScriptCondition(0, null).evaluate(ec, instance));
    }

    @Test
    void approvalConditionCountsTaskStatus() throws Exception {
        JSONArray crowds = new JSONArray("[{\"crowdTypeEnumId\": \"WF_CROWD_USER\", \"userId\": \"U1\"}]");
        // checkCrowdApprovals returns null while no task of the crowd is decided.
        // ApprovalCondition treats that null as false.
        assertNull(WorkflowInstanceUtil.checkCrowdApprovals(ec, "I1", null, crowds));
        assertFalse(new ApprovalCondition(crowds).evaluate(ec, instance));

        load("<commons.workflow.WorkflowInstanceTask taskId='T1' instanceId='I1' assignedUserId='U1' statusId='WF_TASK_APPROVE'/>");
        // With one approving task the crowd is approved. Adding a rejecting task turns both checks
        // false, so a rejection outweighs an approval.
        assertTrue(new ApprovalCondition(crowds).evaluate(ec, instance));
        load("<commons.workflow.WorkflowInstanceTask taskId='T2' instanceId='I1' assignedUserId='U1' statusId='WF_TASK_REJECT'/>");
        assertFalse(new ApprovalCondition(crowds).evaluate(ec, instance));
        assertEquals(false, WorkflowInstanceUtil.checkCrowdApprovals(ec, "I1", null, crowds));
    }

    @Test
    void approvalOfUserGroupCrowdAndAlternativeGroups() throws Exception {
        JSONArray userGroup = new JSONArray("[{\"crowdTypeEnumId\": \"WF_CROWD_USER_GROUP\", \"userGroupId\": \"APPROVERS\"}]");
        // Only U2 is an active APPROVERS member, so U2's approval gives true and U1's rejection,
        // from outside the group, does not count.
        assertNull(WorkflowInstanceUtil.checkCrowdApprovals(ec, "I1", null, userGroup));

        load("<commons.workflow.WorkflowInstanceTask taskId='T1' instanceId='I1' assignedUserId='U1' statusId='WF_TASK_REJECT'/>"
                + "<commons.workflow.WorkflowInstanceTask taskId='T2' instanceId='I1' assignedUserId='U2' statusId='WF_TASK_APPROVE'/>");
        assertEquals(true, WorkflowInstanceUtil.checkCrowdApprovals(ec, "I1", null, userGroup));
        // The crowds sit in different logicalGroup values. U1 rejected in group 1, but U2's
        // approval in group 2 is enough for a result of true.
        JSONArray alternatives = new JSONArray("[{\"logicalGroup\": 1, \"crowdTypeEnumId\": \"WF_CROWD_USER\", \"userId\": \"U1\"},"
                + " {\"logicalGroup\": 2, \"crowdTypeEnumId\": \"WF_CROWD_USER\", \"userId\": \"U2\"}]");
        assertEquals(true, WorkflowInstanceUtil.checkCrowdApprovals(ec, "I1", null, alternatives));
    }
}
