/*
 * Serves list, create, update and delete requests for Moqui enumeration records, reading inputs
 * from the execution context and returning an output map. The list method leaves out a
 * caller-given set of IDs, can narrow the rest with a full-text search, and runs the same
 * condition both as a paged query and as an unpaged count. The write methods call the entity-auto
 * services directly and report results with fixed English messages rather than localized keys.
 * Only create and update check their input, and both require a description.
 */
package com.zalnetor.commons.basic;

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

public class EnumerationService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Returns totalRows and enumerationList. The unchecked suppression covers the raw casts used
     * when reading the search response.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> findEnumerations(ExecutionContext ec) {
        // get context and facades
        ContextStack cs = ec.getContext();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();

        // request params
        String ignoreEnumId = (String) cs.getOrDefault("ignoreEnumId", null);
        // These values are cast straight to int, so a value present in the context must be an
        // Integer. When absent, the caller gets the first page of ten rows.
        int pageIndex = (int) cs.getOrDefault("pageIndex", 0);
        int pageSize = (int) cs.getOrDefault("pageSize", 10);
        String orderByField = (String) cs.getOrDefault("orderByField", "enumId");
        String filter = (String) cs.getOrDefault("filter", null);

        // timer and request info
        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        // log request params
        logger.debug(String.format("[%s] Finding enumerations ...", logId));
        logger.debug(String.format("[%s] \tParam ignoreEnumId=%s", logId, ignoreEnumId));
        logger.debug(String.format("[%s] \tParam pageIndex=%s", logId, pageIndex));
        logger.debug(String.format("[%s] \tParam pageSize=%s", logId, pageSize));
        logger.debug(String.format("[%s] \tParam orderByField=%s", logId, orderByField));
        logger.debug(String.format("[%s] \tParam filter=%s", logId, filter));

        // make ignore set
        Set<String> ignoreIdSet = new HashSet<>();
        // StringUtils.split drops empty tokens but does not trim them. So "A,,B" ignores A and B,
        // while "A, B" ignores A and " B" with its leading space.
        if (StringUtils.isNotBlank(ignoreEnumId)) {
            if (ignoreEnumId.contains(",")) {
                ignoreIdSet.addAll(Arrays.asList(StringUtils.split(ignoreEnumId, ",")));
            } else {
                ignoreIdSet.add(ignoreEnumId);
            }
        }

        // make enumeration condition
        EntityConditionFactory ecf = ef.getConditionFactory();
        // Here the base condition is the exclusion itself, so the filter below ANDs onto it, and
        // ignored IDs stay out even if the search returns them.
        EntityCondition findCondition = ecf.makeCondition("enumId", EntityCondition.ComparisonOperator.NOT_IN, ignoreIdSet);

        // restrict to search results of the filter query
        if (StringUtil.isValidElasticsearchQuery(filter)) {
            // A filter that StringUtil accepts is sent to the search service for
            // CommonsEnumeration documents in the commons index.
            Map<String, Object> resp = sf.sync().name("org.moqui.search.SearchServices.search#DataDocuments")
                    .parameter("indexName", "commons")
                    .parameter("documentType", "CommonsEnumeration")
                    .parameter("queryString", filter)
                    .call();
            // Only Map documents contribute, each by its enumId. A null response or a missing
            // documentList leaves the set empty.
            Set<String> idSet = new HashSet<>();
            if (resp != null && resp.containsKey("documentList")) {
                List documentList = (List) resp.get("documentList");
                for (Object documentObj : documentList) {
                    if (documentObj instanceof Map) {
                        idSet.add((String) ((Map) documentObj).get("enumId"));
                    }
                }
            }
            findCondition = ecf.makeCondition(findCondition, EntityCondition.JoinOperator.AND, ecf.makeCondition("enumId", EntityCondition.ComparisonOperator.IN, idSet));
        }

        // find enumerations
        List<Map<String, Object>> enumerationList = new ArrayList<>();
        // With pageIndex 0 and pageSize 10 this returns the first ten matching rows in
        // orderByField order. The count below applies the same condition and searchFormMap without
        // paging, so totalRows covers all pages.
        EntityList enumerations = ef.find("moqui.basic.Enumeration")
                .condition(findCondition)
                .offset(pageIndex, pageSize)
                .limit(pageSize)
                .orderBy(orderByField)
                .searchFormMap(cs, null, null, null, false)
                .list();
        for (EntityValue enumeration : enumerations) {
            enumerationList.add(enumeration.getMap());
        }

        // count total rows
        long totalRows = ef.find("moqui.basic.Enumeration")
                .condition(findCondition)
                .searchFormMap(cs, null, null, null, false)
                .count();

        // log response and return
        logger.debug(String.format("[%s] Found %d enumerations in %d milliseconds", logId, enumerationList.size(), (System.currentTimeMillis() - startTimeMillis)));
        Map<String, Object> outParams = new HashMap<>();
        outParams.put("totalRows", totalRows);
        outParams.put("enumerationList", enumerationList);
        return outParams;
    }

    /**
     * Creates an enumeration with the given type and description and returns the generated enumId.
     * enumTypeId is passed on without any check here.
     */
    public Map<String, Object> createEnumeration(ExecutionContext ec) {
        // get context and facades
        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        ServiceFacade sf = ec.getService();

        // request params
        String enumTypeId = (String) cs.getOrDefault("enumTypeId", null);
        String description = (String) cs.getOrDefault("description", null);

        // timer and request info
        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        // log request params
        logger.debug(String.format("[%s] Creating enumeration ...", logId));
        logger.debug(String.format("[%s] Param enumTypeId=%s", logId, enumTypeId));
        logger.debug(String.format("[%s] Param description=%s", logId, description));

        // A blank description stops the request before the create call, with an error message and
        // an empty result.
        if (StringUtils.isBlank(description)) {
            logger.error(String.format("[%s] Description is required", logId));
            mf.addError("Description is required.");
            return new HashMap<>();
        }

        // create enumeration
        Map<String, Object> enumeration = sf.sync().name("create#moqui.basic.Enumeration")
                .parameter("enumTypeId", enumTypeId)
                .parameter("description", description)
                .call();
        // The create service's result map carries the new primary key as enumId.
        String enumId = (String) enumeration.get("enumId");

        // log response and return
        logger.debug(String.format("[%s] Enumeration with ID %s created successfully in %d milliseconds", logId, enumId, (System.currentTimeMillis() - startTimeMillis)));
        mf.addMessage("Created successfully");
        Map<String, Object> outParams = new HashMap<>();
        outParams.put("enumId", enumId);
        return outParams;
    }

    /**
     * Changes only the description of the given enumeration. No lookup happens before the call, so
     * an enumId that matches nothing is left to the update service to handle.
     */
    public Map<String, Object> updateEnumeration(ExecutionContext ec) {
        // get context and facades
        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        ServiceFacade sf = ec.getService();

        // request params
        String enumId = (String) cs.getOrDefault("enumId", null);
        String description = (String) cs.getOrDefault("description", null);

        // timer and request info
        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        // log request params
        logger.debug(String.format("[%s] Updating enumeration ...", logId));
        logger.debug(String.format("[%s] Param enumId=%s", logId, enumId));
        logger.debug(String.format("[%s] Param description=%s", logId, description));

        // The description check is the only validation, and it runs before the write.
        if (StringUtils.isBlank(description)) {
            logger.error(String.format("[%s] Description is required", logId));
            mf.addError("Description is required.");
            return new HashMap<>();
        }

        // update enumeration
        sf.sync().name("update#moqui.basic.Enumeration")
                .parameter("enumId", enumId)
                .parameter("description", description)
                .call();

        // log response and return
        logger.debug(String.format("[%s] Enumeration with ID %s updated successfully in %d milliseconds", logId, enumId, (System.currentTimeMillis() - startTimeMillis)));
        mf.addMessage("Updated successfully");
        Map<String, Object> outParams = new HashMap<>();
        // The enumId echoed back is the one taken from the request, not one read back from the
        // database.
        outParams.put("enumId", enumId);
        return outParams;
    }

    /**
     * Deletes the enumeration with the given enumId without checking it first. It adds a success
     * message once the service call returns and gives back an empty map.
     */
    public Map<String, Object> deleteEnumeration(ExecutionContext ec) {
        // get context and facades
        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        ServiceFacade sf = ec.getService();

        // request params
        String enumId = (String) cs.getOrDefault("enumId", null);

        // timer and request info
        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        // log request params
        logger.debug(String.format("[%s] Deleting enumeration ...", logId));
        logger.debug(String.format("[%s] Param enumId=%s", logId, enumId));

        // delete enumeration
        sf.sync().name("delete#moqui.basic.Enumeration")
                .parameter("enumId", enumId)
                .call();

        // log response and return
        logger.debug(String.format("[%s] Enumeration with ID %s deleted successfully in %d milliseconds", logId, enumId, (System.currentTimeMillis() - startTimeMillis)));
        mf.addMessage("Deleted successfully");
        return new HashMap<>();
    }

}
