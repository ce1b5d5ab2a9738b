/*
 * Resolves scenes for an app and gathers their messages. findScene looks up a scene by exact
 * lookup name for the source app. Failing that, it tries that app's stored lookup names that
 * contain an asterisk, as regular expressions against the requested name. findSceneMessages
 * returns a scene's messages merged with those of every scene it includes directly or
 * transitively, keeping one message per key, with the scene's own messages taking precedence.
 */
package com.zalnetor.commons.server;

import com.zalnetor.commons.util.ContextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.moqui.context.ExecutionContext;
import org.moqui.context.L10nFacade;
import org.moqui.context.MessageFacade;
import org.moqui.context.UserFacade;
import org.moqui.entity.EntityCondition;
import org.moqui.entity.EntityFacade;
import org.moqui.entity.EntityList;
import org.moqui.entity.EntityValue;
import org.moqui.impl.entity.EntityFacadeImpl;
import org.moqui.service.ServiceFacade;
import org.moqui.util.ContextStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SceneService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /* Scene Services */
    public Map<String, Object> findScene(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();
        UserFacade uf = ec.getUser();

        String sourceAppId = (String) cs.getOrDefault("sourceAppId", null);
        String lookupName = (String) cs.getOrDefault("lookupName", null);

        // Decode escaped backslashes in the lookup name
        lookupName = StringUtils.replace(lookupName, "%5C", "\\");

        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        logger.debug(String.format("[%s] Finding scene ...", logId));
        logger.debug(String.format("[%s] \tParam sourceAppId=%s", logId, sourceAppId));
        logger.debug(String.format("[%s] \tParam lookupName=%s", logId, lookupName));

        // Runs after decoding; blank covers null, empty and whitespace-only names.
        if (StringUtils.isBlank(lookupName)) {
            mf.addError(lf.localize("SCENE_LOOKUP_NAME_REQUIRED"));
            logger.error(String.format("[%s] Lookup name is blank", logId));
            return new HashMap<>();
        }

        EntityFacadeImpl efi = (EntityFacadeImpl) ef;
        // Audit columns are dropped from the selected fields so they never appear in the returned
        // scene map.
        List<String> fieldNames = new ArrayList<>(efi.getEntityDefinition("commons.server.SceneDetail").getAllFieldNames());
        fieldNames.removeAll(Arrays.asList("creationDate", "inputUserId", "updateUserId"));

        EntityValue scene = null;

        // The exact match is tried first; if several rows share the name, getFirst takes one, and
        // with no orderBy set, which one depends on the row order the database returns.
        EntityList scenes = ef.find("commons.server.SceneDetail")
                .selectFields(fieldNames)
                .condition("appId", sourceAppId)
                .condition("lookupName", lookupName)
                .list();

        if (!scenes.isEmpty()) {
            scene = scenes.getFirst();
        }

        // Fall back to wildcard lookup names, matched as regular expressions
        if (scene == null) {
            // LIKE "%*%" keeps only stored names containing a literal asterisk, the ones used as
            // patterns.
            scenes = ef.find("commons.server.SceneDetail")
                    .selectFields(fieldNames)
                    .condition("appId", sourceAppId)
                    .condition("lookupName", EntityCondition.ComparisonOperator.LIKE, "%*%")
                    .list();
            for (EntityValue tempScene : scenes) {
                String tempLookupName = tempScene.getString("lookupName");
                // String.matches must match the whole requested name: a stored "orders/.*" matches
                // "orders/42" but not "x/orders/42". The first matching pattern in query order
                // wins.
                if (lookupName.matches(tempLookupName)) {
                    scene = tempScene;
                    break;
                }
            }
        }

        if (scene == null) {
            logger.debug(String.format("[%s] No scene found!", logId));
        } else {
            logger.debug(String.format("[%s] Found scene!", logId));
        }
        logger.debug(String.format("[%s] Finished find in %d milliseconds", logId, System.currentTimeMillis() - startTimeMillis));

        // Results
        Map<String, Object> outParams = new HashMap<>();
        // When nothing matched, the scene key is absent rather than null and no error is added.
        if (scene != null) {
            outParams.put("scene", scene.getMap());
        }

        return outParams;
    }

    /**
     * Builds the message list for sceneId: its own messages first, then messages from every scene
     * reachable through SceneInclude links, keeping the first message seen for each messageKey. An
     * unknown sceneId adds SCENE_NOT_FOUND and returns an empty map.
     */
    public Map<String, Object> findSceneMessages(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();
        UserFacade uf = ec.getUser();

        String sceneId = (String) cs.getOrDefault("sceneId", "sceneId");

        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        logger.debug(String.format("[%s] Finding scene messages ...", logId));
        logger.debug(String.format("[%s] \tParam sceneId=%s", logId, sceneId));

        EntityValue scene = ef.find("commons.server.Scene")
                .condition("sceneId", sceneId)
                .one();

        if (scene == null) {
            mf.addError(lf.localize("SCENE_NOT_FOUND"));
            logger.error(String.format("[%s] Scene with ID %s was not found", logId, sceneId));
            return new HashMap<>();
        }

        EntityList messages = ef.find("commons.server.SceneMessage")
                .condition("sceneId", sceneId)
                .list();

        List<Map<String, Object>> messageList = new ArrayList<>();
        // messageKeys records keys already taken, so a key defined by the scene itself hides the
        // same key in any included scene, and duplicate keys within one scene keep the first row
        // returned.
        Set<String> messageKeys = new HashSet<>();
        for (EntityValue message : messages) {
            String messageKey = message.getString("messageKey");
            if (!messageKeys.contains(messageKey)) {
                messageKeys.add(messageKey);
                messageList.add(message.getMap());
            }
        }
        
        // Depth-first walk over includes: the stack holds scene ids still to expand, and
        // otherSceneIds holds those already expanded, which stops include cycles. Example: S
        // includes B and B includes S; B is expanded and pushes S, S is expanded and pushes B
        // again, and B is then popped, skipped, and the loop ends.
        Stack<String> includeSceneStack = new Stack<>();
        
        EntityList includes = ef.find("commons.server.SceneInclude")
                .condition("sceneId", sceneId)
                .list();

        for (EntityValue include : includes) {
            String otherSceneId = include.getString("otherSceneId");
            // contains avoids pushing an id that is already waiting; ids already expanded are
            // filtered out when popped.
            if (!includeSceneStack.contains(otherSceneId)) {
                includeSceneStack.push(otherSceneId);
            }
        }
        
        Set<String> otherSceneIds = new HashSet<>();
        
        while (!includeSceneStack.isEmpty()) {
            String otherSceneId = includeSceneStack.pop();
            if (otherSceneIds.contains(otherSceneId)) {
                continue;
            }
            otherSceneIds.add(otherSceneId);
            
            includes = ef.find("commons.server.SceneInclude")
                    .condition("sceneId", otherSceneId)
                    .list();

            for (EntityValue include : includes) {
                otherSceneId = include.getString("otherSceneId");
                if (!includeSceneStack.contains(otherSceneId)) {
                    includeSceneStack.push(otherSceneId);
                }
            }
        }
        
        // One IN query reads the messages of all included scenes after the walk. Precedence among
        // them follows the order this query returns rows, not include depth. If a cycle led back
        // to sceneId, its own rows come back here too, but their keys are already taken.
        EntityList otherMessages = ef.find("commons.server.SceneMessage")
                .condition("sceneId", EntityCondition.ComparisonOperator.IN, otherSceneIds)
                .list();
        
        for (EntityValue otherMessage : otherMessages) {
            String messageKey = otherMessage.getString("messageKey");
            if (!messageKeys.contains(messageKey)) {
                messageKeys.add(messageKey);
                messageList.add(otherMessage.getMap());
            }
        }

        logger.debug(String.format("[%s] Found %d messages in %d milliseconds", logId, messageList.size(), System.currentTimeMillis() - startTimeMillis));

        // Results

        Map<String, Object> outParams = new HashMap<>();
        outParams.put("messageList", messageList);

        return outParams;
    }

}
