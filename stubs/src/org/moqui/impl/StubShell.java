/* Stand-in for the Moqui framework (stubs/): the start; boots the host with this component and runs service calls read from standard input. */
package org.moqui.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONObject;
import org.moqui.context.ExecutionContext;
import org.moqui.context.WebFacade;
import org.moqui.impl.context.ExecutionContextFactoryImpl;
import org.moqui.service.ServiceCallSync;

/**
 * Arguments: data files to load after the component's own. Each input line is
 * {@code <service name> <JSON object of parameters>} or {@code login <username>}; a parameter
 * given as {"file": "<path>"} is sent as an uploaded file.
 */
public class StubShell {

    public static void main(String[] args) throws Exception {
        ExecutionContextFactoryImpl ecfi = new ExecutionContextFactoryImpl(new File("stubs"), new File("."));
        for (String arg : args) ecfi.getEntity().loadDataFile(new File(arg));
        ExecutionContext ec = ecfi.getExecutionContext();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            if (parts[0].equals("login")) {
                System.out.println(ec.getUser().internalLoginUser(parts[1]) ? "logged in as " + parts[1] : "no user " + parts[1]);
                continue;
            }
            WebFacade web = new WebFacade(ec);
            ec.setWebFacade(web);
            ServiceCallSync call = ec.getService().sync().name(parts[0]);
            for (Map.Entry<String, Object> entry : new JSONObject(parts.length > 1 ? parts[1] : "{}").toMap().entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Map && ((Map<?, ?>) value).containsKey("file")) {
                    File file = new File((String) ((Map<?, ?>) value).get("file"));
                    FileItem item = new DiskFileItemFactory().createItem(entry.getKey(), "application/octet-stream", false, file.getName());
                    try (OutputStream os = item.getOutputStream()) {
                        Files.copy(file.toPath(), os);
                    }
                    web.getRequestParameters().put(entry.getKey(), item);
                    value = item;
                }
                call.parameter(entry.getKey(), value);
            }
            System.out.println("result: " + call.call());
            System.out.println("messages: " + ec.getMessage().getMessages());
            System.out.println("errors: " + ec.getMessage().getErrors());
            byte[] sent = web.getResponseBytes();
            if (sent.length > 0) System.out.println(String.format("sent: %d bytes, sha256 %s", sent.length, DigestUtils.sha256Hex(sent)));
            ec.getMessage().clearAll();
        }
    }
}
