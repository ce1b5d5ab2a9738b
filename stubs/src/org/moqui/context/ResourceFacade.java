/* Stand-in for the Moqui framework (stubs/): dbresource:// locations kept in memory, other locations as files. */
package org.moqui.context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.moqui.resource.ResourceReference;

public class ResourceFacade {

    private final Map<String, byte[]> dbResources = new HashMap<>();

    public ResourceReference getLocationReference(String location) {
        return new ResourceReference(this, location);
    }

    /** The content at the location, or null when there is none. */
    public InputStream getLocationStream(String location) {
        if (location.startsWith("dbresource://")) {
            byte[] bytes = dbResources.get(location);
            return bytes == null ? null : new ByteArrayInputStream(bytes);
        }
        File file = new File(location.replaceFirst("^file:", ""));
        try {
            return file.exists() ? Files.newInputStream(file.toPath()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void putBytes(String location, byte[] bytes) {
        if (location.startsWith("dbresource://")) {
            dbResources.put(location, bytes);
            return;
        }
        try {
            File file = new File(location.replaceFirst("^file:", ""));
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
