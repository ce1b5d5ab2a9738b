/*
 * Stateless helpers that record instance events, run scripts, fill message templates with instance
 * data and decide crowd approvals from task statuses. evaluateScript and replaceFieldsInString
 * gather the same data: the instance's variables, and the fields of the record named by its
 * primary view entity and key. A variable wins over a field of the same name. checkCrowdApprovals
 * resolves each crowd to user ids and counts their approved and rejected tasks.
 */
package com.zalnetor.commons.workflow.util;

import com.zalnetor.commons.server.util.ServerUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.moqui.context.ExecutionContext;
import org.moqui.context.UserFacade;
import org.moqui.entity.EntityCondition;
import org.moqui.entity.EntityConditionFactory;
import org.moqui.entity.EntityFacade;
import org.moqui.entity.EntityList;
import org.moqui.entity.EntityValue;

public class WorkflowInstanceUtil {

  /**
   * Matches a {{name}} placeholder with optional inner spaces. Group 0 is the whole placeholder
   * and group 1 is the name, made of letters, digits and underscores.
   */
  private static final Pattern FIELD_PATTERN = Pattern.compile("\\{\\{\\s*([a-zA-Z0-9_]+)\\s*\\}\\}");

  /**
   * Records an event row through the create service, tagged with this server's name and with Y or
   * N for the error flag. ignorePreviousError lets the call run even when errors are already
   * pending in the context.
   */
  public static void createWorkflowInstanceEvent(ExecutionContext ec, String instanceId, WorkflowEventType event, String description, boolean wasError) {
    ec.getService().sync()
        .name("create#commons.workflow.WorkflowInstanceEvent")
        .parameter("instanceId", instanceId)
        .parameter("eventTypeEnumId", event.name())
        .parameter("sourceName", ServerUtil.getServerName())
        .parameter("description", description)
        .parameter("wasError", wasError ? "Y" : "N")
        .ignorePreviousError(true)
        .call();
  }

  /**
   * Binds each placeholder to the value of the same-named variable or field, runs the script in
   * the JavaScript engine and returns the engine's raw result. A null script returns null before
   * any lookup.
   */
  public static Object evaluateScript(ExecutionContext ec, String instanceId, String script) throws ScriptException {
    EntityFacade ef = ec.getEntity();

    if (script == null)
      return null;

    EntityValue instance = ef.find("commons.workflow.WorkflowInstanceDetail")
        .condition("instanceId", instanceId)
        .one();

    Map<String, Object> variableMap = new HashMap<>();
    EntityList variables = ef.find("commons.workflow.WorkflowInstanceVariableDetail")
        .condition("instanceId", instance.get("instanceId"))
        .list();
    for (EntityValue variable : variables) {
      variableMap.put(variable.getString("variableName"), variable.get("definedValue"));
    }

    EntityValue entity = ef.find(instance.getString("primaryViewEntityName"))
        .condition(instance.getString("primaryKeyFieldName"), instance.getString("primaryKeyValue"))
        .one();
    // When no matching record exists, only variables can fill placeholders.
    Map<String, Object> entityFieldMap = (entity == null) ? new HashMap<>() : entity.getMap();

    ScriptEngineManager manager = new ScriptEngineManager();
    ScriptEngine engine = manager.getEngineByName("JavaScript");

    // Replace each {{field}} placeholder with a generated script variable bound to the field's value
    Matcher m = FIELD_PATTERN.matcher(script);
    while (m.find()) {
      String field = m.group(0);
      String fieldName = m.group(1);

      Object fieldValue = null;
      // Instance variables take precedence over record fields with the same name.
      if (variableMap.containsKey(fieldName)) {
        fieldValue = variableMap.get(fieldName);
      }
      else if (entityFieldMap.containsKey(fieldName)) {
        fieldValue = entityFieldMap.get(fieldName);
      }

      // Each placeholder becomes a generated name bound as an engine variable, not inlined text,
      // so values keep their type. With amount 250, "{{amount}} > 100" runs as "var482913 > 100"
      // with var482913 holding 250. Unknown names are bound to null.
      String scriptFieldName = String.format("var%s", RandomStringUtils.randomNumeric(6));
      script = script.replace(field, scriptFieldName);
      engine.put(scriptFieldName, fieldValue);
    }

    return engine.eval(script);
  }

