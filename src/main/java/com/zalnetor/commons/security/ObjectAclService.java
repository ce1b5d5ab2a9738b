/*
 * Decides whether the current user may use a permission type on an object by scanning the
 * commons.security.ObjectAcl rows valid at the current time, first the user's own rows and then
 * those of each of the user's groups. checkObjectAccess returns "allowed" and the "itemId" of the
 * deciding row, denying with itemId "N/A" when no row matches. validateObjectAccess calls the
 * check#ObjectAccess service with the same parameters and authorization disabled, and turns a
 * denial into a localized error. In both methods the object type defaults to OBJ_ANY and the
 * permission to PERM_READ when the context does not supply them.
 */
package com.zalnetor.commons.security;

import com.zalnetor.commons.security.util.ObjectType;
import com.zalnetor.commons.security.util.PermissionType;
import com.zalnetor.commons.util.ContextUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.moqui.context.ExecutionContext;
import org.moqui.context.L10nFacade;
import org.moqui.context.MessageFacade;
import org.moqui.context.UserFacade;
import org.moqui.entity.EntityFacade;
import org.moqui.entity.EntityList;
import org.moqui.entity.EntityValue;
import org.moqui.service.ServiceFacade;
import org.moqui.util.ContextStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectAclService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Returns a map with the Boolean "allowed" and the deciding "itemId"; a blank objectId instead
     * adds an error and returns an empty map.
     */
    public Map<String, Object> checkObjectAccess(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        UserFacade uf = ec.getUser();

        // Mandatory
        String userId = uf.getUserId();
        String objectId = (String) cs.getOrDefault("objectId", null);

        // Optional
        String objectTypeEnumId = (String) cs.getOrDefault("objectTypeEnumId", ObjectType.OBJ_ANY.name());
        String permissionTypeEnumId = (String) cs.getOrDefault("permissionTypeEnumId", PermissionType.PERM_READ.name());

        // Prerequisite(s)
        String logId = ContextUtil.getLogId(ec);
        logger.debug(String.format("[%s] Checking object access ...", logId));
        logger.debug(String.format("[%s] \tParam userId=%s", logId, userId));
        logger.debug(String.format("[%s] \tParam objectId=%s", logId, objectId));
        logger.debug(String.format("[%s] \tParam objectTypeEnumId=%s", logId, objectTypeEnumId));
        logger.debug(String.format("[%s] \tParam permissionTypeEnumId=%s", logId, permissionTypeEnumId));

        // Check that the required parameter have a value
        if (StringUtils.isBlank(objectId)) {
            // The error goes to the message facade so that callers such as validateObjectAccess
            // see it through hasError.
            mf.addError(lf.localize("ACL_OBJECT_ID_REQUIRED"));
            logger.error(String.format("[%s] Object ID is blank", logId));
            return new HashMap<>();
        }

        // allowed is three-valued: null means no row has matched yet, which is what lets the group
        // scan run.
        Boolean allowed = null;
        String itemId = null;
        Timestamp nowTs = uf.getNowTimestamp();

        // Scan user ACLs
        EntityList userAcl = ef.find("commons.security.ObjectAcl").condition("userId", userId).conditionDate("fromDate", "toDate", nowTs).orderBy("position").useCache(true).list();
        // Only rows whose fromDate/toDate window contains nowTs are returned, in ascending
        // position order, and the results may come from the entity cache.
        if (userAcl != null && !userAcl.isEmpty()) {
            // Scan each item
            for (EntityValue acl : userAcl) {
                // The loop never stops at a match; each matching row overwrites allowed and
                // itemId, so the last match in position order decides. For example, a PERM_READ
                // row on the object at position 1 followed by an OBJ_ANY row with another
                // permission at position 2 ends with allowed false for a PERM_READ request.
                String aclObjectTypeEnumId = acl.getString("objectTypeEnumId");
                String aclPermissionTypeEnumId = acl.getString("permissionTypeEnumId");
                String aclObjectId = acl.getString("objectId");
                // Check that the object type & ID match
                if (aclObjectTypeEnumId.equals(ObjectType.OBJ_ANY.name())
                        || (aclObjectTypeEnumId.equals(objectTypeEnumId) && aclObjectId.equals(objectId))) {
                    // Check if the permission has been granted
                    allowed = aclPermissionTypeEnumId.equals(permissionTypeEnumId) || aclPermissionTypeEnumId.equals(PermissionType.PERM_MANAGE.name());
                    // An OBJ_ANY row matches any object whatever its objectId; other rows need
                    // both type and ID equal. A match allows access when its permission equals the
                    // requested one or is PERM_MANAGE, and denies it otherwise.
                    itemId = acl.getString("itemId");
                }
            }
        }

        // Scan each groupId unless a decision has already been made
        if (allowed == null) {
            // Get the set of user group IDs
            Set<String> userGroupIds = uf.getUserGroupIdSet();
            // Groups are visited in the set's iteration order. Within a group the last matching
            // row wins, as in the user scan, but the first group that produces any match ends the
            // scan.
            for (String userGroupId : userGroupIds) {
                // Scan user group ACLs
                EntityList groupAcl = ef.find("commons.security.ObjectAcl").condition("userGroupId", userGroupId).conditionDate("fromDate", "toDate", nowTs).orderBy("position").useCache(true).list();
                if (groupAcl != null && !groupAcl.isEmpty()) {
                    // Scan each item
                    for (EntityValue acl : groupAcl) {
                        String aclObjectTypeEnumId = acl.getString("objectTypeEnumId");
                        String aclPermissionTypeEnumId = acl.getString("permissionTypeEnumId");
                        String aclObjectId = acl.getString("objectId");
                        // Check that the object type & ID match
                        if (aclObjectTypeEnumId.equals(ObjectType.OBJ_ANY.name())
                                || (aclObjectTypeEnumId.equals(objectTypeEnumId) && aclObjectId.equals(objectId))) {
                            // Check if the permission has been granted
                            allowed = aclPermissionTypeEnumId.equals(permissionTypeEnumId) || aclPermissionTypeEnumId.equals(PermissionType.PERM_MANAGE.name());
                            itemId = acl.getString("itemId");
                        }
                    }
                    // Decision made
                    if (allowed != null) {
                        // The break runs only after a group that set allowed, so groups without
                        // matching rows are skipped and scanning continues.
                        break;
                    }
                }
            }
        }

        // Default is deny if not yet set
        if (allowed == null) {
            // No matching row among the user or group rows means deny, and "N/A" marks that no ACL
            // row made the decision.
            allowed = false;
            itemId = "N/A";
        }
        if (allowed) {
            logger.debug(String.format("[%s] Access to object %s allowed by item %s", logId, objectId, itemId));
        } else {
            logger.debug(String.format("[%s] Access to object %s denied by item %s", logId, objectId, itemId));
        }

        // Declare and prepare return variables
        HashMap<String, Object> outParams = new HashMap<>();
        // allowed is always a non-null Boolean here, because the default-deny step above runs
        // before it.
        outParams.put("allowed", allowed);
        outParams.put("itemId", itemId);

        // Return
        return outParams;
    }

    /**
     * Returns an empty map in every case; success is signalled only by no error having been added
     * to the message facade.
     */
    public Map<String, Object> validateObjectAccess(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        ServiceFacade sf = ec.getService();
        UserFacade uf = ec.getUser();

        // Mandatory
        String userId = uf.getUserId();
        String objectId = (String) cs.getOrDefault("objectId", null);

        // Optional
        String objectTypeEnumId = (String) cs.getOrDefault("objectTypeEnumId", ObjectType.OBJ_ANY.name());
        String permissionTypeEnumId = (String) cs.getOrDefault("permissionTypeEnumId", PermissionType.PERM_READ.name());

        // Prerequisite(s)
        String logId = ContextUtil.getLogId(ec);
        // These parameters are passed unchanged to the check#ObjectAccess service below; userId is
        // logged but not passed.
        logger.debug(String.format("[%s] Validating object access ...", logId));
        logger.debug(String.format("[%s] \tParam userId=%s", logId, userId));
        logger.debug(String.format("[%s] \tParam objectId=%s", logId, objectId));
        logger.debug(String.format("[%s] \tParam objectTypeEnumId=%s", logId, objectTypeEnumId));
        logger.debug(String.format("[%s] \tParam permissionTypeEnumId=%s", logId, permissionTypeEnumId));

        // Call service to check the object's access
        Map<String, Object> resp = sf
                .sync()
                .name("commons.security.SecurityServices.check#ObjectAccess")
                .parameter("objectId", objectId)
                .parameter("objectTypeEnumId", objectTypeEnumId)
                .parameter("permissionTypeEnumId", permissionTypeEnumId)
                .disableAuthz()
                .call();

        // Manage error responses
        if (mf.hasError()) {
            // hasError covers errors raised by the check, such as a blank objectId, and any error
            // already in the message facade, so validation stops without adding the denial
            // message.
            return new HashMap<>();
        }

        // Manage service's response
        if (resp.containsKey("allowed") && !(Boolean) resp.get("allowed")) {
            // Only an explicit false from the service is treated as a denial; a response without
            // an "allowed" key goes on to the success path.
            mf.addError(lf.localize("ACL_ACCESS_DENIED"));
            logger.error(String.format("[%s] Access to object is denied", logId));
            return new HashMap<>();
        }
        // Reaching this point means the check returned allowed true, or returned no "allowed" key,
        // without adding an error.
        logger.debug(String.format("[%s] Object access validated successfully", logId));

        // Declare and prepare return variables
        HashMap<String, Object> outParams = new HashMap<>();

        // Return
        return outParams;
    }
}
