/*
 * Tests the geo services on two countries and two states. USA has GAT_REGIONS links to both
 * states, and CAN has a GAT_GROUP_MEMBER link to New York. The cases cover finding geos with an
 * ignored id and paging, and finding associations from one geo or from all of them. They also
 * cover creating a geo with an incoming association, the uniqueness check on codes, and updates
 * that keep the geo's own code while replacing its incoming associations.
 */
package com.zalnetor.commons.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetor.commons.ServiceTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GeoServiceTest extends ServiceTestSupport {

    @BeforeEach
    void data() throws Exception {
        load("<moqui.basic.Geo geoId='USA' geoTypeEnumId='GEOT_COUNTRY' geoName='United States' geoCodeAlpha2='US' geoCodeAlpha3='USA'/>"
                + "<moqui.basic.Geo geoId='CAN' geoTypeEnumId='GEOT_COUNTRY' geoName='Canada' geoCodeAlpha2='CA' geoCodeAlpha3='CAN'/>"
                + "<moqui.basic.Geo geoId='USA_NY' geoTypeEnumId='GEOT_STATE' geoName='New York' geoCodeAlpha2='NY'/>"
                + "<moqui.basic.Geo geoId='USA_CA' geoTypeEnumId='GEOT_STATE' geoName='California'/>"
                + "<moqui.basic.GeoAssoc geoId='USA' toGeoId='USA_NY' geoAssocTypeEnumId='GAT_REGIONS'/>"
                + "<moqui.basic.GeoAssoc geoId='USA' toGeoId='USA_CA' geoAssocTypeEnumId='GAT_REGIONS'/>"
                + "<moqui.basic.GeoAssoc geoId='CAN' toGeoId='USA_NY' geoAssocTypeEnumId='GAT_GROUP_MEMBER'/>");
    }

    /**
     * Lists the geoId of every association pointing at toGeoId, that is, the geos linked to it.
     */
    private List<Object> incomingAssocs(String toGeoId) {
        return column(call("commons.basic.BasicServices.find#GeoAssocs", "toGeoId", toGeoId).get("geoList"), "geoId");
    }

    @Test
    void findGeosIgnoresAndPages() {
        // Of the two states, USA_CA is ignored, leaving USA_NY as the single row.
        Map<String, Object> geos = call("commons.basic.BasicServices.find#Geos", "ignoreGeoId", "USA_CA", "geoTypeEnumId", "GEOT_STATE");
        assertEquals(1L, geos.get("totalRows"));
        assertEquals(List.of("USA_NY"), column(geos.get("geoList"), "geoId"));
        // pageIndex counts from zero, so with pageSize 3 the four geos split three and one, and
        // the second page holds only USA_NY, which comes last by geoId.
        Map<String, Object> secondPage = call("commons.basic.BasicServices.find#Geos", "pageIndex", 1, "pageSize", 3);
        assertEquals(4L, secondPage.get("totalRows"));
        assertEquals(List.of("USA_NY"), column(secondPage.get("geoList"), "geoId"));
    }

    @Test
    void findGeoAssocsFromAGeoOrAll() {
        // With geoId given, geoName is the associated geo's name: ordered by toGeoId, USA_CA
        // (California) precedes USA_NY (New York).
        Map<String, Object> fromUsa = call("commons.basic.BasicServices.find#GeoAssocs", "geoId", "USA", "orderByField", "toGeoId");
        assertEquals(2L, fromUsa.get("totalRows"));
        assertEquals(List.of("California", "New York"), column(fromUsa.get("geoList"), "geoName"));

        // Without geoId every association is listed and geoName is the source geo's name; ordering
        // by geoName then toGeoId puts Canada's one link before USA's two.
        Map<String, Object> all = call("commons.basic.BasicServices.find#GeoAssocs", "orderByField", "geoName,toGeoId");
        assertEquals(List.of("Canada", "United States", "United States"), column(all.get("geoList"), "geoName"));
    }

    @Test
    void createGeoWithAssociation() {
        // assocGeoId creates a link from USA to the new geo, which incomingAssocs then finds.
        String geoId = (String) call("commons.basic.BasicServices.create#Geo", "geoName", "Texas", "geoCodeAlpha2", "TX",
                "assocGeoId", "USA", "geoTypeEnumId", "GEOT_STATE").get("geoId");
        assertEquals("Texas", ec.getEntity().find("moqui.basic.Geo").condition("geoId", geoId).one().getString("geoName"));
        assertEquals(List.of("USA"), incomingAssocs(geoId));
        assertEquals(List.of(localize("GEO_CREATED_SUCCESSFULLY")), ec.getMessage().getMessages());
    }

    @Test
    void createGeoChecksNameAndFirstCode() {
        call("commons.basic.BasicServices.create#Geo", "geoCodeAlpha2", "MX");
        assertEquals(List.of(localize("GEO_NAME_REQUIRED")), errors());
        ec.getMessage().clearAll();
        // CAN is Canada's alpha-3 code, so the create is refused even though the name is new.
        call("commons.basic.BasicServices.create#Geo", "geoName", "Other", "geoCodeAlpha3", "CAN");
        assertEquals(List.of(localize("GEO_ALREADY_EXISTS")), errors());
        ec.getMessage().clearAll();
        // only the first code given is checked
        call("commons.basic.BasicServices.create#Geo", "geoName", "Mexico", "geoCodeAlpha2", "MX", "geoCodeAlpha3", "CAN");
        assertTrue(errors().isEmpty());
        // Four loaded geos plus Mexico make five; the refused creates added none.
        assertEquals(5, rows("moqui.basic.Geo").size());
        ec.getMessage().clearAll();
        // No code is given, so the code check passes and the insert fails on the existing key; the
        // framework's duplicate-record error is recorded and the out-map is empty.
        assertEquals(Map.of(), call("commons.basic.BasicServices.create#Geo", "geoId", "USA", "geoName", "Again"));
        assertEquals(List.of("Record moqui.basic.Geo {geoId=USA} already exists"), errors());
    }

    @Test
    void updateGeoKeepsOwnCodeAndReplacesAssociations() {
        // NY is USA_NY's own code, so the uniqueness check passes. New York's USA and CAN links
        // give way to the single CAN link, and California's USA link is untouched.
        call("commons.basic.BasicServices.update#Geo", "geoId", "USA_NY", "geoName", "New York State", "geoCodeAlpha2", "NY", "assocGeoId", "CAN");
        assertTrue(errors().isEmpty());
        assertEquals("New York State", ec.getEntity().find("moqui.basic.Geo").condition("geoId", "USA_NY").one().getString("geoName"));
        assertEquals(List.of("CAN"), incomingAssocs("USA_NY"));
        assertEquals(List.of("USA"), incomingAssocs("USA_CA"));
    }

    @Test
    void updateGeoReportsMissingOrTakenCode() {
        call("commons.basic.BasicServices.update#Geo", "geoId", "NOPE", "geoName", "x");
        assertEquals(List.of(localize("GEO_NOT_FOUND")), errors());
        ec.getMessage().clearAll();
        // US belongs to USA, so giving it to California is refused.
        call("commons.basic.BasicServices.update#Geo", "geoId", "USA_CA", "geoName", "California", "geoCodeAlpha2", "US");
        assertEquals(List.of(localize("GEO_ALREADY_EXISTS")), errors());
        ec.getMessage().clearAll();
        // A whitespace-only name counts as blank.
        call("commons.basic.BasicServices.update#Geo", "geoId", "USA_CA", "geoName", " ");
        assertEquals(List.of(localize("GEO_NAME_REQUIRED")), errors());
    }
}
