/*
 * Implements Moqui service methods over geo records: paged search of geos and of geo associations,
 * and create and update of a geo with duplicate-code checks and an optional parent association.
 * Each method reads its inputs from the execution context stack with defaults, logs them under a
 * per-request log id from ContextUtil, and returns a plain output map. Both search methods can
 * first run an Elasticsearch query over CommonsGeo documents and narrow the entity query to the
 * geoIds it returns. They then run the same condition twice: once paged for the rows, once unpaged
 * for totalRows. Create and update report failures as localized errors on the message facade and
 * return an empty map; apart from the logger, the methods share no state.
 */
package com.zalnetor.commons.basic;

import com.zalnetor.commons.basic.util.GeoAssocType;
import com.zalnetor.commons.basic.util.GeoType;
import com.zalnetor.commons.util.ContextUtil;
import com.zalnetor.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.moqui.context.ExecutionContext;
import org.moqui.context.L10nFacade;
import org.moqui.context.MessageFacade;
import org.moqui.entity.EntityCondition;
import org.moqui.entity.EntityConditionFactory;
import org.moqui.entity.EntityFacade;
import org.moqui.entity.EntityList;
import org.moqui.entity.EntityValue;
import org.moqui.service.ServiceFacade;
import org.moqui.util.ContextStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GeoServices.
 */
public class GeoService {

    /** Logger */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Find geos.
     *
     * @param {@link ExecutionContext}
     * @return {@link Map}
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> findGeos(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();

        // ignoreGeoId may hold several ids separated by commas; when it is null or blank, the
        // exclusion set stays empty.
        String ignoreGeoId = (String) cs.getOrDefault("ignoreGeoId", null);
        // These casts unbox the context value directly, so pageIndex and pageSize must arrive as
        // Integer; a Long or String in the context throws ClassCastException rather than falling
        // back to the default.
        int pageIndex = (int) cs.getOrDefault("pageIndex", 0);
        int pageSize = (int) cs.getOrDefault("pageSize", 10);
        String orderByField = (String) cs.getOrDefault("orderByField", "geoId");
        String filter = (String) cs.getOrDefault("filter", null);

        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);
        logger.debug(String.format("[%s] Finding geos ...", logId));
        logger.debug(String.format("[%s] \tParam ignoreGeoId=%s", logId, ignoreGeoId));
        logger.debug(String.format("[%s] \tParam pageIndex=%s", logId, pageIndex));
        logger.debug(String.format("[%s] \tParam pageSize=%s", logId, pageSize));
        logger.debug(String.format("[%s] \tParam orderByField=%s", logId, orderByField));
        logger.debug(String.format("[%s] \tParam filter=%s", logId, filter));

        // The set of geoIds to exclude. It is built from ignoreGeoId, and duplicate ids collapse
        // into one entry.
        Set<String> ignoreIdSet = new HashSet<>();
        if (StringUtils.isNotBlank(ignoreGeoId)) {
            if (ignoreGeoId.contains(",")) {
                // StringUtils.split drops empty tokens but does not trim, so "US,,CA" gives
                // {"US","CA"} while "US, CA" gives {"US"," CA"}, and " CA" will not match a stored
                // id.
                ignoreIdSet.addAll(Arrays.asList(StringUtils.split(ignoreGeoId, ",")));
            } else {
                ignoreIdSet.add(ignoreGeoId);
            }
        }

        EntityConditionFactory ecf = ef.getConditionFactory();
        // The exclusion condition is the base of every query here, and any search filter below is
        // ANDed onto it.
        EntityCondition findCondition = ecf.makeCondition("geoId", EntityCondition.ComparisonOperator.NOT_IN, ignoreIdSet);

