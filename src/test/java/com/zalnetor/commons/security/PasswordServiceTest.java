/*
 * Covers password services for a logged-in user. It generates a random password, checks the
 * current password against a stored SHA-256 hash and salt, and issues and validates a one-time
 * password sent by SMS and email. A local SmsGateway runs for each test, and its URL is stored as
 * configuration, so messages sent to it can be read back. It is stopped after each test. The
 * user's primary email and phone contact mechs seeded here are where the one-time password goes.
 */
package com.zalnetor.commons.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetor.commons.ServiceTestSupport;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.shiro.crypto.hash.Sha256Hash;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.moqui.entity.EntityValue;
import smsgateway.SmsGateway;

class PasswordServiceTest extends ServiceTestSupport {

    private SmsGateway gateway;

    @BeforeEach
    void data() throws Exception {
        gateway = new SmsGateway(0, "sms-user", "sms-pass");
        // currentPassword holds the hex SHA-256 hash of the plain password with the salt, which is
        // what validate#Password compares against.
        load("<moqui.security.UserAccount userId='U1' username='alice' partyId='P1' passwordHashType='SHA-256' passwordSalt='pepper'"
                + " currentPassword='" + new Sha256Hash("s3cret!", "pepper").toHex() + "'/>"
                + "<mantle.party.contact.ContactMech contactMechId='CM1' contactMechTypeEnumId='CmtEmailAddress' infoString='alice@example.com'/>"
                + "<mantle.party.contact.ContactMech contactMechId='CM2' contactMechTypeEnumId='CmtTelecomNumber'/>"
                + "<mantle.party.contact.TelecomNumber contactMechId='CM2' countryCode='971' areaCode='50' contactNumber='1234567'/>"
                + "<mantle.party.contact.PartyContactMech partyId='P1' contactMechId='CM1' contactMechPurposeId='EmailPrimary' fromDate='2020-01-01'/>"
                + "<mantle.party.contact.PartyContactMech partyId='P1' contactMechId='CM2' contactMechPurposeId='PhonePrimary' fromDate='2020-01-01'/>"
                + "<commons.server.Configuration configurationId='SMS_SERVER_URL' definedValue='" + gateway.getUrl() + "'/>"
                + "<commons.server.Configuration configurationId='SMS_USERNAME' definedValue='sms-user'/>"
                + "<commons.server.Configuration configurationId='SMS_PASSWORD' definedValue='sms-pass'/>");
        ec.getUser().internalLoginUser("alice");
    }

    @AfterEach
    void stopGateway() {
        gateway.stop();
    }

    @Test
    void generatePasswordMeetsSettings() {
        String password = (String) call("commons.security.SecurityServices.generate#Password").get("password");
        // The test expects 8 characters, at least one digit and at least one character from !@#*-.
        assertEquals(8, password.length());
        assertTrue(password.matches("(?=.*[0-9])(?=.*[!@#*-])[0-9!@#*\\-A-Za-z]+"), password);
    }

    @Test
    void validatePassword() {
        call("commons.security.SecurityServices.validate#Password", "password", "s3cret!");
        assertTrue(errors().isEmpty());
        // Each pair is an input and the localized error key expected for it. A blank password
        // counts as missing.
        for (Object[] refused : new Object[][]{{"wrong", "PASSWORD_INCORRECT"}, {" ", "PASSWORD_REQUIRED"}}) {
            call("commons.security.SecurityServices.validate#Password", "password", refused[0]);
            assertEquals(List.of(localize((String) refused[1])), errors());
            ec.getMessage().clearAll();
        }
        // ec is replaced with a context obtained from ecfi. The test expects that context to have
        // no user, so even the right password gives USER_NOT_FOUND.
        ec = ecfi.getExecutionContext();
        call("commons.security.SecurityServices.validate#Password", "password", "s3cret!");
        assertEquals(List.of(localize("USER_NOT_FOUND")), errors());
    }

    /**
     * Clears messages first, so the returned text comes only from this call. null means the
     * password was accepted.
     */
    private String validateOneTimePassword(String password) {
        ec.getMessage().clearAll();
        call("commons.security.SecurityServices.validate#OneTimePassword", "sourceAppId", "PORTAL", "password", password);
        return errors().isEmpty() ? null : errors().get(0);
    }

    /**
     * Puts userId U1 and appId PORTAL in front of the given name and value pairs and calls the
     * entity update on the stored one-time password. This lets the test force its attempt count
     * and validity.
     */
    private void updateOneTimePassword(Object... namesAndValues) {
        ec.getMessage().clearAll();
        Object[] parameters = new Object[namesAndValues.length + 4];
        System.arraycopy(new Object[]{"userId", "U1", "appId", "PORTAL"}, 0, parameters, 0, 4);
        System.arraycopy(namesAndValues, 0, parameters, 4, namesAndValues.length);
        call("update#commons.security.OneTimePassword", parameters);
    }

    @Test
    void oneTimePasswordSentThenValidated() {
        // Before any one-time password is generated, validation reports not found.
        assertEquals(localize("PASSWORD_NOT_FOUND"), validateOneTimePassword("123456"));
        ec.getMessage().clearAll();
        call("commons.security.SecurityServices.generate#OneTimePassword", "sourceAppId", "PORTAL", "sendSms", true);
        assertTrue(errors().isEmpty());

        Map<String, String> sms = gateway.getMessages().get(0);
        // The recipient is the country code, area code and number joined with no separators.
        assertEquals("971501234567", sms.get("recipient"));
        // The six-digit code is taken from the SMS text and must also appear in the body of the
        // email sent with the COM_OTP template.
        Matcher code = Pattern.compile("password is (\\d{6})\\. It is valid for 5 minutes").matcher(sms.get("message"));
        assertTrue(code.find(), sms.get("message"));
        EntityValue email = rows("moqui.basic.email.EmailMessage").getFirst();
        assertEquals(List.of("COM_OTP", "alice@example.com"), List.of(email.getString("emailTemplateId"), email.getString("toAddresses")));
        assertTrue(email.getString("body").contains(code.group(1)));

        assertEquals(localize("PASSWORD_INCORRECT"), validateOneTimePassword("x" + code.group(1)));
        assertEquals(localize("PASSWORD_INCORRECT"), validateOneTimePassword("y" + code.group(1)));
        // Each wrong guess adds one to validationAttempts.
        assertEquals(2L, rows("commons.security.OneTimePassword").getFirst().getLong("validationAttempts"));
        // At 3 attempts the right code is refused as expired. A past validityDate does the same
        // once attempts are reset.
        updateOneTimePassword("validationAttempts", 3);
        assertEquals(localize("PASSWORD_EXPIRED"), validateOneTimePassword(code.group(1)));
        updateOneTimePassword("validationAttempts", 0, "validityDate", "2020-01-01 00:00:00");
        assertEquals(localize("PASSWORD_EXPIRED"), validateOneTimePassword(code.group(1)));

        // With a future validityDate the right code passes once. A second use reports not found,
        // so a one-time password cannot be reused.
        updateOneTimePassword("validationAttempts", 0, "validityDate", "2999-01-01 00:00:00");
        assertEquals(null, validateOneTimePassword(code.group(1)));
        assertEquals(localize("PASSWORD_NOT_FOUND"), validateOneTimePassword(code.group(1)));
        assertEquals(localize("PASSWORD_REQUIRED"), validateOneTimePassword(""));
    }
}
