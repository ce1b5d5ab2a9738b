/*
 * Base class for the service tests. Before each test it builds a new execution context factory
 * from the stubs directory and the working directory. The helpers then load data, call services by
 * name, and read back messages, errors, rows and list columns, all through that one context.
 */
package com.zalnetor.commons;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.jupiter.api.BeforeEach;
import org.moqui.context.ExecutionContext;
import org.moqui.entity.EntityList;
import org.moqui.impl.context.ExecutionContextFactoryImpl;
import org.moqui.service.ServiceCallSync;

/**
 * Boots the framework stand-in with this component for each test and calls services by name, as
 * the framework joins them.
 */
public abstract class ServiceTestSupport {

    protected ExecutionContextFactoryImpl ecfi;
    protected ExecutionContext ec;

    @BeforeEach
    void boot() {
        ecfi = new ExecutionContextFactoryImpl(new File("stubs"), new File("."));
        ec = ecfi.getExecutionContext();
    }

    /** Loads data rows given as the elements of an entity-facade-xml file. */
    protected void load(String rows) throws IOException {
        // loadDataFile reads from a file, so the rows are wrapped in the root element and written
        // to a temporary file; an exception during loading leaves that file behind.
        Path file = Files.createTempFile("data", ".xml");
        Files.writeString(file, "<entity-facade-xml>" + rows + "</entity-facade-xml>");
        ecfi.getEntity().loadDataFile(file.toFile());
        Files.delete(file);
    }

    protected Map<String, Object> call(String serviceName, Object... namesAndValues) {
        ServiceCallSync call = ec.getService().sync().name(serviceName);
        // Names and values alternate: call("x", "a", 1, "b", 2) sets a=1 and b=2. An odd count
        // throws ArrayIndexOutOfBoundsException, and a non-string name throws ClassCastException.
        for (int i = 0; i < namesAndValues.length; i += 2) call.parameter((String) namesAndValues[i], namesAndValues[i + 1]);
        // Returns the out-parameters; a refused call still returns a map, so the tests read its
        // errors separately.
        return call.call();
    }

    /** An uploaded file, as a web request holds it. */
    protected static FileItem fileItem(String fieldName, String fileName, byte[] content) throws IOException {
        // isFormField false marks the item as an uploaded file; its content is then written
        // through the item's output stream, as a multipart parser would fill it.
        FileItem item = new DiskFileItemFactory().createItem(fieldName, "application/octet-stream", false, fileName);
        try (java.io.OutputStream os = item.getOutputStream()) {
            os.write(content);
        }
        return item;
    }

    protected List<String> errors() {
        return ec.getMessage().getErrors();
    }

    protected String localize(String key) {
        return ec.getL10n().localize(key);
    }

    protected EntityList rows(String entityName) {
        return ec.getEntity().find(entityName).list();
    }

    @SuppressWarnings("unchecked")
    protected static List<Object> column(Object list, String fieldName) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) list) values.add(row.get(fieldName));
        return values;
    }
}
