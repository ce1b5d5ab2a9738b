/*
 * Tests save#ContentFile in three cases. An upload is stored at the given resource location and
 * read back byte for byte. An empty upload is refused with CONTENT_FILE_NOT_FOUND and nothing is
 * written. An upload whose content cannot be read yields CONTENT_FILE_NOT_SAVED.
 */
package com.zalnetor.commons.basic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalnetor.commons.ServiceTestSupport;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.junit.jupiter.api.Test;

class ContentServiceTest extends ServiceTestSupport {

    @Test
    void saveContentFileStoresTheUpload() throws Exception {
        byte[] content = "logo bytes".getBytes(StandardCharsets.UTF_8);
        call("commons.basic.BasicServices.save#ContentFile", "contentLocation", "dbresource://commons/test/logo.png",
                "contentFile", fileItem("contentFile", "logo.png", content));
        assertEquals(List.of(), errors());
        assertArrayEquals(content, ec.getResource().getLocationStream("dbresource://commons/test/logo.png").readAllBytes());
    }

    @Test
    void saveContentFileWithoutFileIsRefused() throws Exception {
        call("commons.basic.BasicServices.save#ContentFile", "contentLocation", "dbresource://commons/test/empty.png",
                "contentFile", fileItem("contentFile", "empty.png", new byte[0]));
        // A zero-length item counts as no file, even though the parameter is present.
        assertEquals(List.of(localize("CONTENT_FILE_NOT_FOUND")), errors());
        // The assertion expects getLocationStream to give null when nothing was stored at the
        // location.
        assertNull(ec.getResource().getLocationStream("dbresource://commons/test/empty.png"));
    }

    @Test
    void saveContentFileReportsAnUnreadableUpload() {
        // The proxy reports a size of 10 so the item passes the empty check, while every other
        // method fails; methods not declaring IOException surface it wrapped in
        // UndeclaredThrowableException.
        FileItem unreadable = (FileItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{FileItem.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getSize")) return 10L;
                    throw new IOException("upload was removed");
                });
        call("commons.basic.BasicServices.save#ContentFile", "contentLocation", "dbresource://commons/test/gone.png", "contentFile", unreadable);
        assertEquals(List.of(localize("CONTENT_FILE_NOT_SAVED")), errors());
    }
}
