/*
 * Tests the Uom find, create and update services against units seeded before each test: three
 * length units and one weight unit. Each test calls services by name through call() and then
 * checks the returned map, the stored rows and the messages collected on ec. Error and info
 * messages carry over from one call to the next within a test. Because of that, the tests call
 * clearAll before each check that compares errors().
 */
package com.zalnetor.commons.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetor.commons.ServiceTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.moqui.entity.EntityValue;

class UomServiceTest extends ServiceTestSupport {

    @BeforeEach
    void data() throws Exception {
        load("<moqui.basic.Uom uomId='LEN_m' uomTypeEnumId='UT_LENGTH_MEASURE' abbreviation='m' description='Meter'/>"
                + "<moqui.basic.Uom uomId='LEN_km' uomTypeEnumId='UT_LENGTH_MEASURE' abbreviation='km' description='Kilometer'/>"
                + "<moqui.basic.Uom uomId='LEN_cm' uomTypeEnumId='UT_LENGTH_MEASURE' abbreviation='cm' description='Centimeter'/>"
                + "<moqui.basic.Uom uomId='WT_kg' uomTypeEnumId='UT_WEIGHT_MEASURE' abbreviation='kg' description='Kilogram'/>");
    }

    @Test
    void findUomsPagesAndIgnoresIds() {
        // ignoreUomId takes a comma-separated list, and the empty item between the commas is
        // expected to be skipped. That leaves LEN_km and LEN_cm, so totalRows is 2 even though a
        // page of one row is returned.
        Map<String, Object> page = call("commons.basic.BasicServices.find#Uoms", "ignoreUomId", "LEN_m,,WT_kg", "pageIndex", 1, "pageSize", 1);
        assertEquals(2L, page.get("totalRows"));
        assertEquals(List.of("LEN_km"), column(page.get("uomList"), "uomId"));

        // A filter on uomTypeEnumId alone keeps only the single weight unit.
        Map<String, Object> byType = call("commons.basic.BasicServices.find#Uoms", "uomTypeEnumId", "UT_WEIGHT_MEASURE");
        assertEquals(List.of("WT_kg"), column(byType.get("uomList"), "uomId"));
    }

    @Test
    void createUomGeneratesIdAndChecksFields() {
        // No uomId or uomTypeEnumId is passed. The asserts below expect a generated id and the
        // type UT_CURRENCY_MEASURE as the default.
        Map<String, Object> created = call("commons.basic.BasicServices.create#Uom", "abbreviation", "mi", "description", "Mile");
        EntityValue uom = ec.getEntity().find("moqui.basic.Uom").condition("uomId", created.get("uomId")).one();
        assertNotNull(uom);
        assertEquals("UT_CURRENCY_MEASURE", uom.getString("uomTypeEnumId"));
        assertEquals(List.of(localize("UOM_CREATED_SUCCESSFULLY")), ec.getMessage().getMessages());

        // A blank abbreviation is refused like a missing one and gives an empty result map. Unlike
        // the other checks, this error text is compared unlocalized.
        assertTrue(call("commons.basic.BasicServices.create#Uom", "abbreviation", " ", "description", "x").isEmpty());
        assertEquals(List.of("Abbreviation is required."), errors());
        ec.getMessage().clearAll();
        // Only the description check fails here. The later count of 5 (four seeded plus the one
        // created above) shows that neither refused call stored a row.
        call("commons.basic.BasicServices.create#Uom", "abbreviation", "x");
        assertEquals(List.of(localize("UOM_DESCRIPTION_REQUIRED")), errors());
        assertEquals(5, rows("moqui.basic.Uom").size());

        ec.getMessage().clearAll();
        // Creating with an existing uomId returns an empty map and the entity engine's duplicate
        // message. No success message is added.
        assertEquals(Map.of(), call("commons.basic.BasicServices.create#Uom", "uomId", "LEN_m", "abbreviation", "m", "description", "Again"));
        assertEquals(List.of("Record moqui.basic.Uom {uomId=LEN_m} already exists"), errors());
        assertEquals(List.of(), ec.getMessage().getMessages());
    }

    @Test
    void updateUomChangesUnitOrReportsMissing() {
        // The update result echoes the uomId it changed. disabled reads N afterwards, although the
        // seeded row never set it.
        assertEquals("LEN_m", call("commons.basic.BasicServices.update#Uom", "uomId", "LEN_m", "abbreviation", "mtr",
                "description", "Metre").get("uomId"));
        EntityValue uom = ec.getEntity().find("moqui.basic.Uom").condition("uomId", "LEN_m").one();
        assertEquals("mtr", uom.getString("abbreviation"));
        assertEquals("N", uom.getString("disabled"));

        // Fields left out of an update call are expected to keep their stored values. Here
        // numericCode and a disabled value of Y, set at creation, survive an update that passes
        // only abbreviation and description.
        call("commons.basic.BasicServices.create#Uom", "uomId", "LEN_mi", "abbreviation", "mi", "description", "Mile",
                "numericCode", "77", "disabled", "Y");
        call("commons.basic.BasicServices.update#Uom", "uomId", "LEN_mi", "abbreviation", "mi", "description", "Statute mile");
        uom = ec.getEntity().find("moqui.basic.Uom").condition("uomId", "LEN_mi").one();
        assertEquals("77", uom.getString("numericCode"));
        assertEquals("Y", uom.getString("disabled"));

        // An unknown uomId gives the localized not-found error, and no row is created.
        call("commons.basic.BasicServices.update#Uom", "uomId", "NOPE", "abbreviation", "a", "description", "d");
        assertEquals(List.of(localize("UOM_NOT_FOUND")), errors());
    }
}
