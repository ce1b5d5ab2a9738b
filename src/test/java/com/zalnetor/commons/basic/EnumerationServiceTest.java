/*
 * Tests the enumeration services against three Color enumerations loaded before each test. It
 * covers paging and filtering by type with one or several ignored ids, the create, update and
 * delete round trip with its success messages, and refusal of a blank description on create and on
 * update.
 */
package com.zalnetor.commons.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetor.commons.ServiceTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EnumerationServiceTest extends ServiceTestSupport {

    @BeforeEach
    void data() throws Exception {
        load("<moqui.basic.Enumeration enumId='COLOR_RED' enumTypeId='Color' description='Red'/>"
                + "<moqui.basic.Enumeration enumId='COLOR_BLUE' enumTypeId='Color' description='Blue'/>"
                + "<moqui.basic.Enumeration enumId='COLOR_GREEN' enumTypeId='Color' description='Green'/>");
    }

    @Test
    void findEnumerationsFiltersAndPages() {
        // Ignoring COLOR_RED leaves BLUE and GREEN, so totalRows is 2 while pageSize 1 returns one
        // row; the leading minus sorts enumId descending, which puts COLOR_GREEN first.
        Map<String, Object> page = call("commons.basic.BasicServices.find#Enumerations", "enumTypeId", "Color",
                "ignoreEnumId", "COLOR_RED", "pageSize", 1, "orderByField", "-enumId");
        assertEquals(2L, page.get("totalRows"));
        assertEquals(List.of("COLOR_GREEN"), column(page.get("enumerationList"), "enumId"));
        // ignoreEnumId also takes a comma-separated list: ignoring RED and BLUE leaves only GREEN.
        Map<String, Object> twoIgnored = call("commons.basic.BasicServices.find#Enumerations", "enumTypeId", "Color",
                "ignoreEnumId", "COLOR_RED,COLOR_BLUE");
        assertEquals(List.of("COLOR_GREEN"), column(twoIgnored.get("enumerationList"), "enumId"));
    }

    @Test
    void createUpdateDeleteEnumeration() {
        String enumId = (String) call("commons.basic.BasicServices.create#Enumeration", "enumTypeId", "Color", "description", "Black").get("enumId");
        call("commons.basic.BasicServices.update#Enumeration", "enumId", enumId, "description", "Jet black");
        assertEquals("Jet black", ec.getEntity().find("moqui.basic.Enumeration").condition("enumId", enumId).one().getString("description"));
        call("commons.basic.BasicServices.delete#Enumeration", "enumId", enumId);
        assertNull(ec.getEntity().find("moqui.basic.Enumeration").condition("enumId", enumId).one());
        // These messages are compared as plain text, not through localize as in the other service
        // tests.
        assertEquals(List.of("Created successfully", "Updated successfully", "Deleted successfully"), ec.getMessage().getMessages());
    }

    @Test
    void blankDescriptionIsRefused() {
        // A refused create returns an empty map, so no enumId comes back.
        assertTrue(call("commons.basic.BasicServices.create#Enumeration", "enumTypeId", "Color").isEmpty());
        assertEquals(List.of("Description is required."), errors());
        ec.getMessage().clearAll();
        // An empty string counts as blank on update too, and the stored description stays Red.
        call("commons.basic.BasicServices.update#Enumeration", "enumId", "COLOR_RED", "description", "");
        assertEquals(List.of("Description is required."), errors());
        assertEquals("Red", ec.getEntity().find("moqui.basic.Enumeration").condition("enumId", "COLOR_RED").one().getString("description"));
    }
}
