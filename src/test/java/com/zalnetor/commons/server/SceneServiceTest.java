/*
 * Tests scene lookup by app and lookup name, and the collection of scene messages through
 * includes. The includes form a cycle: HOME includes COMMON, COMMON includes BASE, and BASE
 * includes HOME. Message collection must therefore finish despite revisiting scenes. The expected
 * result has each key once, and the scene reached first supplies the text.
 */
package com.zalnetor.commons.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetor.commons.ServiceTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SceneServiceTest extends ServiceTestSupport {

    @BeforeEach
    void data() throws Exception {
        load("<commons.server.App appId='PORTAL' appName='Portal'/>"
                + "<commons.server.Scene sceneId='HOME' appId='PORTAL' lookupName='home' inputUserId='admin'/>"
                + "<commons.server.Scene sceneId='ORDERS' appId='PORTAL' lookupName='orders/.*'/>"
                + "<commons.server.Scene sceneId='COMMON' appId='PORTAL' lookupName='common'/>"
                + "<commons.server.Scene sceneId='BASE' appId='PORTAL' lookupName='base'/>"
                + "<commons.server.SceneMessage sceneId='HOME' messageKey='TITLE' messageText='Home'/>"
                + "<commons.server.SceneMessage sceneId='COMMON' messageKey='TITLE' messageText='Common title'/>"
                + "<commons.server.SceneMessage sceneId='COMMON' messageKey='SAVE' messageText='Save'/>"
                + "<commons.server.SceneMessage sceneId='BASE' messageKey='CANCEL' messageText='Cancel'/>"
                + "<commons.server.SceneInclude sceneId='HOME' otherSceneId='COMMON'/>"
                + "<commons.server.SceneInclude sceneId='COMMON' otherSceneId='BASE'/>"
                + "<commons.server.SceneInclude sceneId='BASE' otherSceneId='HOME'/>");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> scene(String lookupName) {
        // Unwraps the scene map. It is null when no scene matches.
        return (Map<String, Object>) call("commons.server.ServerServices.find#Scene", "sourceAppId", "PORTAL", "lookupName", lookupName).get("scene");
    }

    @Test
    void findSceneByNameThenByWildcard() {
        Map<String, Object> home = scene("home");
        assertEquals("HOME", home.get("sceneId"));
        assertEquals("Portal", home.get("appName"));
        // The scene result includes the app's appName but leaves out inputUserId.
        assertFalse(home.containsKey("inputUserId"));
        // lookupName may hold a regular expression, so orders/.* matches orders/42.
        assertEquals("ORDERS", scene("orders/42").get("sceneId"));
        assertEquals(null, scene("invoices"));
    }

    @Test
    void blankLookupNameIsRefused() {
        // A whitespace-only lookupName counts as blank and gives an empty result.
        assertTrue(call("commons.server.ServerServices.find#Scene", "sourceAppId", "PORTAL", "lookupName", " ").isEmpty());
        assertEquals(List.of(localize("SCENE_LOOKUP_NAME_REQUIRED")), errors());
    }

    @Test
    void sceneMessagesThroughIncludesWithACycle() {
        Map<String, Object> messages = call("commons.server.ServerServices.find#SceneMessages", "sceneId", "HOME");
        // HOME's own TITLE hides COMMON's TITLE, SAVE comes from COMMON and CANCEL from BASE, in
        // the order the include chain reaches them.
        assertEquals(List.of("TITLE", "SAVE", "CANCEL"), column(messages.get("messageList"), "messageKey"));
        assertEquals(List.of("Home", "Save", "Cancel"), column(messages.get("messageList"), "messageText"));
        call("commons.server.ServerServices.find#SceneMessages", "sceneId", "NOPE");
        assertEquals(List.of(localize("SCENE_NOT_FOUND")), errors());
    }
}
