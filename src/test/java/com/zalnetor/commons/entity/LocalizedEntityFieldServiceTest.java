/*
 * Runs the create, find, update and delete services for moqui.basic.LocalizedEntityField. These
 * rows key a localized text by entityName, fieldName, pkValue and locale. Two rows are seeded
 * before each test, both with locale de. Each test checks the service results and the messages the
 * services add, clearing messages before any comparison of errors().
 */
package com.zalnetor.commons.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetor.commons.ServiceTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LocalizedEntityFieldServiceTest extends ServiceTestSupport {

    @BeforeEach
    void data() throws Exception {
        load("<moqui.basic.LocalizedEntityField entityName='moqui.basic.Uom' fieldName='description' pkValue='LEN_m' locale='de' localized='Meter'/>"
                + "<moqui.basic.LocalizedEntityField entityName='moqui.basic.Geo' fieldName='geoName' pkValue='DEU' locale='de' localized='Deutschland'/>");
    }

    @Test
    void createFindUpdateDeleteLocalizedField() {
        // No locale is passed, so the service fills it from the current user's locale language and
        // returns it in the result map. The update check below reads the row back under that
        // returned locale.
        Map<String, Object> key = call("commons.entity.EntityServices.create#LocalizedEntityField", "entityName", "moqui.basic.Uom",
                "fieldName", "description", "pkValue", "LEN_m", "localized", "Metre");
        assertEquals(ec.getUser().getLocale().getLanguage(), key.get("locale"));

        Map<String, Object> found = call("commons.entity.EntityServices.find#LocalizedEntityFields", "pkValue", "LEN_m");
        // The seeded de row and the new row share pkValue LEN_m, giving 2 rows. The expected order
        // lists the seeded row first.
        assertEquals(2L, found.get("totalRows"));
        assertEquals(List.of("Meter", "Metre"), column(found.get("localizedEntityFieldList"), "localized"));
        // orderByField takes a comma-separated list. Sorted by entityName then locale, the Geo row
        // comes before any Uom row in this first page of two.
        assertEquals(List.of("moqui.basic.Geo", "moqui.basic.Uom"), column(call("commons.entity.EntityServices.find#LocalizedEntityFields",
                "pageSize", 2, "orderByField", "entityName,locale").get("localizedEntityFieldList"), "entityName"));

        // The update also omits locale, so it must resolve to the same locale create used. The
        // assert reads back the row stored under key's locale.
        call("commons.entity.EntityServices.update#LocalizedEntityField", "entityName", "moqui.basic.Uom", "fieldName", "description",
                "pkValue", "LEN_m", "localized", "Metre (SI)");
        assertEquals("Metre (SI)", ec.getEntity().find("moqui.basic.LocalizedEntityField").condition("pkValue", "LEN_m")
                .condition("locale", key.get("locale")).one().getString("localized"));

        // Deleting the seeded de row leaves the Geo row and the new row, so the count stays 2. The
        // success text is at index 2 because the earlier create and update calls added two info
        // messages first.
        call("commons.entity.EntityServices.delete#LocalizedEntityField", "entityName", "moqui.basic.Uom", "fieldName", "description",
                "pkValue", "LEN_m", "locale", "de");
        assertEquals(2, rows("moqui.basic.LocalizedEntityField").size());
        assertTrue(errors().isEmpty());
        assertEquals(localize("LOCALIZE_FIELD_DELETED_SUCCESSFULLY"), ec.getMessage().getMessages().get(2));
    }

    @Test
    void createChecksKeyAndDuplicates() {
        // Each key is the localized error expected for its parameter set. Three sets each leave
        // out one key field; the last repeats the full key of the seeded Geo row, which makes it a
        // duplicate.
        Map<String, Object[]> refused = Map.of(
                "LOCALIZE_FIELD_ENTITY_NAME_REQUIRED", new Object[]{"fieldName", "f", "pkValue", "p"},
                "LOCALIZE_FIELD_FIELD_NAME_REQUIRED", new Object[]{"entityName", "e", "pkValue", "p"},
                "LOCALIZE_FIELD_PK_REQUIRED", new Object[]{"entityName", "e", "fieldName", "f"},
                "LOCALIZE_FIELD_ALREADY_EXISTS", new Object[]{"entityName", "moqui.basic.Geo", "fieldName", "geoName", "pkValue", "DEU", "locale", "de"});
        refused.forEach((key, parameters) -> {
            // Clearing inside the loop means each comparison sees only the error from that one
            // call.
            ec.getMessage().clearAll();
            call("commons.entity.EntityServices.create#LocalizedEntityField", parameters);
            assertEquals(List.of(localize(key)), errors());
        });
        // None of the refused creates stored a row.
        assertEquals(2, rows("moqui.basic.LocalizedEntityField").size());
    }

    @Test
    void updateAndDeleteOfMissingFieldAreRefused() {
        // The Geo row exists only for locale de, so fr matches nothing and the update is refused.
        call("commons.entity.EntityServices.update#LocalizedEntityField", "entityName", "moqui.basic.Geo", "fieldName", "geoName",
                "pkValue", "DEU", "locale", "fr", "localized", "Allemagne");
        assertEquals(List.of(localize("LOCALIZE_FIELD_NOT_FOUND")), errors());
        ec.getMessage().clearAll();
        // No locale is passed, and the test expects no row to match, so the delete is refused and
        // both seeded rows remain.
        call("commons.entity.EntityServices.delete#LocalizedEntityField", "entityName", "moqui.basic.Geo", "fieldName", "geoName",
                "pkValue", "DEU");
        assertEquals(List.of(localize("LOCALIZE_FIELD_NOT_FOUND")), errors());
        assertEquals(2, rows("moqui.basic.LocalizedEntityField").size());
    }
}
