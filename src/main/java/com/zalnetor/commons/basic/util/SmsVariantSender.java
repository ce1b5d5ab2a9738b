/*
 * Sends an SMS by HTTP GET, putting the credentials, sender, one recipient number and the message
 * into the query string of the gateway URL. The no-argument constructor enables developerMode, in
 * which sendSms only logs the message and returns true; the three-argument constructor disables
 * it. Each real send opens its own default client and closes it after the call. Success requires
 * status 200 with an SV_CODE header of 1000, and any other status, a missing header or an
 * exception gives false.
 */
package com.zalnetor.commons.basic.util;

import java.net.URI;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsVariantSender {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private String username;
    private String password;
    private String serverUrl;
    private boolean developerMode;

    public SmsVariantSender() {
        this.developerMode = true;
    }

    public SmsVariantSender(String serverUrl, String username, String password) {
        this.serverUrl = serverUrl;
        this.username = username;
        this.password = password;
        this.developerMode = false;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public boolean isDeveloperMode() {
        return developerMode;
    }

    public void setDeveloperMode(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public boolean sendSms(String sourceAddress, String mobileNumber, String message) {

        // Checked first, so developer mode needs no server URL or credentials.
        if (developerMode) {
            logger.info(String.format("[SmsVariantSender] %s > %s: %s", sourceAddress, mobileNumber, message));
            return true;
        }

        String svCode = null;

        try {
            HttpGet req = new HttpGet(serverUrl);
            ArrayList<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("sender", sourceAddress));
            params.add(new BasicNameValuePair("recipient", mobileNumber));
            params.add(new BasicNameValuePair("message", message));

            // URIBuilder keeps any query already in serverUrl and appends these five parameters
            // after it, percent-encoding their values.
            URI uri = new URIBuilder(req.getURI())
                    .addParameters(params)
                    .build();

            req.setURI(uri);

            logger.info("Sending sms ...");

            // The client and the response are closed on every path, which releases the connection.
            try (CloseableHttpClient client = HttpClients.createDefault();
                    CloseableHttpResponse resp = client.execute(req)) {
                StatusLine status = resp.getStatusLine();

                logger.info(String.format("Got status code: %s", status.getStatusCode()));

                // A non-200 status returns false at once; the try-with-resources block still
                // closes the response and client.
                if (status.getStatusCode() != HttpStatus.SC_OK) {
                    return false;
                }

                // A missing SV_CODE header makes getFirstHeader return null, and the resulting
                // NullPointerException is caught below, which gives false.
                svCode = resp.getFirstHeader("SV_CODE").getValue();

                logger.debug(String.format("Got response code: %s", svCode));
            }

        } catch (Exception e) {
            // The exception is logged with its stack trace and swallowed; any failure before the
            // header is read leaves svCode null.
            logger.error(String.format("An error occurred while sending SMS: %s", e.getMessage()), e);
        }

        // StringUtils.equals is null-safe, so a null svCode compares unequal instead of throwing.
        return StringUtils.equals(svCode, "1000");
    }
}
