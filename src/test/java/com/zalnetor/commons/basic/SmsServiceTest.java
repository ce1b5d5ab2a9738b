package com.zalnetor.commons.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetor.commons.ServiceTestSupport;
import com.zalnetor.commons.basic.util.GrabFocusSender;
import com.zalnetor.commons.basic.util.SmsVariantSender;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import smsgateway.SmsGateway;

class SmsServiceTest extends ServiceTestSupport {

    private SmsGateway gateway;

    @BeforeEach
    void startGateway() throws Exception {
        gateway = new SmsGateway(0, "sms-user", "sms-pass");
    }

    @AfterEach
    void stopGateway() {
        gateway.stop();
    }

    @Test
    void smsVariantSender() {
        assertTrue(new SmsVariantSender(gateway.getUrl(), "sms-user", "sms-pass").sendSms("Shop", "971500000001", "Hello & bye"));
        assertEquals(List.of("Shop", "971500000001", "Hello & bye"), List.of(gateway.getMessages().get(0).get("sender"),
                gateway.getMessages().get(0).get("recipient"), gateway.getMessages().get(0).get("message")));
        assertFalse(new SmsVariantSender(gateway.getUrl(), "sms-user", "wrong").sendSms("Shop", "971500000001", "x"));
        assertTrue(new SmsVariantSender().sendSms("Shop", "971500000001", "x"));
        assertEquals(1, gateway.getMessages().size());
    }

    @Test
    void grabFocusSender() {
        assertTrue(new GrabFocusSender(gateway.getUrl(), "sms-user", "sms-pass").sendSms("Shop", "971500000002", "Grüße",
                null, null, null, null, "true", null, null));
        assertEquals(List.of("971500000002", "Grüße", "true"), List.of(gateway.getMessages().get(0).get("recipients"),
                gateway.getMessages().get(0).get("body"), gateway.getMessages().get(0).get("urgent")));
        assertFalse(new GrabFocusSender(gateway.getUrl(), "other", "sms-pass").sendSms("Shop", "1", "x", null, null, null, null, null, null, null));
        assertTrue(new GrabFocusSender().sendSms("Shop", "1", "x", null, null, null, null, null, null, null));
        assertEquals(1, gateway.getMessages().size());
    }

    @Test
    void smsServicesSendThroughConfiguredGateway() throws Exception {
        assertEquals(true, call("commons.basic.BasicServices.send#GrabFocusSms", "mobileNumber", "1", "message", "dev").get("sent"));
        assertTrue(gateway.getMessages().isEmpty());
        load("<commons.server.Configuration configurationId='SMS_SERVER_URL' definedValue='" + gateway.getUrl() + "'/>"
                + "<commons.server.Configuration configurationId='SMS_USERNAME' definedValue='sms-user'/>"
                + "<commons.server.Configuration configurationId='SMS_PASSWORD' definedValue='sms-pass'/>");
        assertEquals(true, call("commons.basic.BasicServices.send#GrabFocusSms", "mobileNumber", "2", "message", "post").get("sent"));
        assertEquals(true, call("commons.basic.BasicServices.send#SmsVariantSms", "mobileNumber", "3", "message", "get").get("sent"));
        assertEquals(List.of("Commons", "Commons"), List.of(gateway.getMessages().get(0).get("sender"), gateway.getMessages().get(1).get("sender")));
        load("<commons.server.Configuration configurationId='SMS_PASSWORD' definedValue='changed'/>");
        assertEquals(false, call("commons.basic.BasicServices.send#SmsVariantSms", "mobileNumber", "4", "message", "refused").get("sent"));
    }
}
