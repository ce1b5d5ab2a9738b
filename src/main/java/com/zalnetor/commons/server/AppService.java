/*
 * Implements app services: paged listing of apps and app versions, a check that an app exists and
 * is enabled, and reading, updating and clearing an app's branding row, plus streaming its stored
 * images. Every method reads its inputs from the execution context stack. Failures are reported by
 * adding localized errors to the message facade, not by throwing, and the method then returns an
 * empty map or nothing. Branding images are uploaded by updateAppBranding to dbresource locations
 * keyed by app id and file name, and those locations are recorded in three fields. findAppBranding
 * exposes those fields only as availability flags; downloadAppBrandingResource fetches an image by
 * field name and deleteAppBrandingResource unlinks one.
 */
package com.zalnetor.commons.server;

import com.zalnetor.commons.util.ContextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.moqui.context.ExecutionContext;
import org.moqui.context.L10nFacade;
import org.moqui.context.MessageFacade;
import org.moqui.context.ResourceFacade;
import org.moqui.context.UserFacade;
import org.moqui.context.WebFacade;
import org.moqui.entity.EntityFacade;
import org.moqui.entity.EntityList;
import org.moqui.entity.EntityValue;
import org.moqui.impl.entity.EntityFacadeImpl;
import org.moqui.service.ServiceFacade;
import org.moqui.util.ContextStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state apart from the logger; everything a call needs comes from the
 * ExecutionContext it is given.
 */
