/*
 * Checks the filter parameter of the find services. Each call passes the filter first and any
 * further name-value pairs after it, then takes one id column of the result and fails if any error
 * was recorded. A valid query keeps only the matching rows, while a blank or unparseable one
 * leaves the list unfiltered.
 */
package com.zalnetor.commons.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetor.commons.ServiceTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The filter of the find services, run through search#DataDocuments on the data documents of index "commons". */
class SearchFilterTest extends ServiceTestSupport {

    @BeforeEach
    void data() throws Exception {
        // Three units, three geos with links from USA to both states and from New York to
        // California, three Color enumerations and one email template; with AtOtp already present
        // there are two templates, and six enumerations in all.
        load("<moqui.basic.Uom uomId='LEN_m' uomTypeEnumId='UT_LENGTH_MEASURE' abbreviation='m' description='Meter'/>"
                + "<moqui.basic.Uom uomId='LEN_km' uomTypeEnumId='UT_LENGTH_MEASURE' abbreviation='km' description='Kilometer'/>"
                + "<moqui.basic.Uom uomId='WT_kg' uomTypeEnumId='UT_WEIGHT_MEASURE' abbreviation='kg' description='Kilogram'/>"
                + "<moqui.basic.Geo geoId='USA' geoTypeEnumId='GEOT_COUNTRY' geoName='United States' geoCodeAlpha2='US'/>"
                + "<moqui.basic.Geo geoId='USA_NY' geoTypeEnumId='GEOT_STATE' geoName='New York'/>"
                + "<moqui.basic.Geo geoId='USA_CA' geoTypeEnumId='GEOT_STATE' geoName='California'/>"
                + "<moqui.basic.GeoAssoc geoId='USA' toGeoId='USA_NY'/><moqui.basic.GeoAssoc geoId='USA' toGeoId='USA_CA'/>"
                + "<moqui.basic.GeoAssoc geoId='USA_NY' toGeoId='USA_CA'/>"
                + "<moqui.basic.Enumeration enumId='COLOR_RED' enumTypeId='Color' description='Red'/>"
                + "<moqui.basic.Enumeration enumId='COLOR_BLUE' enumTypeId='Color' description='Blue'/>"
                + "<moqui.basic.Enumeration enumId='COLOR_GREEN' enumTypeId='Color' description='Green'/>"
                + "<commons.basic.AlertTemplate templateId='AtWelcome' templateName='Welcome' alertTypeEnumId='ALERT_EMAIL' body='Hello'/>");
    }

    private List<Object> find(String noun, String listName, String idField, String filter, Object... more) {
        // Builds filter, its value and then the extra pairs, in the alternating form that call
        // expects.
        Object[] parameters = new Object[more.length + 2];
        parameters[0] = "filter";
        parameters[1] = filter;
        System.arraycopy(more, 0, parameters, 2, more.length);
        List<Object> ids = column(call("commons.basic.BasicServices.find#" + noun, parameters).get(listName), idField);
        // The error list doubles as the failure message, so a rejected filter shows why.
        assertTrue(errors().isEmpty(), errors().toString());
        return ids;
    }

    @Test
    void filterKeepsTheSearchHits() {
        // A trailing wildcard matches Kilometer and Kilogram but not Meter; the hits come back
        // ordered by id.
        assertEquals(List.of("LEN_km", "WT_kg"), find("Uoms", "uomList", "uomId", "description:kilo*"));
        // A leading wildcard matches Meter and Kilometer.
        assertEquals(List.of("LEN_km", "LEN_m"), find("Uoms", "uomList", "uomId", "description:*meter"));
        // The quoted phrase needs both words together, so only New York matches.
        assertEquals(List.of("USA_NY"), find("Geos", "geoList", "geoId", "geoName:\"new york\""));
        // Without geoId the filter matches the source geo: US is USA's code, so both of USA's
        // links hit and -toGeoId puts USA_NY first, while New York's link to California is left
        // out.
        assertEquals(List.of("USA_NY", "USA_CA"), find("GeoAssocs", "geoList", "toGeoId", "geoCodeAlpha2:US", "orderByField", "-toGeoId"));
        // With geoId USA given, the bare term matches the linked geo's name, leaving only the link
        // to California.
        assertEquals(List.of("USA_CA"), find("GeoAssocs", "geoList", "toGeoId", "california", "geoId", "USA"));
        // AND, OR, parentheses and the single-character wildcard all apply: bl?e matches Blue, and
        // Green fails both description terms.
        assertEquals(List.of("COLOR_BLUE", "COLOR_RED"), find("Enumerations", "enumerationList", "enumId",
                "enumTypeId:color AND (description:red OR description:bl?e)"));
        // Only AtOtp matches; AtWelcome's body does not contain the word.
        assertEquals(List.of("AtOtp"), find("AlertTemplates", "alertTemplateList", "templateId", "body:password"));
    }

    @Test
    void blankOrInvalidFilterKeepsAllRows() {
        // Each filter below is blank or has an unbalanced quote or parenthesis; the error check in
        // find shows it is dropped without an error and every row is returned.
        assertEquals(3, find("Uoms", "uomList", "uomId", " ").size());
        assertEquals(3, find("Geos", "geoList", "geoId", "geoName:\"new york").size());
        assertEquals(3, find("GeoAssocs", "geoList", "toGeoId", "(geoCodeAlpha2:US").size());
        assertEquals(6, find("Enumerations", "enumerationList", "enumId", "description:(red").size());
        assertEquals(2, find("AlertTemplates", "alertTemplateList", "templateId", "\"unbalanced").size());
    }
}