  /**
   * Fills each placeholder with the text of the same-named variable or field, looked up as in
   * evaluateScript, and returns the resulting string. A null message returns null.
   */
  public static Object replaceFieldsInString(ExecutionContext ec, String instanceId, String message) {
    EntityFacade ef = ec.getEntity();

    if (message == null)
      return null;

    EntityValue instance = ef.find("commons.workflow.WorkflowInstanceDetail")
        .condition("instanceId", instanceId)
        .one();

    Map<String, Object> variableMap = new HashMap<>();
    EntityList variables = ef.find("commons.workflow.WorkflowInstanceVariableDetail")
        .condition("instanceId", instance.get("instanceId"))
        .list();
    for (EntityValue variable : variables) {
      variableMap.put(variable.getString("variableName"), variable.get("definedValue"));
    }

    EntityValue entity = ef.find(instance.getString("primaryViewEntityName"))
        .condition(instance.getString("primaryKeyFieldName"), instance.getString("primaryKeyValue"))
        .one();
    Map<String, Object> entityFieldMap = (entity == null) ? new HashMap<>() : entity.getMap();

    Matcher m = FIELD_PATTERN.matcher(message);
    while (m.find()) {
      String field = m.group(0);
      String fieldName = m.group(1);

      Object fieldValue = null;
      if (variableMap.containsKey(fieldName)) {
        fieldValue = variableMap.get(fieldName);
      }
      else if (entityFieldMap.containsKey(fieldName)) {
        fieldValue = entityFieldMap.get(fieldName);
      }

      // Unknown or null values print as a dash, so "Order {{orderId}} for {{note}}" with orderId
      // ORD1 and no note becomes "Order ORD1 for -".
      message = message.replace(field, (fieldValue == null) ? "-" : fieldValue.toString());
    }

    return message;
  }

