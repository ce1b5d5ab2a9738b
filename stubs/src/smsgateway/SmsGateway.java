/* Stand-in for an SMS gateway (stubs/): a small HTTP server on a loopback port that checks the username and
   password it was started with, records each message and answers 200 with header SV_CODE 1000 (1001 on bad credentials). */
package smsgateway;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SmsGateway {

    private final HttpServer server;
    private final String username;
    private final String password;
    private final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<>());

    /** Port 0 takes a free port. */
    public SmsGateway(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Reads the parameters of a GET query or a form POST. */
    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String source : new String[]{exchange.getRequestURI().getRawQuery(), body}) {
            if (source == null || source.isEmpty()) continue;
            for (String pair : source.split("&")) {
                String[] nameValue = pair.split("=", 2);
                parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        boolean accepted = username.equals(parameters.get("username")) && password.equals(parameters.get("password"));
        if (accepted) {
            messages.add(parameters);
            System.out.println(String.format("[SmsGateway] %s", parameters));
        }
        exchange.getResponseHeaders().add("SV_CODE", accepted ? "1000" : "1001");
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    public String getUrl() {
        return String.format("http://%s:%d/sms", server.getAddress().getHostString(), server.getAddress().getPort());
    }

    public List<Map<String, String>> getMessages() {
        return messages;
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port, username, password. */
    public static void main(String[] args) throws IOException {
        SmsGateway gateway = new SmsGateway(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println(String.format("[SmsGateway] listening at %s", gateway.getUrl()));
    }
}
