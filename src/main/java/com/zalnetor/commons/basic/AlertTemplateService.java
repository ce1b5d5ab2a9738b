/*
 * Serves list, create and update requests for alert templates, with each method reading its inputs
 * from the execution context and returning an output map. The list method builds one entity
 * condition, which a full-text search can narrow, and applies it both to a paged query and to an
 * unpaged count, so the caller gets one page plus the overall total. Create and update first check
 * the template name and report problems through the message facade using localized keys. They then
 * hand the write to the entity-auto services, and on a validation failure they return an empty map
 * instead of throwing.
 */
package com.zalnetor.commons.basic;

import com.zalnetor.commons.basic.util.AlertType;
import com.zalnetor.commons.util.ContextUtil;
import com.zalnetor.commons.util.StringUtil;

import java.util.ArrayList;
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

public class AlertTemplateService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Returns totalRows and alertTemplateList. The unchecked suppression covers the raw List and
     * Map casts used when reading the search response.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> findAlertTemplates(ExecutionContext ec) {
        // get context and facades
        ContextStack cs = ec.getContext();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();

        // request params
        int pageIndex = (int) cs.getOrDefault("pageIndex", 0);
        int pageSize = (int) cs.getOrDefault("pageSize", 10);
        String orderByField = (String) cs.getOrDefault("orderByField", "templateId");
        String filter = (String) cs.getOrDefault("filter", null);

        // timer and request info
        long startTimeMillis = System.currentTimeMillis();
        // The log ID prefixes every debug line, so the lines belonging to one request can be
        // matched up.
        String logId = ContextUtil.getLogId(ec);

        // log request params
        logger.debug(String.format("[%s] Finding alert templates ...", logId));
        logger.debug(String.format("[%s] \tParam pageIndex=%s", logId, pageIndex));
        logger.debug(String.format("[%s] \tParam pageSize=%s", logId, pageSize));
        logger.debug(String.format("[%s] \tParam orderByField=%s", logId, orderByField));
        logger.debug(String.format("[%s] \tParam filter=%s", logId, filter));

        // make alert template condition
        EntityConditionFactory ecf = ef.getConditionFactory();
        // Starts from an always-true condition so the filter step below can AND onto it whether or
        // not a filter is present.
        EntityCondition findCondition = ecf.getTrueCondition();

        // restrict to search results of the filter query
        if (StringUtil.isValidElasticsearchQuery(filter)) {
            Map<String, Object> resp = sf.sync().name("org.moqui.search.SearchServices.search#DataDocuments")
                    .parameter("indexName", "commons")
                    .parameter("documentType", "CommonsAlertTemplate")
                    .parameter("queryString", filter)
                    .call();
            // Collects the templateId of each Map document in the search result. Non-Map entries
            // are skipped, and a null response or a missing documentList leaves the set empty.
            Set<String> idSet = new HashSet<>();
            if (resp != null && resp.containsKey("documentList")) {
                List documentList = (List) resp.get("documentList");
                for (Object documentObj : documentList) {
                    if (documentObj instanceof Map) {
                        idSet.add((String) ((Map) documentObj).get("templateId"));
                    }
                }
            }
            // Restricts the database query to the IDs the search returned, so the rows themselves
            // still come from the entity rather than from the search index.
            findCondition = ecf.makeCondition(findCondition,
                    EntityCondition.JoinOperator.AND,
                    ecf.makeCondition("templateId", EntityCondition.ComparisonOperator.IN, idSet));
        }

        // find alert templates
        List<Map<String, Object>> alertTemplateList = new ArrayList<>();
        // offset(pageIndex, pageSize) skips pageIndex times pageSize rows, so pageIndex 2 with
        // pageSize 10 starts at row 21 and limit returns at most rows 21 to 30. searchFormMap adds
        // any search-form fields present in the context as further conditions. The count below
        // repeats the same condition and searchFormMap without offset or limit, so totalRows is
        // the size of the whole result, for example 43 over pages of 10.
        EntityList alertTemplates = ef.find("commons.basic.AlertTemplateDetail")
                .condition(findCondition)
                .offset(pageIndex, pageSize)
                .limit(pageSize)
                .orderBy(orderByField)
                .searchFormMap(cs, null, null, null, false)
                .list();
        for (EntityValue alertTemplate : alertTemplates) {
            // getMap turns each entity value into a plain map for the output list.
            alertTemplateList.add(alertTemplate.getMap());
        }

        // count total rows
        long totalRows = ef.find("commons.basic.AlertTemplateDetail")
                .condition(findCondition)
                .searchFormMap(cs, null, null, null, false)
                .count();

        // log response and return
        logger.debug(String.format("[%s] Found %d alert templates in %d milliseconds", logId, alertTemplateList.size(), (System.currentTimeMillis() - startTimeMillis)));
        Map<String, Object> outParams = new HashMap<>();
        outParams.put("totalRows", totalRows);
        outParams.put("alertTemplateList", alertTemplateList);
        return outParams;
    }

    /**
     * Creates a template and returns its generated templateId, or returns an empty map after
     * adding an error when the name is blank.
     */
    public Map<String, Object> createAlertTemplate(ExecutionContext ec) {
        // get context and facades
        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        ServiceFacade sf = ec.getService();

        // request params
        String templateName = (String) cs.getOrDefault("templateName", null);
        // When no type is supplied, the template is stored as an email alert, using the enum
        // constant's name as the ID.
        String alertTypeEnumId = (String) cs.getOrDefault("alertTypeEnumId", AlertType.ALERT_EMAIL.name());
        String body = (String) cs.getOrDefault("body", null);
        String style = (String) cs.getOrDefault("style", null);

        // timer and request info
        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        // log request params
        logger.debug(String.format("[%s] Creating alert template ...", logId));
        logger.debug(String.format("[%s] \tParam templateName=%s", logId, templateName));
        logger.debug(String.format("[%s] \tParam alertTypeEnumId=%s", logId, alertTypeEnumId));
        logger.debug(String.format("[%s] \tParam body=%s", logId, body));
        logger.debug(String.format("[%s] \tParam style=%s", logId, style));

        // Validation runs before any write, so a blank or whitespace-only name leaves the database
        // untouched.
        if (StringUtils.isBlank(templateName)) {
            mf.addError(lf.localize("ALERT_TEMPLATE_NAME_REQUIRED"));
            logger.error(String.format("[%s] Template name is blank", logId));
            return new HashMap<>();
        }

        // create alert template
        Map<String, Object> resp = sf.sync().name("create#commons.basic.AlertTemplate")
                .parameter("templateName", templateName)
                .parameter("alertTypeEnumId", alertTypeEnumId)
                .parameter("body", body)
                .parameter("style", style)
                .call();
        // The entity-auto create service returns the generated primary key under templateId.
        String templateId = (String) resp.get("templateId");

        // log response and return
        logger.debug(String.format("[%s] Alert template %s created in %d milliseconds", logId, templateId, (System.currentTimeMillis() - startTimeMillis)));
        // The success message is added only after the create call has returned.
        mf.addMessage(lf.localize("ALERT_TEMPLATE_CREATED_SUCCESSFULLY"));
        Map<String, Object> outParams = new HashMap<>();
        outParams.put("templateId", templateId);
        return outParams;
    }

    /**
     * Overwrites the name, type, body and style of an existing template and echoes its templateId
     * back.
     */
    public Map<String, Object> updateAlertTemplate(ExecutionContext ec) {
        // get context and facades
        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();

        // request params
        String templateId = (String) cs.getOrDefault("templateId", null);
        String templateName = (String) cs.getOrDefault("templateName", null);
        // As in create, an omitted type is sent as the ALERT_EMAIL name, so an update without
        // alertTypeEnumId sets the template to that type.
        String alertTypeEnumId = (String) cs.getOrDefault("alertTypeEnumId", AlertType.ALERT_EMAIL.name());
        String body = (String) cs.getOrDefault("body", null);
        String style = (String) cs.getOrDefault("style", null);

        // timer and request info
        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        // log request params
        logger.debug(String.format("[%s] Updating alert template ...", logId));
        logger.debug(String.format("[%s] \tParam templateId=%s", logId, templateId));
        logger.debug(String.format("[%s] \tParam templateName=%s", logId, templateName));
        logger.debug(String.format("[%s] \tParam alertTypeEnumId=%s", logId, alertTypeEnumId));
        logger.debug(String.format("[%s] \tParam body=%s", logId, body));
        logger.debug(String.format("[%s] \tParam style=%s", logId, style));

        // The name check comes before the lookup, so a request with both a blank name and an
        // unknown ID reports only the name error.
        if (StringUtils.isBlank(templateName)) {
            mf.addError(lf.localize("ALERT_TEMPLATE_NAME_REQUIRED"));
            logger.error(String.format("[%s] Template name is blank", logId));
            return new HashMap<>();
        }

        // check alert template
        EntityValue template = ef.find("commons.basic.AlertTemplate")
                .condition("templateId", templateId)
                .one();
        // Looking the record up first means an unknown or null templateId stops here with
        // ALERT_TEMPLATE_NOT_FOUND, and no update call is made.
        if (template == null) {
            mf.addError(lf.localize("ALERT_TEMPLATE_NOT_FOUND"));
            logger.error(String.format("[%s] Alert template with ID %s not found", logId, templateId));
            return new HashMap<>();
        }

        // update alert template
        sf.sync().name("update#commons.basic.AlertTemplate")
                .parameter("templateId", templateId)
                .parameter("templateName", templateName)
                .parameter("alertTypeEnumId", alertTypeEnumId)
                .parameter("body", body)
                .parameter("style", style)
                .call();

        // log response and return
        logger.debug(String.format("[%s] Alert template %s updated in %d milliseconds", logId, templateId, (System.currentTimeMillis() - startTimeMillis)));
        mf.addMessage(lf.localize("ALERT_TEMPLATE_UPDATED_SUCCESSFULLY"));
        Map<String, Object> outParams = new HashMap<>();
        outParams.put("templateId", templateId);
        return outParams;
    }

}