        // Apply Elasticsearch query when applicable
        if (StringUtil.isValidElasticsearchQuery(filter)) {

            // Search geo data documents
            Map<String, Object> resp = sf.sync().name("org.moqui.search.SearchServices.search#DataDocuments")
                    .parameter("indexName", "commons").parameter("documentType", "CommonsGeo")
                    .parameter("queryString", filter).call();

            // Iterate data documents
            Set<String> idSet = new HashSet<>();
            // Only Map entries of documentList contribute, and each contributes its geoId value; a
            // missing response or list leaves idSet empty.
            if ((resp != null) && resp.containsKey("documentList")) {
                List documentList = (List) resp.get("documentList");
                for (Object documentObj: documentList) {
					if (documentObj instanceof Map) {
						idSet.add((String) ((Map) documentObj).get("geoId"));
					}
                }
            }

            // Rows must now be outside the ignore set and inside the set of ids the search
            // returned, e.g. ignore {"US"} and hits {"US","CA"} leaves only CA.
            findCondition = ecf.makeCondition(findCondition, EntityCondition.JoinOperator.AND, ecf.makeCondition("geoId", EntityCondition.ComparisonOperator.IN, idSet));
        }

        // The find below pages with offset(pageIndex, pageSize), so pageIndex 2 with pageSize 10
        // starts at row 20 and returns at most 10 rows. searchFormMap also applies form-style
        // filters taken from the context stack on top of findCondition.
        ArrayList<Map<String, Object>> geoList = new ArrayList<>();

        // Find geos
        EntityList geos = ef.find("moqui.basic.Geo").condition(findCondition)
                .offset(pageIndex, pageSize).limit(pageSize).orderBy(orderByField)
                .searchFormMap(cs, null, null, null, false).list();

        // Each EntityValue is copied out as a field map, so callers get plain maps rather than
        // entity objects.
        for (EntityValue geo: geos) {
            geoList.add(geo.getMap());
        }

        // Get total rows
        long totalRows = ef.find("moqui.basic.Geo").condition(findCondition)
                .searchFormMap(cs, null, null, null, false).count();

        // geoList.size() is at most pageSize, while totalRows comes from the count query above.
        // That query repeats the condition and form filters without offset or limit, so the client
        // can work out the page count.
        logger.debug(String.format("[%s] Found %d geos in %d milliseconds", logId, geoList.size(), System.currentTimeMillis() - startTimeMillis));

