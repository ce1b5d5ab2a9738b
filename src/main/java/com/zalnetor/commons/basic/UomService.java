/*
 * Backs three unit-of-measure services that read their inputs from the Moqui execution context and
 * return output maps. findUoms returns one page of moqui.basic.Uom rows plus a total count. It
 * always excludes the listed ids and can narrow the rows further by an Elasticsearch query over
 * CommonsUom documents. createUom and updateUom require a non-blank abbreviation and description,
 * then hand the write to the entity create and update services. On a validation or lookup failure
 * they add a localized error to the message facade and return an empty map; on success they add a
 * localized message and return the uomId.
 */
package com.zalnetor.commons.basic;

import com.zalnetor.commons.basic.util.UomType;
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

public class UomService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Reads ignoreUomId, pageIndex, pageSize, orderByField and filter from the context. Returns
     * uomList, holding only the requested page as maps, and totalRows, which counts every matching
     * row so a caller can work out the number of pages.
     */
    public Map<String, Object> findUoms(ExecutionContext ec) {
        ContextStack cs = ec.getContext();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();

        // get parameters
        String ignoreUomId = (String) cs.getOrDefault("ignoreUomId", null);
        // pageIndex and pageSize must be Integer values when present; a String in the context
        // fails the cast with ClassCastException.
        int pageIndex = (int) cs.getOrDefault("pageIndex", 0);
        int pageSize = (int) cs.getOrDefault("pageSize", 10);
        String orderByField = (String) cs.getOrDefault("orderByField", "uomId");
        String filter = (String) cs.getOrDefault("filter", null);

        // record start time
        long startTimeMillis = System.currentTimeMillis();

        // get log id
        String logId = ContextUtil.getLogId(ec);

        // Every debug line carries the log id from ContextUtil, which ties together the lines
        // written by one call.
        logger.debug(String.format("[%s] Finding UOMs ...", logId));
        logger.debug(String.format("[%s] \tParam ignoreUomId=%s", logId, ignoreUomId));
        logger.debug(String.format("[%s] \tParam pageIndex=%s", logId, pageIndex));
        logger.debug(String.format("[%s] \tParam pageSize=%s", logId, pageSize));
        logger.debug(String.format("[%s] \tParam orderByField=%s", logId, orderByField));
        logger.debug(String.format("[%s] \tParam filter=%s", logId, filter));

        // create ignore id set
        Set<String> ignoreIdSet = new HashSet<>();
        // A comma list is split with empty pieces dropped but no trimming, so "U1,,U2" excludes U1
        // and U2, while "U1, U2" excludes U1 and " U2".
        if (StringUtils.isNotBlank(ignoreUomId)) {
            if (ignoreUomId.contains(",")) {
                ignoreIdSet.addAll(Arrays.asList(StringUtils.split(ignoreUomId, ",")));
            } else {
                ignoreIdSet.add(ignoreUomId);
            }
        }

        // get entity condition factory
        EntityConditionFactory ecf = ef.getConditionFactory();

        // initialize find condition
        // filter out uoms with ids in the ignore id set
        EntityCondition findCondition = ecf.makeCondition("uomId", EntityCondition.ComparisonOperator.NOT_IN, ignoreIdSet);

        // handle elasticsearch filter
        if (StringUtil.isValidElasticsearchQuery(filter)) {
            // search data documents
            Map<String, Object> resp = sf.sync().name("org.moqui.search.SearchServices.search#DataDocuments")
                    .parameter("indexName", "commons")
                    .parameter("documentType", "CommonsUom")
                    .parameter("queryString", filter)
                    .call();

            // create uom id set
            Set<String> idSet = new HashSet<>();
            // The search service is asked for CommonsUom documents in the commons index. Only Map
            // entries add their uomId, and a null response or one without documentList leaves
            // idSet empty before it is ANDed into the condition.
            if (resp != null && resp.containsKey("documentList")) {
                List documentList = (List) resp.get("documentList");
                for (Object documentObj : documentList) {
                    if (documentObj instanceof Map) {
                        idSet.add((String) ((Map) documentObj).get("uomId"));
                    }
                }
            }

            // update find condition
            // add ids from search to find condition
            findCondition = ecf.makeCondition(findCondition, EntityCondition.JoinOperator.AND, ecf.makeCondition("uomId", EntityCondition.ComparisonOperator.IN, idSet));
        }

        // initialize uoms
        ArrayList<Map<String, Object>> uomList = new ArrayList<>();

        // find uoms
        EntityList uoms = ef.find("moqui.basic.Uom")
                .condition(findCondition)
                .offset(pageIndex, pageSize)
                .limit(pageSize)
                .orderBy(orderByField)
                .searchFormMap(cs, null, null, null, false)
                .list();

        // getMap turns each EntityValue of the page into a plain map for the output list.
        for (EntityValue uom : uoms) {
            uomList.add(uom.getMap());
        }

        // Uses the same condition and search-form fields as the page query but no offset, limit or
        // order, so it counts all matches. With 23 matches and pageSize 10, totalRows is 23, and
        // pageIndex 2 skips 2 × 10 rows and lists the last 3.
        long totalRows = ef.find("moqui.basic.Uom")
                .condition(findCondition)
                .searchFormMap(cs, null, null, null, false)
                .count();

        logger.debug(String.format("[%s] Found %d UOMs in %d milliseconds", logId, uomList.size(), (System.currentTimeMillis() - startTimeMillis)));

        HashMap<String, Object> outParams = new HashMap<>();
        outParams.put("totalRows", totalRows);
        outParams.put("uomList", uomList);

        return outParams;
    }

    /**
     * uomTypeEnumId falls back to the UT_CURRENCY_MEASURE name and disabled to N only when their
     * keys are absent from the context.
     */
    public Map<String, Object> createUom(ExecutionContext ec) {
        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();

        // get parameters
        String uomId = (String) cs.getOrDefault("uomId", null);
        String uomTypeEnumId = (String) cs.getOrDefault("uomTypeEnumId", UomType.UT_CURRENCY_MEASURE.name());
        String abbreviation = (String) cs.getOrDefault("abbreviation", null);
        String description = (String) cs.getOrDefault("description", null);
        String numericCode = (String) cs.getOrDefault("numericCode", null);
        String disabled = (String) cs.getOrDefault("disabled", "N");

        // record start time
        long startTimeMillis = System.currentTimeMillis();

        // get log id
        String logId = ContextUtil.getLogId(ec);

        logger.debug(String.format("[%s] Creating UOM ...", logId));
        logger.debug(String.format("[%s] \tParam uomId=%s", logId, uomId));
        logger.debug(String.format("[%s] \tParam uomTypeEnumId=%s", logId, uomTypeEnumId));
        logger.debug(String.format("[%s] \tParam abbreviation=%s", logId, abbreviation));
        logger.debug(String.format("[%s] \tParam description=%s", logId, description));
        logger.debug(String.format("[%s] \tParam numericCode=%s", logId, numericCode));
        logger.debug(String.format("[%s] \tParam disabled=%s", logId, disabled));

        // check abbreviation
        if (StringUtils.isBlank(abbreviation)) {
            // Blank means null, empty or whitespace only. The method stops at the first failed
            // check, so with both fields blank only the abbreviation error is added.
            mf.addError(lf.localize("UOM_ABBREVIATION_REQUIRED"));
            logger.error(String.format("[%s] Uom abbreviation is blank", logId));
            return new HashMap<>();
        }

        // check description
        if (StringUtils.isBlank(description)) {
            mf.addError(lf.localize("UOM_DESCRIPTION_REQUIRED"));
            logger.error(String.format("[%s] Uom description is blank", logId));
            return new HashMap<>();
        }

        Map<String, Object> resp = sf.sync().name("create#moqui.basic.Uom")
                .parameter("uomId", uomId).parameter("uomTypeEnumId", uomTypeEnumId).parameter("abbreviation", abbreviation)
                .parameter("description", description).parameter("numericCode", numericCode).parameter("disabled", disabled)
                .call();

        // A failed create leaves its error on the message facade and no result.
        if (mf.hasError()) {
            // hasError also counts errors added earlier in the same execution context, and those
            // end this call the same way.
            return new HashMap<>();
        }

        // get uom id
        uomId = (String) resp.get("uomId");

        // uomId now holds the id reported by the create call, so the log line and the output carry
        // that id rather than the input value.
        logger.debug(String.format("[%s] UOM %s created in %d milliseconds", logId, uomId, (System.currentTimeMillis() - startTimeMillis)));

        mf.addMessage(lf.localize("UOM_CREATED_SUCCESSFULLY"));

        HashMap<String, Object> outParams = new HashMap<>();
        outParams.put("uomId", uomId);

        return outParams;
    }

    /**
     * Sends abbreviation, description, numericCode and disabled for an existing row; uomTypeEnumId
     * is not passed, and uomId must name a stored unit.
     */
    public Map<String, Object> updateUom(ExecutionContext ec) {
        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();

        // get parameters
        String uomId = (String) cs.getOrDefault("uomId", null);
        String abbreviation = (String) cs.getOrDefault("abbreviation", null);
        String description = (String) cs.getOrDefault("description", null);
        String numericCode = (String) cs.getOrDefault("numericCode", null);
        // An omitted numericCode or disabled flag keeps the stored value (set below); "N" applies
        // only to a unit with no stored flag.
        String disabled = (String) cs.getOrDefault("disabled", "N");

        // record start time
        long startTimeMillis = System.currentTimeMillis();

        // get log id
        String logId = ContextUtil.getLogId(ec);

        logger.debug(String.format("[%s] Updating UOM ...", logId));
        logger.debug(String.format("[%s] \tParam uomId=%s", logId, uomId));
        logger.debug(String.format("[%s] \tParam abbreviation=%s", logId, abbreviation));
        logger.debug(String.format("[%s] \tParam description=%s", logId, description));
        logger.debug(String.format("[%s] \tParam numericCode=%s", logId, numericCode));
        logger.debug(String.format("[%s] \tParam disabled=%s", logId, disabled));

        // check abbreviation
        if (StringUtils.isBlank(abbreviation)) {
            mf.addError(lf.localize("UOM_ABBREVIATION_REQUIRED"));
            logger.error(String.format("[%s] Uom abbreviation is blank", logId));
            return new HashMap<>();
        }

        // check description
        if (StringUtils.isBlank(description)) {
            mf.addError(lf.localize("UOM_DESCRIPTION_REQUIRED"));
            logger.error(String.format("[%s] Uom description is blank", logId));
            return new HashMap<>();
        }

        // get uom
        EntityValue uom = ef.find("moqui.basic.Uom").condition("uomId", uomId).one();

        // check if uom exists
        if (uom == null) {
            // The lookup runs only after both text checks pass, so an unknown uomId with a blank
            // abbreviation reports the abbreviation error, not this one.
            mf.addError(lf.localize("UOM_NOT_FOUND"));
            logger.error(String.format("[%s] Uom not found", logId));
            return new HashMap<>();
        }
        // Key presence decides, not the value: a numericCode key present with a null value sends
        // null instead of the stored code.
        if (!cs.containsKey("numericCode")) {
            numericCode = uom.getString("numericCode");
        }
        if (!cs.containsKey("disabled")) {
            // defaultString falls back to N only when the stored flag is null; a stored empty
            // string stays empty.
            disabled = StringUtils.defaultString(uom.getString("disabled"), disabled);
        }

        sf.sync().name("update#moqui.basic.Uom")
                .parameter("uomId", uomId).parameter("abbreviation", abbreviation)
                .parameter("description", description).parameter("numericCode", numericCode).parameter("disabled", disabled)
                .call();

        logger.debug(String.format("[%s] UOM %s updated in %d milliseconds", logId, uomId, (System.currentTimeMillis() - startTimeMillis)));

        mf.addMessage(lf.localize("UOM_UPDATED_SUCCESSFULLY"));

        HashMap<String, Object> outParams = new HashMap<>();
        outParams.put("uomId", uomId);

        return outParams;
    }
}
