/* Stand-in for the Moqui framework (stubs/): a location that content is written to. */
package org.moqui.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.moqui.context.ResourceFacade;

public class ResourceReference {

    private final ResourceFacade resourceFacade;
    private final String location;

    public ResourceReference(ResourceFacade resourceFacade, String location) {
        this.resourceFacade = resourceFacade;
        this.location = location;
    }

    public void putStream(InputStream stream) {
        try {
            resourceFacade.putBytes(location, stream.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