  /**
   * Returns true if some logical group is approved; false if none is approved but one is rejected;
   * null while all are undecided or when crowds is empty. A null activityId counts tasks from
   * every activity; otherwise only tasks of that activity count.
   */
  public static Boolean checkCrowdApprovals(ExecutionContext ec, String instanceId, String activityId, JSONArray crowds) {
    EntityFacade ef = ec.getEntity();
    UserFacade uf = ec.getUser();

    EntityValue instance = ef.find("commons.workflow.WorkflowInstanceDetail")
        .condition("instanceId", instanceId)
        .one();

    // Group state: true means still passing, false means rejected and null means undecided. Every
    // group starts true so that its first crowd is checked.
    Map<Long, Boolean> logicalGroups = new HashMap<>();

    for (int i = 0; i < crowds.length(); i++) {
      JSONObject crowd = crowds.getJSONObject(i);

      long logicalGroup = crowd.has("logicalGroup") ? crowd.getLong("logicalGroup") : 0;

      logicalGroups.put(logicalGroup, true);
    }

    // Taken once, so every group membership is tested at the same moment.
    Timestamp nowTs = uf.getNowTimestamp();

    for (int i = 0; i < crowds.length(); i++) {
      JSONObject crowd = crowds.getJSONObject(i);

      long logicalGroup = crowd.has("logicalGroup") ? crowd.getLong("logicalGroup") : 0;
      // An unknown crowdTypeEnumId resolves to null, which matches none of the branches below and
      // leaves the user set empty.
      WorkflowCrowdType crowdType = crowd.has("crowdTypeEnumId") ? EnumUtils.getEnum(WorkflowCrowdType.class, crowd.getString("crowdTypeEnumId")) : null;
      String userId = crowd.has("userId") ? crowd.getString("userId") : null;
      String userGroupId = crowd.has("userGroupId") ? crowd.getString("userGroupId") : null;

      // A user-group crowd may set its minimums; one approval or rejection decides otherwise.
      long minApprovals = (crowdType == WorkflowCrowdType.WF_CROWD_USER_GROUP && crowd.has("minApprovals")) ? crowd.getLong("minApprovals") : 1;
      long minRejections = (crowdType == WorkflowCrowdType.WF_CROWD_USER_GROUP && crowd.has("minRejections")) ? crowd.getLong("minRejections") : 1;

      Boolean groupResult = logicalGroups.get(logicalGroup);
      // All crowds in one group are required. Once a crowd leaves the group rejected or undecided,
      // the group's later crowds are skipped and that state stands. For example, with crowds A and
      // B in group 1, a pending A keeps group 1 null whatever B holds.
      if (groupResult == null || !groupResult) continue;

      Set<String> userIdSet = new HashSet<>();

      if (crowdType == WorkflowCrowdType.WF_CROWD_USER && StringUtils.isNotBlank(userId)) {
        EntityValue userAccount = ef.find("moqui.security.UserAccount")
            .condition("userId", userId)
            .one();

        if (userAccount != null) {
          userIdSet.add(userAccount.getString("userId"));
        }
      }
      else if (crowdType == WorkflowCrowdType.WF_CROWD_USER_GROUP && StringUtils.isNotBlank(userGroupId)) {
        // Only memberships in force now count, and members without a user account are dropped.
        EntityList groupMembers = ef.find("moqui.security.UserGroupMember")
            .condition("userGroupId", userGroupId)
            .conditionDate("fromDate", "thruDate", nowTs)
            .list();

        for (EntityValue groupMember : groupMembers) {
          EntityValue userAccount = ef.find("moqui.security.UserAccount")
              .condition("userId", groupMember.getString("userId"))
              .one();

          if (userAccount != null) {
            userIdSet.add(userAccount.getString("userId"));
          }
        }
      }
      else if (crowdType == WorkflowCrowdType.WF_CROWD_INITIATOR) {
        EntityValue userAccount = ef.find("moqui.security.UserAccount")
            .condition("userId", instance.getString("inputUserId"))
            .one();

        if (userAccount != null) {
          userIdSet.add(userAccount.getString("userId"));
        }
      }

      EntityConditionFactory ecf = ef.getConditionFactory();
      long approvals = ef.find("commons.workflow.WorkflowInstanceTask")
          .condition("instanceId", instanceId)
          .condition("assignedUserId", EntityCondition.ComparisonOperator.IN, userIdSet)
          .condition("statusId", WorkflowTaskStatus.WF_TASK_APPROVE)
          .condition(activityId == null ? ecf.getTrueCondition() : ecf.makeCondition("activityId", EntityCondition.ComparisonOperator.EQUALS, activityId))
          .count();
      long rejections = ef.find("commons.workflow.WorkflowInstanceTask")
          .condition("instanceId", instanceId)
          .condition("assignedUserId", EntityCondition.ComparisonOperator.IN, userIdSet)
          .condition("statusId", WorkflowTaskStatus.WF_TASK_REJECT)
          .condition(activityId == null ? ecf.getTrueCondition() : ecf.makeCondition("activityId", EntityCondition.ComparisonOperator.EQUALS, activityId))
          .count();

      // Rejection is tested first, so a crowd that reaches both thresholds is rejected. With
      // minRejections 2 and minApprovals 3, two rejections reject even with three approvals.
      if (rejections >= minRejections) {
        logicalGroups.put(logicalGroup, false);
      }
      else if (approvals >= minApprovals) {
        logicalGroups.put(logicalGroup, true);
      }
      else {
        logicalGroups.put(logicalGroup, null);
      }
    }

    Boolean approvalsGiven = null;

    // Logical groups are alternatives: one approved group approves, else a rejected one rejects.
    for (Boolean groupResult : logicalGroups.values()) {
      // Iteration order does not change the outcome: any true ends the loop, and otherwise a false
      // is kept if one was seen.
      if (groupResult != null) {
        approvalsGiven = groupResult;
        if (groupResult)
          break;
      }
    }

    return approvalsGiven;
  }
}
