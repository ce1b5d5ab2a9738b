/*
 * Encrypts and decrypts text with a secret key held in a keystore, where the keystore type,
 * location and password, the key alias and password, a salt and the cipher transformation are all
 * read from the commons.server.Configuration entity on every call. encryptText puts the salt in
 * front of the text, encrypts it under a fresh random 16-byte IV and returns the IV followed by
 * the ciphertext as one hex string. decryptText reverses this: it splits off the first 16 bytes as
 * the IV and drops the salt's characters from the decrypted text. Both methods read their input
 * from the context stack, return a map, and on any exception log it and return an empty map.
 */
package com.zalnetor.commons.security;

import com.zalnetor.commons.util.ContextUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Hex;
import org.moqui.context.ExecutionContext;
import org.moqui.context.ResourceFacade;
import org.moqui.entity.EntityFacade;
import org.moqui.util.ContextStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptionService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Reads "plainText" from the context and returns a map whose only key is "encryptedText", or
     * an empty map if any step throws.
     */
    public Map<String, Object> encryptText(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        EntityFacade ef = ec.getEntity();
        ResourceFacade rf = ec.getResource();

        // Mandatory
        String plainText = (String) cs.getOrDefault("plainText", null);

        // Prerequisite(s)
        String logId = ContextUtil.getLogId(ec);
        // The logId prefixes every log line of this call so that its debug and error entries can
        // be matched up.
        logger.debug(String.format("[%s] Encrypting text ...", logId));

        try {

            // Get keyStore from permanent storage
            String keyStoreType = ef.find("commons.server.Configuration").condition("configurationId", "ENC_KEYSTORE_TYPE").one().getString("definedValue");
            String keyStorePath = ef.find("commons.server.Configuration").condition("configurationId", "ENC_KEYSTORE_PATH").one().getString("definedValue");
            String keyStorePassword = ef.find("commons.server.Configuration").condition("configurationId", "ENC_KEYSTORE_PWD").one().getString("definedValue");
            // Each configuration lookup chains one() into getString, so a missing configuration
            // row fails here, lands in the catch block and yields an empty map.
            KeyStore ks = KeyStore.getInstance(keyStoreType);

            // Load the keyStore
            try (InputStream is = rf.getLocationStream(keyStorePath)) {
                // The keystore password only opens the store; the key entry itself is unlocked
                // below with its own password.
                ks.load(is, keyStorePassword.toCharArray());
            }

            // Get the secret key from the keyStore
            String secretKeyAlias = ef.find("commons.server.Configuration").condition("configurationId", "ENC_KEY_ALIAS").one().getString("definedValue");
            String secretKeyPassword = ef.find("commons.server.Configuration").condition("configurationId", "ENC_KEY_PWD").one().getString("definedValue");
            // The cast needs the alias to name a secret-key entry; any other entry type throws and
            // is handled by the catch block.
            SecretKey secretKey = (SecretKey) ks.getKey(secretKeyAlias, secretKeyPassword.toCharArray());

            // Generate a random initialization vector (IV)
            byte[] iv = new byte[16];
            // The IV length is fixed at 16 bytes, so the configured transformation must accept a
            // 16-byte IV, and decryptText splits its input at the same length.
            SecureRandom random = new SecureRandom();
            random.nextBytes(iv);

            // Encrypt the data
            String salt = ef.find("commons.server.Configuration").condition("configurationId", "ENC_SALT").one().getString("definedValue");
            String transformation = ef.find("commons.server.Configuration").condition("configurationId", "ENC_TRANSFORM").one().getString("definedValue");
            Cipher cipher = Cipher.getInstance(transformation);
            // A new random IV per call means the same text encrypts to a different result each
            // time, which is why the IV is stored alongside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            // The salt is prepended as characters before encoding, for example salt "ab" and text
            // "hi" encrypt "abhi". A null plainText is concatenated as the text "null".
            byte[] encryptedBytes = cipher.doFinal((salt + plainText).getBytes(StandardCharsets.UTF_8));

            // Concatenate the IV and encrypted data
            byte[] result = new byte[iv.length + encryptedBytes.length];
            // The output layout is bytes 0 to 15 for the IV and the ciphertext after them. For
            // example, 32 ciphertext bytes give a 48-byte result and a 96-character hex string.
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encryptedBytes, 0, result, iv.length, encryptedBytes.length);

            // Convert the result to a string
            String encryptedText = Hex.encodeHexString(result);

            // Declare and prepare return variables
            HashMap<String, Object> outParams = new HashMap<>();
            outParams.put("encryptedText", encryptedText);

            // Return
            return outParams;

        } catch (Exception e) {
            // The failure is only logged with its stack trace. No message is added to the message
            // facade, so a caller sees success with no "encryptedText" key.
            logger.error(String.format("[%s] An error occurred while encrypting text: %s", logId, e.getMessage()), e);
        }

        // Return
        return new HashMap<>();
    }

    /**
     * Reads "encryptedText", which must be the hex string built by encryptText with the same key,
     * transformation and salt, and returns a map with "plainText" or an empty map on failure.
     */
    public Map<String, Object> decryptText(ExecutionContext ec) {

        ContextStack cs = ec.getContext();
        EntityFacade ef = ec.getEntity();
        ResourceFacade rf = ec.getResource();

        // Mandatory
        String encryptedText = (String) cs.getOrDefault("encryptedText", null);

        // Prerequisite(s)
        String logId = ContextUtil.getLogId(ec);
        logger.debug(String.format("[%s] Decrypt text ...", logId));

        try {

            // Get keyStore from permanent storage
            String keyStoreType = ef.find("commons.server.Configuration").condition("configurationId", "ENC_KEYSTORE_TYPE").one().getString("definedValue");
            String keyStorePath = ef.find("commons.server.Configuration").condition("configurationId", "ENC_KEYSTORE_PATH").one().getString("definedValue");
            String keyStorePassword = ef.find("commons.server.Configuration").condition("configurationId", "ENC_KEYSTORE_PWD").one().getString("definedValue");
            KeyStore ks = KeyStore.getInstance(keyStoreType);

            // Load the keyStore
            try (InputStream is = rf.getLocationStream(keyStorePath)) {
                ks.load(is, keyStorePassword.toCharArray());
            }

            // Get the secret key from the keyStore
            String secretKeyAlias = ef.find("commons.server.Configuration").condition("configurationId", "ENC_KEY_ALIAS").one().getString("definedValue");
            String secretKeyPassword = ef.find("commons.server.Configuration").condition("configurationId", "ENC_KEY_PWD").one().getString("definedValue");
            SecretKey secretKey = (SecretKey) ks.getKey(secretKeyAlias, secretKeyPassword.toCharArray());

            // Get the IV and encrypted data from the input string
            byte[] result = Hex.decodeHex(encryptedText);

            // Separate the IV and the encrypted data
            byte[] iv = new byte[16];
            // Input that decodes to fewer than 16 bytes gives a negative array size, which throws
            // and ends in the catch block with an empty map.
            byte[] encryptedBytes = new byte[result.length - iv.length];
            System.arraycopy(result, 0, iv, 0, iv.length);
            System.arraycopy(result, iv.length, encryptedBytes, 0, encryptedBytes.length);

            // Decrypt the data
            String salt = ef.find("commons.server.Configuration").condition("configurationId", "ENC_SALT").one().getString("definedValue");
            String transformation = ef.find("commons.server.Configuration").condition("configurationId", "ENC_TRANSFORM").one().getString("definedValue");
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            // The salt is removed by character count, matching how encryptText added it. With salt
            // "ab", decrypted "abhi" yields "hi". A wrong key or damaged input makes doFinal throw
            // instead.
            String plainText = new String(cipher.doFinal(encryptedBytes), StandardCharsets.UTF_8).substring(salt.length());

            // Return the decrypted string
            HashMap<String, Object> outParams = new HashMap<>();
            outParams.put("plainText", plainText);

            // Return
            return outParams;

        } catch (Exception e) {
            // As in encryptText, the failure is logged but not reported through the message
            // facade, and the caller gets a map without "plainText".
            logger.error(String.format("[%s] An error occurred while decrypting text: %s", logId, e.getMessage()), e);
        }

        // Return
        return new HashMap<>();
    }

}