        // Both search methods return the same two keys, totalRows and geoList.
        HashMap<String, Object> outParams = new HashMap<>();
        outParams.put("totalRows", totalRows);
        outParams.put("geoList", geoList);
        return outParams;
    }

    /**
     * Find geo associations.
     *
     * @param {@link ExecutionContext}
     * @return {@link Map}
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> findGeoAssocs(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();

        int pageIndex = (int) cs.getOrDefault("pageIndex", 0);
        int pageSize = (int) cs.getOrDefault("pageSize", 10);
        String orderByField = (String) cs.getOrDefault("orderByField", "geoId");
        String filter = (String) cs.getOrDefault("filter", null);

        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);
        logger.debug(String.format("[%s] Finding geo associations ...", logId));
        logger.debug(String.format("[%s] \tParam pageIndex=%s", logId, pageIndex));
        logger.debug(String.format("[%s] \tParam pageSize=%s", logId, pageSize));
        logger.debug(String.format("[%s] \tParam orderByField=%s", logId, orderByField));
        logger.debug(String.format("[%s] \tParam filter=%s", logId, filter));

        EntityConditionFactory ecf = ef.getConditionFactory();
        // Starting from the true condition gives the search filter a base to AND onto; without a
        // valid filter, only the searchFormMap filters limit the rows.
        EntityCondition findCondition = ecf.getTrueCondition();

        // Apply Elasticsearch query when applicable
        if (StringUtil.isValidElasticsearchQuery(filter)) {

            // Search geo data documents
            Map<String, Object> resp = sf.sync().name("org.moqui.search.SearchServices.search#DataDocuments")
                    .parameter("indexName", "commons").parameter("documentType", "CommonsGeo")
                    .parameter("queryString", filter).call();

            // Iterate data documents
            Set<String> idSet = new HashSet<>();
            // The hits are collected exactly as in findGeos, keeping the geoId of each Map
            // document.
            if ((resp != null) && resp.containsKey("documentList")) {
                List documentList = (List) resp.get("documentList");
                for (Object documentObj: documentList) {
					if (documentObj instanceof Map) {
						idSet.add((String) ((Map) documentObj).get("geoId"));
					}
                }
            }

            // When the context has a geoId key, the search hits are matched against toGeoId, so
            // for geoId "US" only associated geos whose ids the search returned remain; otherwise
            // they are matched against geoId.
            findCondition = ecf.makeCondition(findCondition, EntityCondition.JoinOperator.AND, ecf.makeCondition(
                    (cs.containsKey("geoId") ? "toGeoId" : "geoId"), EntityCondition.ComparisonOperator.IN, idSet));
        }

        // The result key stays geoList even though the rows are association view records.
        ArrayList<Map<String, Object>> geoList = new ArrayList<>();

        // Find geos
        EntityList geos = ef.find((cs.containsKey("geoId") ? "moqui.basic.GeoAssocAndToDetail" : "moqui.basic.GeoAssocAndFromDetail")).condition(findCondition)
                .offset(pageIndex, pageSize).limit(pageSize).orderBy(orderByField)
                .searchFormMap(cs, null, null, null, false).list();

        // Both the list query and the count query pick the entity view the same way:
        // GeoAssocAndToDetail if the geoId key is present (even with a null value), otherwise
        // GeoAssocAndFromDetail. Keeping the two choices identical is what makes totalRows match
        // the listed rows.
        for (EntityValue geo: geos) {
            geoList.add(geo.getMap());
        }

        // Get total rows
        long totalRows = ef.find((cs.containsKey("geoId") ? "moqui.basic.GeoAssocAndToDetail" : "moqui.basic.GeoAssocAndFromDetail")).condition(findCondition)
                .searchFormMap(cs, null, null, null, false).count();

        // As in findGeos, geoList.size() reflects one page and totalRows reflects the whole match.
        logger.debug(String.format("[%s] Found %d geo associations in %d milliseconds", logId, geoList.size(), System.currentTimeMillis() - startTimeMillis));

        HashMap<String, Object> outParams = new HashMap<>();
        outParams.put("totalRows", totalRows);
        outParams.put("geoList", geoList);
        return outParams;
    }

    /**
     * Create geo.
     *
     * @param {@link ExecutionContext}
     * @return {@link Map}
     */
    public Map<String, Object> createGeo(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();

        String geoId = (String) cs.getOrDefault("geoId", null);
        // An omitted geoTypeEnumId defaults to the name of GeoType.GEOT_COUNTRY, so a bare create
        // makes a country.
        String geoTypeEnumId = (String) cs.getOrDefault("geoTypeEnumId", GeoType.GEOT_COUNTRY.name());
        String geoName = (String) cs.getOrDefault("geoName", null);
        String geoNameLocal = (String) cs.getOrDefault("geoNameLocal", null);
        String geoCodeAlpha2 = (String) cs.getOrDefault("geoCodeAlpha2", null);
        String geoCodeAlpha3 = (String) cs.getOrDefault("geoCodeAlpha3", null);
        String geoCodeNumeric = (String) cs.getOrDefault("geoCodeNumeric", null);
        String wellKnownText = (String) cs.getOrDefault("wellKnownText", null);
        // An omitted disabled flag is stored as "N".
        String disabled = (String) cs.getOrDefault("disabled", "N");
        String assocGeoId = (String) cs.getOrDefault("assocGeoId", null);
        // The association type is only used when assocGeoId is given; it defaults to the name of
        // GeoAssocType.GAT_REGIONS.
        String geoAssocTypeEnumId = (String) cs.getOrDefault("geoAssocTypeEnumId", GeoAssocType.GAT_REGIONS.name());

        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);
        logger.debug(String.format("[%s] Creating geo ...", logId));
        logger.debug(String.format("[%s] \tParam geoId=%s", logId, geoId));
        logger.debug(String.format("[%s] \tParam geoTypeEnumId=%s", logId, geoTypeEnumId));
        logger.debug(String.format("[%s] \tParam geoName=%s", logId, geoName));
        logger.debug(String.format("[%s] \tParam geoNameLocal=%s", logId, geoNameLocal));
        logger.debug(String.format("[%s] \tParam geoCodeAlpha2=%s", logId, geoCodeAlpha2));
        logger.debug(String.format("[%s] \tParam geoCodeAlpha3=%s", logId, geoCodeAlpha3));
        logger.debug(String.format("[%s] \tParam geoCodeNumeric=%s", logId, geoCodeNumeric));
        logger.debug(String.format("[%s] \tParam wellKnownText=%s", logId, wellKnownText));
        logger.debug(String.format("[%s] \tParam disabled=%s", logId, disabled));
        logger.debug(String.format("[%s] \tParam assocGeoId=%s", logId, assocGeoId));
        logger.debug(String.format("[%s] \tParam geoAssocTypeEnumId=%s", logId, geoAssocTypeEnumId));

        // The name check runs before any database access, so a blank name fails fast with
        // GEO_NAME_REQUIRED and an empty result.
        if (StringUtils.isBlank(geoName)) {
            mf.addError(lf.localize("GEO_NAME_REQUIRED"));
            logger.error(String.format("[%s] Geo name is blank", logId));
            return new HashMap<>();
        }

        // Only the first non-blank code in the order alpha-2, alpha-3, numeric is checked for
        // duplicates. For example, with alpha-2 "XX" unused and an alpha-3 that already exists,
        // the else-if chain stops after the alpha-2 check and creation proceeds.
        if (StringUtils.isNotBlank(geoCodeAlpha2)) {
			long count = ef.find("moqui.basic.Geo").condition("geoCodeAlpha2", geoCodeAlpha2).count();
			if (count > 0) {
				mf.addError(lf.localize("GEO_ALREADY_EXISTS"));
                logger.error(String.format("[%s] Geo with matching alpha-2 code already exists", logId));
                return new HashMap<>();
			}
        } else if (StringUtils.isNotBlank(geoCodeAlpha3)) {
			long count = ef.find("moqui.basic.Geo").condition("geoCodeAlpha3", geoCodeAlpha3).count();
			if (count > 0) {
				mf.addError(lf.localize("GEO_ALREADY_EXISTS"));
                logger.error(String.format("[%s] Geo with matching alpha-3 code already exists", logId));
                return new HashMap<>();
			}
        } else if (StringUtils.isNotBlank(geoCodeNumeric)) {
			long count = ef.find("moqui.basic.Geo").condition("geoCodeNumeric", geoCodeNumeric).count();
			if (count > 0) {
				mf.addError(lf.localize("GEO_ALREADY_EXISTS"));
                logger.error(String.format("[%s] Geo with matching numeric code already exists", logId));
                return new HashMap<>();
			}
        }

        // geoId may be null here. The id is read back from the service result afterwards, so later
        // steps use whatever id the create settled on.
        Map<String, Object> resp = sf.sync().name("create#moqui.basic.Geo")
                .parameter("geoId", geoId).parameter("geoTypeEnumId", geoTypeEnumId)
                .parameter("geoName", geoName).parameter("geoNameLocal", geoNameLocal)
                .parameter("geoCodeAlpha2", geoCodeAlpha2).parameter("geoCodeAlpha3", geoCodeAlpha3)
                .parameter("geoCodeNumeric", geoCodeNumeric).parameter("wellKnownText", wellKnownText)
                .parameter("disabled", disabled).call();
        // A failed create leaves its error on the message facade and no result.
        if (mf.hasError()) {
            // Returning before reading resp avoids using a result the failed create did not fill,
            // and no association is created.
            return new HashMap<>();
        }
        // This replaces the input geoId, so the association and the output both carry the stored
        // id.
        geoId = (String) resp.get("geoId");

        // The given assocGeoId becomes the from side (geoId) and the new geo the toGeoId. The
        // result of this call is not inspected before the success message below.
        if (StringUtils.isNotBlank(assocGeoId)) {
            sf.sync().name("create#moqui.basic.GeoAssoc").parameter("geoId", assocGeoId)
                    .parameter("toGeoId", geoId).parameter("geoAssocTypeEnumId", geoAssocTypeEnumId).call();
        }

        logger.debug(String.format("[%s] Geo %s created in %d milliseconds", logId, geoId, System.currentTimeMillis() - startTimeMillis));
        // The success message is added even when no association was requested.
        mf.addMessage(lf.localize("GEO_CREATED_SUCCESSFULLY"));

        HashMap<String, Object> outParams = new HashMap<>();
		// The output holds only the id of the new geo.
		outParams.put("geoId", geoId);
        return outParams;
    }

    /**
     * Update geo.
     *
     * @param {@link ExecutionContext}
     * @return {@link Map}
     */
    public Map<String, Object> updateGeo(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();

        String geoId = (String) cs.getOrDefault("geoId", null);
        String geoName = (String) cs.getOrDefault("geoName", null);
        String geoNameLocal = (String) cs.getOrDefault("geoNameLocal", null);
        String geoCodeAlpha2 = (String) cs.getOrDefault("geoCodeAlpha2", null);
        String geoCodeAlpha3 = (String) cs.getOrDefault("geoCodeAlpha3", null);
        String geoCodeNumeric = (String) cs.getOrDefault("geoCodeNumeric", null);
        String wellKnownText = (String) cs.getOrDefault("wellKnownText", null);
        // An omitted disabled flag is passed to the update as "N", so the stored flag is set to N
        // rather than left as it was.
        String disabled = (String) cs.getOrDefault("disabled", "N");
        String assocGeoId = (String) cs.getOrDefault("assocGeoId", null);
        // As in createGeo, the association type defaults to the name of GAT_REGIONS and matters
        // only when assocGeoId is given.
        String geoAssocTypeEnumId = (String) cs.getOrDefault("geoAssocTypeEnumId", GeoAssocType.GAT_REGIONS.name());

        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);
        logger.debug(String.format("[%s] Updating geo ...", logId));
        logger.debug(String.format("[%s] \tParam geoId=%s", logId, geoId));
        logger.debug(String.format("[%s] \tParam geoName=%s", logId, geoName));
        logger.debug(String.format("[%s] \tParam geoNameLocal=%s", logId, geoNameLocal));
        logger.debug(String.format("[%s] \tParam geoCodeAlpha2=%s", logId, geoCodeAlpha2));
        logger.debug(String.format("[%s] \tParam geoCodeAlpha3=%s", logId, geoCodeAlpha3));
        logger.debug(String.format("[%s] \tParam geoCodeNumeric=%s", logId, geoCodeNumeric));
        logger.debug(String.format("[%s] \tParam wellKnownText=%s", logId, wellKnownText));
        logger.debug(String.format("[%s] \tParam disabled=%s", logId, disabled));
        logger.debug(String.format("[%s] \tParam assocGeoId=%s", logId, assocGeoId));
        logger.debug(String.format("[%s] \tParam geoAssocTypeEnumId=%s", logId, geoAssocTypeEnumId));

        // Every update must resend a non-blank name, even when only another field changes.
        if (StringUtils.isBlank(geoName)) {
            mf.addError(lf.localize("GEO_NAME_REQUIRED"));
            logger.error(String.format("[%s] Geo name is blank", logId));
            return new HashMap<>();
        }

        // Check geo
        EntityValue geo = ef.find("moqui.basic.Geo").condition("geoId", geoId).one();
        // The existence check comes before the duplicate checks, so an unknown geoId reports
        // GEO_NOT_FOUND rather than a code clash.
        if (geo == null) {
            mf.addError(lf.localize("GEO_NOT_FOUND"));
            logger.error(String.format("[%s] Geo not found", logId));
            return new HashMap<>();
        }

        // Excluding the geo's own id lets an update keep its current code. The same
        // first-non-blank order as in createGeo applies, so only one of the three codes is
        // checked.
        if (StringUtils.isNotBlank(geoCodeAlpha2)) {
			long count = ef.find("moqui.basic.Geo").condition("geoId", EntityCondition.NOT_EQUAL, geoId).condition("geoCodeAlpha2", geoCodeAlpha2).count();
			if (count > 0) {
				mf.addError(lf.localize("GEO_ALREADY_EXISTS"));
                logger.error(String.format("[%s] Geo with matching alpha2 code already exists", logId));
                return new HashMap<>();
			}
        } else if (StringUtils.isNotBlank(geoCodeAlpha3)) {
			long count = ef.find("moqui.basic.Geo").condition("geoId", EntityCondition.NOT_EQUAL, geoId).condition("geoCodeAlpha3", geoCodeAlpha3).count();
			if (count > 0) {
				mf.addError(lf.localize("GEO_ALREADY_EXISTS"));
                logger.error(String.format("[%s] Geo with matching alpha3 code already exists", logId));
                return new HashMap<>();
			}
        } else if (StringUtils.isNotBlank(geoCodeNumeric)) {
			long count = ef.find("moqui.basic.Geo").condition("geoId", EntityCondition.NOT_EQUAL, geoId).condition("geoCodeNumeric", geoCodeNumeric).count();
			if (count > 0) {
				mf.addError(lf.localize("GEO_ALREADY_EXISTS"));
                logger.error(String.format("[%s] Geo with matching numberic code already exists", logId));
                return new HashMap<>();
			}
        }

        // All listed fields are sent as given, and the result is not checked before the
        // association steps run.
        sf.sync().name("update#moqui.basic.Geo")
                .parameter("geoId", geoId).parameter("geoName", geoName)
                .parameter("geoNameLocal", geoNameLocal).parameter("geoCodeAlpha2", geoCodeAlpha2)
                .parameter("geoCodeAlpha3", geoCodeAlpha3).parameter("geoCodeNumeric", geoCodeNumeric)
                .parameter("wellKnownText", wellKnownText).parameter("disabled", disabled).call();

        // When assocGeoId is blank, existing associations are left untouched.
        if (StringUtils.isNotBlank(assocGeoId)) {
            // Passing "*" as geoId makes the delete match any parent, removing every association
            // that points to this geo. It must run before the create; in the reverse order it
            // would also remove the new link.
            sf.sync().name("delete#moqui.basic.GeoAssoc").parameter("geoId", "*").parameter("toGeoId", geoId).call();
            sf.sync().name("create#moqui.basic.GeoAssoc").parameter("geoId", assocGeoId)
                    .parameter("toGeoId", geoId).parameter("geoAssocTypeEnumId", geoAssocTypeEnumId).call();
        }

        // The elapsed time covers validation, the update and any association changes.
        logger.debug(String.format("[%s] Geo %s updated in %d milliseconds", logId, geoId, System.currentTimeMillis() - startTimeMillis));
        // The success message is added whether or not the association was replaced.
        mf.addMessage(lf.localize("GEO_UPDATED_SUCCESSFULLY"));

        HashMap<String, Object> outParams = new HashMap<>();
		// The output echoes the geoId the caller supplied, which the update does not change.
		outParams.put("geoId", geoId);
        return outParams;
    }
}
