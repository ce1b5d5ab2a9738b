/*
 * Tests app lookup and validation, plus a branding flow: an uploaded logo is stored, reported as
 * available, downloaded back and deleted. Seed data has an enabled app and a disabled app, each
 * with versions, and one branding row. The branding test puts a WebFacade on ec that carries the
 * upload in its request parameters and collects downloaded bytes in its response. That facade must
 * be set before the branding services run.
 */
package com.zalnetor.commons.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetor.commons.ServiceTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.moqui.context.WebFacade;

class AppServiceTest extends ServiceTestSupport {

    @BeforeEach
    void data() throws Exception {
        load("<commons.server.App appId='PORTAL' appName='Portal' disabled='N'/>"
                + "<commons.server.App appId='LEGACY' appName='Legacy' disabled='Y'/>"
                + "<commons.server.AppVersion appId='PORTAL' versionSeqId='01' versionName='1.0'/>"
                + "<commons.server.AppVersion appId='PORTAL' versionSeqId='02' versionName='1.1'/>"
                + "<commons.server.AppVersion appId='LEGACY' versionSeqId='01' versionName='0.9'/>"
                + "<commons.server.AppBranding appId='PORTAL' primaryColor='#000000' inputUserId='admin'/>");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> branding() {
        // Unwraps the appBranding map returned for PORTAL.
        return (Map<String, Object>) call("commons.server.ServerServices.find#AppBranding", "appId", "PORTAL").get("appBranding");
    }

    @Test
    void findAppsAndVersions() {
        Map<String, Object> apps = call("commons.server.ServerServices.find#Apps", "disabled", "N");
        // Only PORTAL has disabled N, so it is the one row counted.
        assertEquals(1L, apps.get("totalRows"));
        assertEquals(List.of("PORTAL"), column(apps.get("appList"), "appId"));
        // The leading minus sorts descending, so versionSeqId 02 comes before 01. LEGACY's version
        // is excluded by appId, and each row carries its app's appName.
        Map<String, Object> versions = call("commons.server.ServerServices.find#AppVersions", "appId", "PORTAL", "orderByField", "-versionSeqId");
        assertEquals(2L, versions.get("totalRows"));
        assertEquals(List.of("1.1", "1.0"), column(versions.get("versionList"), "versionName"));
        assertEquals(List.of("Portal", "Portal"), column(versions.get("versionList"), "appName"));
    }

    @Test
    void validateApp() {
        call("commons.server.ServerServices.validate#App", "appId", "PORTAL");
        assertTrue(errors().isEmpty());
        call("commons.server.ServerServices.validate#App", "appId", "LEGACY");
        // A disabled app gets APP_NOT_AUTHORIZED, while an unknown id gets APP_NOT_FOUND.
        assertEquals(List.of(localize("APP_NOT_AUTHORIZED")), errors());
        ec.getMessage().clearAll();
        call("commons.server.ServerServices.validate#App", "appId", "NOPE");
        assertEquals(List.of(localize("APP_NOT_FOUND")), errors());
    }

    @Test
    void brandingUploadedThenDownloaded() throws Exception {
        byte[] logo = "PNG logo bytes".getBytes(StandardCharsets.UTF_8);
        // The stored location checked below ends in logo.png, so only the file name of this client
        // path is kept.
        FileItem logoFile = fileItem("logoFile", "C:\\images\\logo.png", logo);
        WebFacade web = new WebFacade(ec);
        web.getRequestParameters().put("logoFile", logoFile);
        ec.setWebFacade(web);
        Map<String, Object> before = branding();
        // The branding result reports availability flags rather than locations and leaves out
        // inputUserId.
        assertEquals(false, before.get("logoAvailable"));
        assertFalse(before.containsKey("inputUserId"));

        // loginLogoSize is passed as the Integer 200; it is read back below as the Long 200L.
        call("commons.server.ServerServices.update#AppBranding", "appId", "PORTAL", "primaryColor", "#112233",
                "loginLogoSize", 200, "logoFile", logoFile);
        assertEquals(List.of(localize("APP_BRANDING_UPDATED_SUCCESSFULLY")), ec.getMessage().getMessages());
        // The file is stored under a dbresource path built from the appId, a branding folder and
        // the file name.
        assertEquals("dbresource://commons/app/PORTAL/branding/logo.png", ec.getEntity().find("commons.server.AppBranding")
                .condition("appId", "PORTAL").one().getString("logoLocation"));
        Map<String, Object> after = branding();
        assertEquals("#112233", after.get("primaryColor"));
        assertEquals(200L, after.get("loginLogoSize"));
        assertEquals(List.of(true, false, false), List.of(after.get("logoAvailable"), after.get("loginLogoAvailable"),
                after.get("loginBackgroundAvailable")));
        // The stored location itself is never returned to the caller, only the availability flag.
        assertFalse(after.containsKey("logoLocation"));

        // An update that names only titleColor leaves the earlier primaryColor and loginLogoSize
        // in place.
        call("commons.server.ServerServices.update#AppBranding", "appId", "PORTAL", "titleColor", "#445566");
        Map<String, Object> kept = branding();
        assertEquals(List.of("#112233", 200L, "#445566"), List.of(kept.get("primaryColor"), kept.get("loginLogoSize"), kept.get("titleColor")));

        // resourceField names which location field to serve. The file's bytes are written to the
        // web facade's response.
        call("commons.server.ServerServices.download#AppBrandingResource", "appId", "PORTAL", "resourceField", "logoLocation");
        assertArrayEquals(logo, web.getResponseBytes());

        // Deleting the resource makes logoAvailable false again.
        call("commons.server.ServerServices.delete#AppBrandingResource", "appId", "PORTAL", "resourceField", "logoLocation");
        assertEquals(false, branding().get("logoAvailable"));
        assertTrue(errors().isEmpty());
    }

    @Test
    void brandingOfUnknownAppIsRefused() {
        // Both update and delete check that the app exists before doing anything else.
        call("commons.server.ServerServices.update#AppBranding", "appId", "NOPE");
        assertEquals(List.of(localize("APP_NOT_FOUND")), errors());
        ec.getMessage().clearAll();
        call("commons.server.ServerServices.delete#AppBrandingResource", "appId", "NOPE", "resourceField", "logoLocation");
        assertEquals(List.of(localize("APP_NOT_FOUND")), errors());
        ec.getMessage().clearAll();
        // LEGACY is disabled and has no branding row, and its lookup returns an empty map.
        assertTrue(call("commons.server.ServerServices.find#AppBranding", "appId", "LEGACY").isEmpty());
    }
}
