/*
 * Tests the alert template services: create, find with and without a type filter, update, and
 * refusal of a blank name or an unknown id. The expectations count one template, AtOtp, that
 * exists before the test adds anything, which is why the unfiltered find returns two ids and one
 * row remains after the refusals.
 */
package com.zalnetor.commons.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalnetor.commons.ServiceTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.moqui.entity.EntityValue;

class AlertTemplateServiceTest extends ServiceTestSupport {

    @Test
    void createFindAndUpdateAlertTemplates() {
        String templateId = (String) call("commons.basic.BasicServices.create#AlertTemplate", "templateName", "Welcome",
                "body", "Hello {name}").get("templateId");
        Map<String, Object> found = call("commons.basic.BasicServices.find#AlertTemplates", "alertTypeEnumId", "ALERT_EMAIL");
        // One of the two templates carries ALERT_EMAIL, and its row comes back with the type's
        // description in alertTypeDescription.
        assertEquals(1L, found.get("totalRows"));
        assertEquals(List.of("Email"), column(found.get("alertTemplateList"), "alertTypeDescription"));
        // The unfiltered list puts the new template ahead of AtOtp.
        assertEquals(List.of(templateId, "AtOtp"), column(call("commons.basic.BasicServices.find#AlertTemplates")
                .get("alertTemplateList"), "templateId"));

        call("commons.basic.BasicServices.update#AlertTemplate", "templateId", templateId, "templateName", "Greeting",
                "alertTypeEnumId", "ALERT_SMS");
        EntityValue template = ec.getEntity().find("commons.basic.AlertTemplate").condition("templateId", templateId).one();
        assertEquals("Greeting", template.getString("templateName"));
        // The update did not pass body, and the assertion expects the stored body to be null
        // afterwards, not the original text.
        assertEquals(null, template.getString("body"));
        assertEquals(List.of(localize("ALERT_TEMPLATE_CREATED_SUCCESSFULLY"), localize("ALERT_TEMPLATE_UPDATED_SUCCESSFULLY")),
                ec.getMessage().getMessages());
    }

    @Test
    void blankNameOrUnknownTemplateIsRefused() {
        call("commons.basic.BasicServices.create#AlertTemplate", "body", "x");
        assertEquals(List.of(localize("ALERT_TEMPLATE_NAME_REQUIRED")), errors());
        // clearAll empties the error list so the next assertion sees only the update's error.
        ec.getMessage().clearAll();
        call("commons.basic.BasicServices.update#AlertTemplate", "templateId", "NOPE", "templateName", "x");
        assertEquals(List.of(localize("ALERT_TEMPLATE_NOT_FOUND")), errors());
        // Both refusals wrote nothing: only AtOtp remains.
        assertEquals(1, rows("commons.basic.AlertTemplate").size());
    }
}
