/*
 * Implements Moqui service logic for moqui.basic.LocalizedEntityField records: a paged search,
 * plus create, update and delete of a single record. Each method reads its parameters from the
 * execution context and logs them under a per-call log id. Problems are reported through the
 * message facade rather than thrown. A record is identified by four values: entityName, fieldName,
 * pkValue and locale. When locale is absent, it falls back to the current user's language code.
 * Writes go through the generic entity CRUD services, called synchronously, after a lookup
 * confirms the record is absent (create) or present (update, delete).
 */
package com.zalnetor.commons.entity;

import com.zalnetor.commons.util.ContextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.moqui.context.ExecutionContext;
import org.moqui.context.L10nFacade;
import org.moqui.context.MessageFacade;
import org.moqui.context.UserFacade;
import org.moqui.entity.EntityFacade;
import org.moqui.entity.EntityList;
import org.moqui.entity.EntityValue;
import org.moqui.service.ServiceFacade;
import org.moqui.util.ContextStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;
import static java.lang.System.currentTimeMillis;
import static org.apache.commons.lang3.StringUtils.isBlank;

public class LocalizedEntityFieldService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Returns one page of matching records together with the total match count, so a caller can
     * build a pager from a single call.
     */
    public Map<String, Object> findLocalizedEntityFields(ExecutionContext ec) {
        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();
        UserFacade uf = ec.getUser();

        // The page defaults are index 0 and size 10. Context values must already be Integer
        // objects, because the cast does not convert strings.
        int pageIndex = (int) cs.getOrDefault("pageIndex", 0);
        int pageSize = (int) cs.getOrDefault("pageSize", 10);
        // A comma-separated list of fields; the default sorts by entity name, then by field name.
        String orderByField = (String) cs.getOrDefault("orderByField", "entityName,fieldName");

        long startTimeMillis = currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        logger.debug(format("[%s] Finding localized entity fields ...", logId));
        logger.debug(format("[%s] \tParam pageIndex=%s", logId, pageIndex));
        logger.debug(format("[%s] \tParam pageSize=%s", logId, pageSize));
        logger.debug(format("[%s] \tParam orderByField=%s", logId, orderByField));

        ArrayList<Map<String, Object>> localizedEntityFieldList = new ArrayList<>();

        // The offset is pageIndex times pageSize, so pageIndex 2 with pageSize 10 skips 20 rows
        // and the limit returns rows 21 to 30. searchFormMap turns the search parameters in the
        // context into query conditions.
        EntityList localizedEntityFields = ef.find("moqui.basic.LocalizedEntityField")
                .offset(pageIndex, pageSize)
                .limit(pageSize)
                .orderBy(orderByField)
                .searchFormMap(cs, null, null, null, false).list();
        // Each entity value is turned into a plain field map, so the output list holds maps rather
        // than entity objects.
        for (EntityValue localizedEntityField : localizedEntityFields) {
            localizedEntityFieldList.add(localizedEntityField.getMap());
        }

        // Uses the same search conditions without offset or limit, so totalRows counts every
        // match, not just this page. For example, 23 matches with pageSize 10 means three pages.
        long totalRows = ef.find("moqui.basic.LocalizedEntityField").searchFormMap(cs, null, null, null, false).count();

        logger.debug(format("[%s] Found %d localized entity fields in %d milliseconds",
                logId,
                localizedEntityFieldList.size(),
                currentTimeMillis() - startTimeMillis));

        // totalRows is a long and localizedEntityFieldList holds at most pageSize maps.
        Map<String, Object> outParams = new HashMap<>();
        outParams.put("totalRows", totalRows);
        outParams.put("localizedEntityFieldList", localizedEntityFieldList);

        return outParams;
    }

    /**
     * Creates one record after checking the required keys and ruling out a duplicate. If any check
     * fails, it adds a localized error and returns an empty map without writing anything.
     */
    public Map<String, Object> createLocalizedEntityField(ExecutionContext ec) {
        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();
        UserFacade uf = ec.getUser();

        String entityName = (String) cs.getOrDefault("entityName", null);
        String fieldName = (String) cs.getOrDefault("fieldName", null);
        String pkValue = (String) cs.getOrDefault("pkValue", null);
        // Only the language part of the user's locale is used, for example en rather than en_US.
        String locale = (String) cs.getOrDefault("locale", uf.getLocale().getLanguage());
        String localized = (String) cs.getOrDefault("localized", null);

        long startTimeMillis = currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        logger.debug(format("[%s] Creating localized entity field ...", logId));
        logger.debug(format("[%s] \tParam entityName=%s", logId, entityName));
        logger.debug(format("[%s] \tParam fieldName=%s", logId, fieldName));
        logger.debug(format("[%s] \tParam pkValue=%s", logId, pkValue));
        logger.debug(format("[%s] \tParam locale=%s", logId, locale));
        logger.debug(format("[%s] \tParam localized=%s", logId, localized));

        // Only these three keys are validated. Locale gets a fallback above, and localized is not
        // checked, so it may be null.
        if (isBlank(entityName)) {
            mf.addError(lf.localize("LOCALIZE_FIELD_ENTITY_NAME_REQUIRED"));
            logger.error(format("[%s] Entity name is blank", logId));
            return new HashMap<>();
        }

        if (isBlank(fieldName)) {
            mf.addError(lf.localize("LOCALIZE_FIELD_FIELD_NAME_REQUIRED"));
            logger.error(format("[%s] Field name is blank", logId));
            return new HashMap<>();
        }

        if (isBlank(pkValue)) {
            mf.addError(lf.localize("LOCALIZE_FIELD_PK_REQUIRED"));
            logger.error(format("[%s] Primary key is blank", logId));
            return new HashMap<>();
        }

        // Check that the localized field does not exist
        long localizationCount = ef.find("moqui.basic.LocalizedEntityField")
                .condition("entityName", entityName)
                .condition("fieldName", fieldName)
                .condition("pkValue", pkValue)
                .condition("locale", locale)
                .count();
        // A match on all four key values means the record already exists, and creating it again
        // would duplicate the key.
        if (localizationCount > 0) {
            mf.addError(lf.localize("LOCALIZE_FIELD_ALREADY_EXISTS"));
            logger.error(format("[%s] Localized field already exists", logId));
            return new HashMap<>();
        }

        // sync() runs the create service before this method continues, so the success message
        // below is only added after the call returns.
        sf.sync().name("create#moqui.basic.LocalizedEntityField")
                .parameter("entityName", entityName)
                .parameter("fieldName", fieldName)
                .parameter("pkValue", pkValue)
                .parameter("locale", locale)
                .parameter("localized", localized)
                .call();

        logger.debug(format("[%s] Localized entity field %s/%s/%s/%s created in %d milliseconds", logId,
                entityName,
                fieldName,
                pkValue,
                locale,
                currentTimeMillis() - startTimeMillis));

        mf.addMessage(lf.localize("LOCALIZE_FIELD_CREATED_SUCCESSFULLY"));

        // Echoes the four key values so the caller can locate the new record; the localized text
        // itself is not returned.
        Map<String, Object> outParams = new HashMap<>();
        outParams.put("entityName", entityName);
        outParams.put("fieldName", fieldName);
        outParams.put("pkValue", pkValue);
        outParams.put("locale", locale);
        return outParams;
    }

    /**
     * Updates the localized text of one existing record. Unlike create, the key values are not
     * checked for blank input before the lookup.
     */
    public Map<String, Object> updateLocalizedEntityField(ExecutionContext ec) {
        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();
        UserFacade uf = ec.getUser();

        String entityName = (String) cs.getOrDefault("entityName", null);
        String fieldName = (String) cs.getOrDefault("fieldName", null);
        String pkValue = (String) cs.getOrDefault("pkValue", null);
        String locale = (String) cs.getOrDefault("locale", uf.getLocale().getLanguage());
        String localized = (String) cs.getOrDefault("localized", null);

        long startTimeMillis = currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        logger.debug(format("[%s] Updating localized entity field ...", logId));
        logger.debug(format("[%s] \tParam entityName=%s", logId, entityName));
        logger.debug(format("[%s] \tParam fieldName=%s", logId, fieldName));
        logger.debug(format("[%s] \tParam pkValue=%s", logId, pkValue));
        logger.debug(format("[%s] \tParam locale=%s", logId, locale));
        logger.debug(format("[%s] \tParam localized=%s", logId, localized));

        // Check that the localized field exists
        EntityValue field = ef.find("moqui.basic.LocalizedEntityField")
                .condition("entityName", entityName)
                .condition("fieldName", fieldName)
                .condition("pkValue", pkValue)
                .condition("locale", locale)
                .one();
        // The record must exist before it is updated. Otherwise an error is added and nothing is
        // written.
        if (field == null) {
            mf.addError(lf.localize("LOCALIZE_FIELD_NOT_FOUND"));
            logger.error(format("[%s] Localized entity field with ID %s/%s/%s/%s was not found", logId, entityName, fieldName, pkValue, locale));
            return new HashMap<>();
        }

        // The four key values select the record, and localized carries the new text.
        sf.sync().name("update#moqui.basic.LocalizedEntityField")
                .parameter("entityName", entityName)
                .parameter("fieldName", fieldName)
                .parameter("pkValue", pkValue)
                .parameter("locale", locale)
                .parameter("localized", localized)
                .call();

        logger.debug(format("[%s] Localized entity field %s/%s/%s/%s updated in %d milliseconds", logId,
                entityName,
                fieldName,
                pkValue,
                locale,
                currentTimeMillis() - startTimeMillis));

        mf.addMessage(lf.localize("LOCALIZE_FIELD_UPDATED_SUCCESSFULLY"));

        // Returns the same key map as create, so callers can treat both results alike.
        Map<String, Object> outParams = new HashMap<>();
        outParams.put("entityName", entityName);
        outParams.put("fieldName", fieldName);
        outParams.put("pkValue", pkValue);
        outParams.put("locale", locale);
        return outParams;
    }

    /**
     * Deletes one record found by its four key values. A not-found record is reported the same way
     * as in update.
     */
    public Map<String, Object> deleteLocalizedEntityField(ExecutionContext ec) {
        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();
        UserFacade uf = ec.getUser();

        String entityName = (String) cs.getOrDefault("entityName", null);
        String fieldName = (String) cs.getOrDefault("fieldName", null);
        String pkValue = (String) cs.getOrDefault("pkValue", null);
        String locale = (String) cs.getOrDefault("locale", uf.getLocale().getLanguage());

        long startTimeMillis = currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        logger.debug(format("[%s] Deleting localized entity field ...", logId));
        logger.debug(format("[%s] \tParam entityName=%s", logId, entityName));
        logger.debug(format("[%s] \tParam fieldName=%s", logId, fieldName));
        logger.debug(format("[%s] \tParam pkValue=%s", logId, pkValue));
        logger.debug(format("[%s] \tParam locale=%s", logId, locale));

        // Check that the localized field exists
        EntityValue field = ef.find("moqui.basic.LocalizedEntityField")
                .condition("entityName", entityName)
                .condition("fieldName", fieldName)
                .condition("pkValue", pkValue)
                .condition("locale", locale)
                .one();
        if (field == null) {
            mf.addError(lf.localize("LOCALIZE_FIELD_NOT_FOUND"));
            logger.error(format("[%s] Localized entity field with ID %s/%s/%s/%s was not found", logId, entityName, fieldName, pkValue, locale));
            return new HashMap<>();
        }

        // Only the key values are passed, because delete needs nothing else to identify the
        // record.
        sf.sync().name("delete#moqui.basic.LocalizedEntityField")
                .parameter("entityName", entityName)
                .parameter("fieldName", fieldName)
                .parameter("pkValue", pkValue)
                .parameter("locale", locale)
                .call();

        logger.debug(format("[%s] Localized entity field %s/%s/%s/%s deleted in %d milliseconds", logId, entityName, fieldName, pkValue, locale, (currentTimeMillis() - startTimeMillis)));

        mf.addMessage(lf.localize("LOCALIZE_FIELD_DELETED_SUCCESSFULLY"));

        // Returns an empty map on success as well, so callers must check the message facade for
        // errors to tell success from failure.
        return new HashMap<>();
    }
}
