package com.telteno.mobile.backend.command;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the X-Authentication payload of a persistent login.
 */
final class SignatureUtil {

    private SignatureUtil() {
    }

    /**
     * Returns the HMAC-SHA256 of the data under the key.
     */
    static byte[] sign(byte[] key, byte[] data) throws NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        try {
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        }
        return mac.doFinal(data);
    }
}
