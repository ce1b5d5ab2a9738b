/* Stand-in for the Moqui framework (stubs/): a web request's parameters (uploaded files among them) and the response sent. */
package org.moqui.context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public class WebFacade {

    private final ExecutionContext ec;
    private final Map<String, Object> requestParameters = new HashMap<>();
    private final ByteArrayOutputStream response = new ByteArrayOutputStream();

    public WebFacade(ExecutionContext ec) {
        this.ec = ec;
    }

    public Map<String, Object> getRequestParameters() {
        return requestParameters;
    }

    public void sendResourceResponse(String location) {
        // Appends to a byte buffer with no content type set, where Moqui writes the servlet
        // response.
        try (InputStream is = location == null ? null : ec.getResource().getLocationStream(location)) {
            if (is != null) is.transferTo(response);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] getResponseBytes() {
        return response.toByteArray();
    }
}