public class AppService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Strips any directory part from an uploaded file's name, treating both '/' and '\\' as
     * separators, so the result can be appended to a content location. Example:
     * "C:\\img\\logo.png" gives "logo.png", while "a/b/" leaves an empty base and so gives null.
     * Returns null for a null name or for a base that is empty, "." or "..", and every caller
     * skips the upload in that case.
     */
    private static String getBaseFileName(String name) {
        if (name == null) {
            return null;
        }
        // Takes the later of the two separator positions; when neither occurs both are -1, and
        // substring(0) keeps the whole name.
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String baseName = name.substring(index + 1);
        if (baseName.isEmpty() || ".".equals(baseName) || "..".equals(baseName)) {
            return null;
        }
        return baseName;
    }
    
    /* App Services */

    public Map<String, Object> findApps(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();
        UserFacade uf = ec.getUser();

        // When the context lacks them, the paging inputs default to the first page of 10 rows
        // sorted by appId; the casts require callers to pass Integer and String values.
        Integer pageIndex = (Integer) cs.getOrDefault("pageIndex", 0);
        Integer pageSize = (Integer) cs.getOrDefault("pageSize", 10);
        String orderByField = (String) cs.getOrDefault("orderByField", "appId");

        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        logger.debug(String.format("[%s] Finding apps ...", logId));
        logger.debug(String.format("[%s] \tParam pageIndex=%s", logId, pageIndex));
        logger.debug(String.format("[%s] \tParam pageSize=%s", logId, pageSize));
        logger.debug(String.format("[%s] \tParam orderByField=%s", logId, orderByField));

        List<Map<String, Object>> appList = new ArrayList<>();
        // Moqui's offset(pageIndex, pageSize) skips pageIndex * pageSize rows, so pageIndex 2 with
        // pageSize 10 returns rows 21 to 30 in orderByField order; searchFormMap adds filter
        // conditions built from the context fields.
        EntityList apps = ef.find("commons.server.App")
                .offset(pageIndex, pageSize)
                .limit(pageSize)
                .orderBy(orderByField)
                .searchFormMap(cs, null, null, null, false)
                .list();

        for (EntityValue app : apps) {
            appList.add(app.getMap());
        }

        // A second query repeats the same context filters without paging, so totalRows counts
        // every match rather than one page, e.g. 45 matches at size 10 lets a client show 5 pages.
        long totalRows = ef.find("commons.server.App")
                .searchFormMap(cs, null, null, null, false)
                .count();
        
        logger.debug(String.format("[%s] Found %d apps in %d milliseconds", logId, appList.size(), System.currentTimeMillis() - startTimeMillis));

        // Results

        Map<String, Object> outParams = new HashMap<>();
        outParams.put("totalRows", totalRows);
        outParams.put("appList", appList);

        return outParams;
    }
    
    /**
     * Checks that the app named by appId exists and is not disabled. The returned map is always
     * empty: the outcome shows only in whether an error was added, APP_NOT_FOUND for a missing row
     * or APP_NOT_AUTHORIZED for a disabled one.
     */
    public Map<String, Object> validateApp(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        L10nFacade lf = ec.getL10n();
        MessageFacade mf = ec.getMessage();
        EntityFacade ef = ec.getEntity();
        UserFacade uf = ec.getUser();

        String appId = (String) cs.getOrDefault("appId", null);

        String logId = ContextUtil.getLogId(ec);
        
        logger.debug(String.format("[%s] Validating app ...", logId));
        logger.debug(String.format("[%s] \tParam appId=%s", logId, appId));
        
        EntityValue app = ef.find("commons.server.App")
                .condition("appId", appId)
                .one();

        if (app == null) {
            mf.addError(lf.localize("APP_NOT_FOUND"));
            logger.error(String.format("[%s] App not found", logId));
            return new HashMap<>();
        }

        // Only the exact value "Y" counts as disabled; null or any other value passes.
        if (StringUtils.equals(app.getString("disabled"), "Y")) {
            mf.addError(lf.localize("APP_NOT_AUTHORIZED"));
            logger.error(String.format("[%s] App is disabled", logId));
            return new HashMap<>();
        }

        logger.debug(String.format("[%s] App validated", logId));

        return new HashMap<>();
    }

    /**
     * Follows the same paging and total-count pattern as findApps, over the AppVersionDetail
     * entity sorted by versionSeqId by default, with rows returned under versionList.
     */
    public Map<String, Object> findAppVersions(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();
        UserFacade uf = ec.getUser();

        Integer pageIndex = (Integer) cs.getOrDefault("pageIndex", 0);
        Integer pageSize = (Integer) cs.getOrDefault("pageSize", 10);
        String orderByField = (String) cs.getOrDefault("orderByField", "versionSeqId");

        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        logger.debug(String.format("[%s] Finding app versions ...", logId));
        logger.debug(String.format("[%s] \tParam pageIndex=%s", logId, pageIndex));
        logger.debug(String.format("[%s] \tParam pageSize=%s", logId, pageSize));
        logger.debug(String.format("[%s] \tParam orderByField=%s", logId, orderByField));

        List<Map<String, Object>> versionList = new ArrayList<>();
        EntityList appVersions = ef.find("commons.server.AppVersionDetail")
                .offset(pageIndex, pageSize)
                .limit(pageSize)
                .orderBy(orderByField)
                .searchFormMap(cs, null, null, null, false)
                .list();

        for (EntityValue appVersion : appVersions) {
            versionList.add(appVersion.getMap());
        }

        long totalRows = ef.find("commons.server.AppVersionDetail")
                .searchFormMap(cs, null, null, null, false)
                .count();

        logger.debug(String.format("[%s] Found %d app versions in %d milliseconds", logId, versionList.size(), System.currentTimeMillis() - startTimeMillis));

        // Results

        Map<String, Object> outParams = new HashMap<>();
        outParams.put("totalRows", totalRows);
        outParams.put("versionList", versionList);

        return outParams;
    }

    /**
     * Returns the branding row for appId under appBranding, or an empty map with no error when the
     * app has no branding row.
     */
    public Map<String, Object> findAppBranding(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        EntityFacade ef = ec.getEntity();
        ServiceFacade sf = ec.getService();
        UserFacade uf = ec.getUser();
        ResourceFacade rf = ec.getResource();

        String appId = (String) cs.getOrDefault("appId", null);

        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        logger.debug(String.format("[%s] Finding app branding ...", logId));
        logger.debug(String.format("[%s] \tParam appId=%s", logId, appId));

        EntityFacadeImpl efi = (EntityFacadeImpl) ef;
        // Selects every field of the entity except the audit columns, so creation and user ids
        // never reach the caller; the names are copied into an ArrayList so that removeAll can
        // change the list.
        List<String> fieldNames = new ArrayList<>(efi.getEntityDefinition("commons.server.AppBranding").getAllFieldNames());
        fieldNames.removeAll(Arrays.asList("creationDate", "inputUserId", "updateUserId"));

        EntityValue appBranding = ef.find("commons.server.AppBranding")
                .selectFields(fieldNames)
                .condition("appId", appId)
                .one();

        if (appBranding == null) {
            return new HashMap<>();
        }

        Map<String, Object> appBrandingMap = appBranding.getMap();
        // The three stored image locations are replaced by boolean flags, e.g. logoAvailable is
        // true when logoLocation is set. A caller learns only whether each image exists, and gets
        // its content through downloadAppBrandingResource rather than from the location itself.
        appBrandingMap.put("loginBackgroundAvailable", appBranding.get("loginBackgroundLocation") != null);
        appBrandingMap.put("loginLogoAvailable", appBranding.get("loginLogoLocation") != null);
        appBrandingMap.put("logoAvailable", appBranding.get("logoLocation") != null);

        appBrandingMap.remove("loginBackgroundLocation");
        appBrandingMap.remove("loginLogoLocation");
        appBrandingMap.remove("logoLocation");

        logger.debug(String.format("[%s] Found app branding in %d milliseconds", logId, System.currentTimeMillis() - startTimeMillis));

        // Results

        Map<String, Object> outParams = new HashMap<>();
        outParams.put("appBranding", appBrandingMap);

        return outParams;
    }

    /**
     * Writes the branding colours and login logo settings for appId, then stores any uploaded
     * images and records their locations. On success it adds a message and returns appId; an
     * unknown app yields APP_NOT_FOUND and an empty map before anything is written.
     */
    public Map<String, Object> updateAppBranding(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        UserFacade uf = ec.getUser();
        ServiceFacade sf = ec.getService();

        String appId = (String) cs.getOrDefault("appId", null);
        // An omitted value keeps the stored one; its default applies only where none is stored.
        EntityValue storedBranding = ef.find("commons.server.AppBranding").condition("appId", appId).one();
        Map<String, Object> stored = storedBranding == null ? new HashMap<>() : storedBranding.getMap();
        // Example: if the request omits primaryColor and the row already holds a colour, that
        // stored colour is sent back unchanged; with no stored row, "#97C626" is sent.
        String primaryColor = (String) cs.getOrDefault("primaryColor", ObjectUtils.defaultIfNull(stored.get("primaryColor"), "#97C626"));
        String successColor = (String) cs.getOrDefault("successColor", ObjectUtils.defaultIfNull(stored.get("successColor"), "#28C76F"));
        String dangerColor = (String) cs.getOrDefault("dangerColor", ObjectUtils.defaultIfNull(stored.get("dangerColor"), "#EA5455"));
        String warningColor = (String) cs.getOrDefault("warningColor", ObjectUtils.defaultIfNull(stored.get("warningColor"), "#FF9F43"));
        String darkColor = (String) cs.getOrDefault("darkColor", ObjectUtils.defaultIfNull(stored.get("darkColor"), "#1E1E1E"));
        String titleColor = (String) cs.getOrDefault("titleColor", ObjectUtils.defaultIfNull(stored.get("titleColor"), "#97C626"));
        String loginBackgroundPosition = (String) cs.getOrDefault("loginBackgroundPosition", ObjectUtils.defaultIfNull(stored.get("loginBackgroundPosition"), "center center"));
        String loginLogoBackgroundColor = (String) cs.getOrDefault("loginLogoBackgroundColor", ObjectUtils.defaultIfNull(stored.get("loginLogoBackgroundColor"), "#777777"));
        // The stored value is read through Number so any numeric type converts via intValue; a
        // stored 200 yields Integer 200, and no stored value yields 150.
        Integer loginLogoSize = (Integer) cs.getOrDefault("loginLogoSize", ObjectUtils.defaultIfNull((Number) stored.get("loginLogoSize"), 150).intValue());

        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        logger.debug(String.format("[%s] Updating app branding ...", logId));
        logger.debug(String.format("[%s] \tParam appId=%s", logId, appId));
        logger.debug(String.format("[%s] \tParam primaryColor=%s", logId, primaryColor));
        logger.debug(String.format("[%s] \tParam successColor=%s", logId, successColor));
        logger.debug(String.format("[%s] \tParam dangerColor=%s", logId, dangerColor));
        logger.debug(String.format("[%s] \tParam warningColor=%s", logId, warningColor));
        logger.debug(String.format("[%s] \tParam darkColor=%s", logId, darkColor));
        logger.debug(String.format("[%s] \tParam titleColor=%s", logId, titleColor));
        logger.debug(String.format("[%s] \tParam loginBackgroundPosition=%s", logId, loginBackgroundPosition));
        logger.debug(String.format("[%s] \tParam loginLogoBackgroundColor=%s", logId, loginLogoBackgroundColor));
        logger.debug(String.format("[%s] \tParam loginLogoSize=%s", logId, loginLogoSize));

        EntityValue app = ef.find("commons.server.App")
                .condition("appId", appId)
                .one();

        if (app == null) {
            mf.addError(lf.localize("APP_NOT_FOUND"));
            logger.error(String.format("[%s] App %s was not found", logId, appId));
            return new HashMap<>();
        }

        // This first update sends every field, so all colours and sizes are rewritten even when
        // the request changed only one; updateUserId is set here and not in the later per-image
        // updates.
        sf.sync().name("update#commons.server.AppBranding")
                .parameter("appId", appId)
                .parameter("primaryColor", primaryColor)
                .parameter("successColor", successColor)
                .parameter("dangerColor", dangerColor)
                .parameter("warningColor", warningColor)
                .parameter("darkColor", darkColor)
                .parameter("titleColor", titleColor)
                .parameter("loginBackgroundPosition", loginBackgroundPosition)
                .parameter("loginLogoBackgroundColor", loginLogoBackgroundColor)
                .parameter("loginLogoSize", loginLogoSize)
                .parameter("updateUserId", uf.getUserId())
                .call();

        // Each of the three uploads is handled alone in the same way; a missing, empty or unusably
        // named file leaves that image's stored location unchanged.
        FileItem loginBackgroundFile = ContextUtil.getFileItem(ec, "loginBackgroundFile");

        if (loginBackgroundFile != null && loginBackgroundFile.getSize() > 0 && getBaseFileName(loginBackgroundFile.getName()) != null) {

            // Recomputed from the same name checked in the condition above, so it is not null
            // here.
            String fileName = getBaseFileName(loginBackgroundFile.getName());

            String contentLocation = String.format("dbresource://commons/app/%s/branding/%s", appId, fileName);

            // Save

            sf.sync().name("commons.basic.BasicServices.save#ContentFile")
                    .parameter("contentFileParameter", "loginBackgroundFile")
                    .parameter("contentLocation", contentLocation)
                    .call();

            // Update

            sf.sync().name("update#commons.server.AppBranding")
                    .parameter("appId", appId)
                    .parameter("loginBackgroundLocation", contentLocation)
                    .call();
        }

        FileItem loginLogoFile = ContextUtil.getFileItem(ec, "loginLogoFile");

        // Same steps as the login background upload, using the loginLogoFile request parameter and
        // the loginLogoLocation field.
        if (loginLogoFile != null && loginLogoFile.getSize() > 0 && getBaseFileName(loginLogoFile.getName()) != null) {

            String fileName = getBaseFileName(loginLogoFile.getName());

            String contentLocation = String.format("dbresource://commons/app/%s/branding/%s", appId, fileName);

            // Save

            sf.sync().name("commons.basic.BasicServices.save#ContentFile")
                    .parameter("contentFileParameter", "loginLogoFile")
                    .parameter("contentLocation", contentLocation)
                    .call();

            // Update

            sf.sync().name("update#commons.server.AppBranding")
                    .parameter("appId", appId)
                    .parameter("loginLogoLocation", contentLocation)
                    .call();
        }

        FileItem logoFile = ContextUtil.getFileItem(ec, "logoFile");

        // Same steps again, using the logoFile request parameter and the logoLocation field.
        if (logoFile != null && logoFile.getSize() > 0 && getBaseFileName(logoFile.getName()) != null) {

            String fileName = getBaseFileName(logoFile.getName());

            String contentLocation = String.format("dbresource://commons/app/%s/branding/%s", appId, fileName);

            // Save

            sf.sync().name("commons.basic.BasicServices.save#ContentFile")
                    .parameter("contentFileParameter", "logoFile")
                    .parameter("contentLocation", contentLocation)
                    .call();

            // Update

            sf.sync().name("update#commons.server.AppBranding")
                    .parameter("appId", appId)
                    .parameter("logoLocation", contentLocation)
                    .call();
        }

        logger.debug(String.format("[%s] App branding %s updated in %d milliseconds", logId, appId, System.currentTimeMillis() - startTimeMillis));
        
        // Added whether or not any image was uploaded; the field update alone completes the call.
        mf.addMessage(lf.localize("APP_BRANDING_UPDATED_SUCCESSFULLY"));

        // Results

        Map<String, Object> outParams = new HashMap<>();
        outParams.put("appId", appId);

        return outParams;
    }

    /**
     * Unlinks one branding image by setting the named location field to null. A missing app adds
     * APP_NOT_FOUND, while a missing branding row or a resourceField outside the three location
     * fields returns silently. Only the field is cleared; no call here removes the content saved
     * at that location.
     */
    public void deleteAppBrandingResource(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        UserFacade uf = ec.getUser();
        ResourceFacade rf = ec.getResource();
        ServiceFacade sf = ec.getService();

        WebFacade wf = ec.getWeb();

        String appId = (String) cs.getOrDefault("appId", null);
        String resourceField = (String) cs.getOrDefault("resourceField", null);

        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        logger.debug(String.format("[%s] Deleting app branding resource ...", logId));
        logger.debug(String.format("[%s] \tParam appId=%s", logId, appId));
        logger.debug(String.format("[%s] \tParam resourceField=%s", logId, resourceField));

        EntityValue app = ef.find("commons.server.App")
                .condition("appId", appId)
                .one();

        if (app == null) {
            mf.addError(lf.localize("APP_NOT_FOUND"));
            logger.error(String.format("[%s] App %s was not found", logId, appId));
            return;
        }

        EntityValue branding = ef.find("commons.server.AppBranding")
                .condition("appId", appId)
                .one();

        if (branding == null) {
            return;
        }

        // Only the three resource location fields are cleared here.
        if (!Arrays.asList("loginBackgroundLocation", "loginLogoLocation", "logoLocation").contains(resourceField)) {
            return;
        }

        // Update

        sf.sync().name("update#commons.server.AppBranding")
                .parameter("appId", appId)
                .parameter(resourceField, null)
                .parameter("updateUserId", uf.getUserId())
                .call();

        logger.debug(String.format("[%s] App branding %s resource field %s deleted in %d milliseconds", logId, appId, resourceField, System.currentTimeMillis() - startTimeMillis));
    }

    /**
     * Sends the content stored at the location held in the branding field named by resourceField
     * as the web response, e.g. resourceField logoLocation sends the stored logo. This is how
     * findAppBranding's availability flags lead to actual image content.
     */
    public void downloadAppBrandingResource(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        MessageFacade mf = ec.getMessage();
        L10nFacade lf = ec.getL10n();
        EntityFacade ef = ec.getEntity();
        UserFacade uf = ec.getUser();
        ResourceFacade rf = ec.getResource();

        WebFacade wf = ec.getWeb();

        String appId = (String) cs.getOrDefault("appId", null);
        String resourceField = (String) cs.getOrDefault("resourceField", null);

        long startTimeMillis = System.currentTimeMillis();
        String logId = ContextUtil.getLogId(ec);

        logger.debug(String.format("[%s] Downloading app branding resource ...", logId));
        logger.debug(String.format("[%s] \tParam appId=%s", logId, appId));
        logger.debug(String.format("[%s] \tParam resourceField=%s", logId, resourceField));

        // Without a web facade, as when the service runs outside an HTTP request, there is no
        // response to write, so it returns before any lookup.
        if (wf == null) {
            logger.debug(String.format("[%s] Web facade not found", logId));
            return;
        }

        EntityValue app = ef.find("commons.server.App")
                .condition("appId", appId)
                .one();

        if (app == null) {
            mf.addError(lf.localize("APP_NOT_FOUND"));
            logger.error(String.format("[%s] App %s was not found", logId, appId));
            return;
        }

        EntityValue branding = ef.find("commons.server.AppBranding")
                .condition("appId", appId)
                .one();

        // A missing branding row ends the call with no error message and no response written.
        if (branding == null) {
            return;
        }

        wf.sendResourceResponse(branding.getString(resourceField));

        logger.debug(String.format("[%s] App branding %s resource field %s downloaded in %d milliseconds", logId, appId, resourceField, System.currentTimeMillis() - startTimeMillis));
    }
}
