/*
 * Checks that text from the encrypt service comes back unchanged through the decrypt service,
 * using an AES key held in a PKCS12 keystore written to a temporary directory. The services find
 * the keystore location and both passwords only through commons.server.Configuration rows. For
 * that reason those rows are loaded after the file exists.
 */
package com.zalnetor.commons.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetor.commons.ServiceTestSupport;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionServiceTest extends ServiceTestSupport {

    @Test
    void encryptThenDecrypt(@TempDir Path dir) throws Exception {
        Path keystoreFile = dir.resolve("commons.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty keystore that the key entry can then be
        // added to.
        keyStore.load(null, null);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        keyStore.setEntry("commons", new KeyStore.SecretKeyEntry(generator.generateKey()), new KeyStore.PasswordProtection("key-pass".toCharArray()));
        try (OutputStream os = Files.newOutputStream(keystoreFile)) {
            keyStore.store(os, "store-pass".toCharArray());
        }
        // The path is given as a file: location, and the store and key passwords must match the
        // ones used when writing the keystore above.
        load("<commons.server.Configuration configurationId='ENC_KEYSTORE_PATH' definedValue='file:" + keystoreFile + "'/>"
                + "<commons.server.Configuration configurationId='ENC_KEYSTORE_PWD' definedValue='store-pass'/>"
                + "<commons.server.Configuration configurationId='ENC_KEY_PWD' definedValue='key-pass'/>");

        String encrypted = (String) call("commons.security.SecurityServices.encrypt#Text", "plainText", "card 4111").get("encryptedText");
        // 96 lowercase hex characters encode 48 bytes. The next assert shows that encrypting the
        // same text twice gives different output.
        assertTrue(encrypted.matches("[0-9a-f]{96}"), encrypted);
        assertNotEquals(encrypted, call("commons.security.SecurityServices.encrypt#Text", "plainText", "card 4111").get("encryptedText"));
        assertEquals("card 4111", call("commons.security.SecurityServices.decrypt#Text", "encryptedText", encrypted).get("plainText"));
        // Input that cannot be decrypted yields an empty result map, not an exception.
        assertTrue(call("commons.security.SecurityServices.decrypt#Text", "encryptedText", "00ff").isEmpty());
    }
}
