/*
 * Tests the two SMS senders and the two SMS services against a local SmsGateway, started on a free
 * port before each test and stopped after it. The gateway accepts one username and password and
 * records each message it receives. Each sender is checked for a good send and a refused login. It
 * is also checked in developer mode, which reports success and sends nothing, and for closing its
 * HTTP connection after a reply. The service test shows Configuration rows taking effect between
 * calls.
 */
package com.zalnetor.commons.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetor.commons.ServiceTestSupport;
import com.zalnetor.commons.basic.util.GrabFocusSender;
import com.zalnetor.commons.basic.util.SmsVariantSender;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import smsgateway.SmsGateway;

class SmsServiceTest extends ServiceTestSupport {

    private SmsGateway gateway;

    @BeforeEach
    void startGateway() throws Exception {
        // Port 0 lets the gateway take a free port; getUrl gives the address to send to.
        gateway = new SmsGateway(0, "sms-user", "sms-pass");
    }

    @AfterEach
    void stopGateway() {
        gateway.stop();
    }

    @Test
    void smsVariantSender() throws Exception {
        // The recorded message still contains the ampersand, so the sender encodes the GET query
        // parameters.
        assertTrue(new SmsVariantSender(gateway.getUrl(), "sms-user", "sms-pass").sendSms("Shop", "971500000001", "Hello & bye"));
        assertEquals(List.of("Shop", "971500000001", "Hello & bye"), List.of(gateway.getMessages().get(0).get("sender"),
                gateway.getMessages().get(0).get("recipient"), gateway.getMessages().get(0).get("message")));
        // A wrong password makes sendSms return false, not throw.
        assertFalse(new SmsVariantSender(gateway.getUrl(), "sms-user", "wrong").sendSms("Shop", "971500000001", "x"));
        // With no URL the sender reports success without contacting the gateway, which is why one
        // message is recorded.
        assertTrue(new SmsVariantSender().sendSms("Shop", "971500000001", "x"));
        assertEquals(1, gateway.getMessages().size());

        // A reply with SV_CODE 1000 and an empty body counts as sent, and the sender must then
        // close the connection.
        assertTrue(closesConnection("HTTP/1.1 200 OK\r\nSV_CODE: 1000", url -> assertTrue(new SmsVariantSender(url, "u", "p").sendSms("Shop", "1", "x"))));
    }

    @Test
    void grabFocusSender() throws Exception {
        // Non-ASCII text in the POST form body arrives unchanged, and the fifth optional argument
        // arrives as urgent.
        assertTrue(new GrabFocusSender(gateway.getUrl(), "sms-user", "sms-pass").sendSms("Shop", "971500000002", "Grüße",
                null, null, null, null, "true", null, null));
        assertEquals(List.of("971500000002", "Grüße", "true"), List.of(gateway.getMessages().get(0).get("recipients"),
                gateway.getMessages().get(0).get("body"), gateway.getMessages().get(0).get("urgent")));
        // A wrong username is refused just like a wrong password.
        assertFalse(new GrabFocusSender(gateway.getUrl(), "other", "sms-pass").sendSms("Shop", "1", "x", null, null, null, null, null, null, null));
        assertTrue(new GrabFocusSender().sendSms("Shop", "1", "x", null, null, null, null, null, null, null));
        assertEquals(1, gateway.getMessages().size());

        assertTrue(closesConnection("HTTP/1.1 200 OK\r\nSV_CODE: 1000", url ->
                assertTrue(new GrabFocusSender(url, "u", "p").sendSms("Shop", "1", "x", null, null, null, null, null, null, null))));
        // Without the SV_CODE header a 200 reply is not a success, yet the connection must still
        // be closed.
        assertTrue(closesConnection("HTTP/1.1 200 OK", url ->
                assertFalse(new GrabFocusSender(url, "u", "p").sendSms("Shop", "1", "x", null, null, null, null, null, null, null))));
    }

    /**
     * Answers one request on a loopback socket with the given status line and headers, and tells
     * whether the sender closed the connection once it was done.
     */
    private static boolean closesConnection(String statusAndHeaders, Consumer<String> send) throws Exception {
        // The server listens only on loopback with a backlog of one, for the single sender
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The accept runs on another thread because send blocks this one until the sender has
            // read its reply.
            CompletableFuture<Boolean> closed = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(2000);
                    // Content-Length 0 ends the reply at once, so the sender can finish reading
                    // without waiting.
                    socket.getOutputStream().write((statusAndHeaders + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    // End of stream only comes when the sender closes its side; if it keeps the
                    // connection open, the two-second timeout fires and the result is false.
                    while (socket.getInputStream().read() != -1) {
                        // the request, up to the end of the stream
                    }
                    return true;
                } catch (SocketTimeoutException e) {
                    return false;
                } catch (IOException e) {
                    // The lambda cannot throw checked exceptions, so other I/O errors are wrapped;
                    // closed.get then throws ExecutionException and fails the test.
                    throw new UncheckedIOException(e);
                }
            });
            send.accept(String.format("http://%s:%d/sms", server.getInetAddress().getHostAddress(), server.getLocalPort()));
            // Waits for the server thread; the assertions inside send have already run by this
            // point.
            return closed.get();
        }
    }

    @Test
    void smsServicesSendThroughConfiguredGateway() throws Exception {
        // With no SMS_SERVER_URL row the service is in developer mode: sent is true and the
        // gateway records nothing.
        assertEquals(true, call("commons.basic.BasicServices.send#GrabFocusSms", "mobileNumber", "1", "message", "dev").get("sent"));
        assertTrue(gateway.getMessages().isEmpty());
        load("<commons.server.Configuration configurationId='SMS_SERVER_URL' definedValue='" + gateway.getUrl() + "'/>"
                + "<commons.server.Configuration configurationId='SMS_USERNAME' definedValue='sms-user'/>"
                + "<commons.server.Configuration configurationId='SMS_PASSWORD' definedValue='sms-pass'/>");
        assertEquals(true, call("commons.basic.BasicServices.send#GrabFocusSms", "mobileNumber", "2", "message", "post").get("sent"));
        assertEquals(true, call("commons.basic.BasicServices.send#SmsVariantSms", "mobileNumber", "3", "message", "get").get("sent"));
        // No SMS_SOURCE_ADDRESS row was loaded, and both messages are expected to arrive with
        // sender Commons.
        assertEquals(List.of("Commons", "Commons"), List.of(gateway.getMessages().get(0).get("sender"), gateway.getMessages().get(1).get("sender")));
        // Loading the same configurationId again replaces the password, and the next call reads it
        // afresh, so the gateway refuses the login and sent is false.
        load("<commons.server.Configuration configurationId='SMS_PASSWORD' definedValue='changed'/>");
        assertEquals(false, call("commons.basic.BasicServices.send#SmsVariantSms", "mobileNumber", "4", "message", "refused").get("sent"));
    }
}
