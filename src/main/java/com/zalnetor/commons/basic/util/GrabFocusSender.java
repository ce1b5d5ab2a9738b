/*
 * Sends an SMS through an HTTP gateway by posting a UTF-8 form that carries the account
 * credentials, the sender, the recipients, the body and seven optional delivery fields. The fields
 * hold the gateway settings and a developerMode switch that the constructors set: the no-argument
 * constructor turns it on and the three-argument one turns it off. In developer mode sendSms only
 * logs the sender, recipients and text and reports success without any network call. Otherwise
 * each call opens and closes its own default HttpClient, so no connection outlives a call.
 */
package com.zalnetor.commons.basic.util;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrabFocusSender {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * These settings are read afresh on each sendSms call, so setters may change them between
     * calls. The credentials travel as form fields in the body, not as HTTP authentication.
     */
    private String username;
    private String password;
    private String serverUrl;
    private boolean developerMode;

    /**
     * Starts in developer mode with no server or credentials. If developer mode is later turned
     * off while serverUrl is still null, new HttpPost throws NullPointerException inside the try;
     * it is caught, so sendSms returns false.
     */
    public GrabFocusSender() {
        this.developerMode = true;
    }

    public GrabFocusSender(String serverUrl, String username, String password) {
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

    /**
     * Returns true only when the server answers HTTP 200 with an SV_CODE header of "1000". Any
     * other status or any exception, including a missing header, gives false. The optional
     * arguments are forwarded exactly as given.
     */
    public boolean sendSms(String sourceAddress, String recipients, String message,
                           String defaultMsgId, String validityPeriod, String scheduleDeliveryDate, String scheduleDate,
                           String urgent, String deliveryReportRequired, String optionalParameterList) {

        // Checked before any field is used, so developer mode works with no server or credentials
        // set.
        if (developerMode) {
            logger.info(String.format("[GrabFocusSender] %s > %s: %s", sourceAddress, recipients, message));
            return true;
        }

        String svCode = null;

        try {
            HttpPost req = new HttpPost(serverUrl);
            ArrayList<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("sender", sourceAddress));
            params.add(new BasicNameValuePair("recipients", recipients));
            params.add(new BasicNameValuePair("body", message));

            // The optional fields are always added, even when null, because BasicNameValuePair
            // accepts a null value.
            params.add(new BasicNameValuePair("defaultMsgId", defaultMsgId));
            params.add(new BasicNameValuePair("validityPeriod", validityPeriod));
            params.add(new BasicNameValuePair("scheduleDeliveryDate", scheduleDeliveryDate));
            params.add(new BasicNameValuePair("scheduleDate", scheduleDate));

            params.add(new BasicNameValuePair("urgent", urgent));
            params.add(new BasicNameValuePair("deliveryReportRequired", deliveryReportRequired));
            params.add(new BasicNameValuePair("optionalParameterList", optionalParameterList));

            // Form-encoded with UTF-8, so non-ASCII message text is sent as percent-encoded UTF-8
            // bytes.
            req.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            logger.info("Sending sms ...");

            // The client and the response are closed on every path, which releases the connection.
            try (CloseableHttpClient client = HttpClients.createDefault();
                    CloseableHttpResponse resp = client.execute(req)) {
                StatusLine status = resp.getStatusLine();

                logger.info(String.format("Got status code=%s", status.getStatusCode()));

                // Any status other than 200 returns false at once, and leaving the
                // try-with-resources block still closes the response and client.
                switch (status.getStatusCode()) {
                    case HttpStatus.SC_OK:
                        svCode = resp.getFirstHeader("SV_CODE").getValue();
                        break;
                    default:
                        return false;
                }
            }

        } catch (Exception e) {
            // The exception is logged with its stack trace and not rethrown. An exception raised
            // before the header value is read leaves svCode null, so the call returns false.
            logger.error(String.format("An error occurred while sending SMS: %s", e.getMessage()), e);
        }

        return svCode != null && svCode.equals("1000");
    }
}
