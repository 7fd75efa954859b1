/*
 * Parses an RSA public key once in the constructor and uses it for each encrypt call. Any bad
 * input, whether null, non-Base64 or not a key, fails construction with a
 * GeneralSecurityException.
 */
package com.lanviza.utils.crypto;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with the app's public key (Base64 X.509, PEM header lines allowed).
 */
public class PublicKeyEncryptor {

    private final PublicKey publicKey;

    public PublicKeyEncryptor(String publicKey) throws GeneralSecurityException {
        if (publicKey == null) {
            throw new GeneralSecurityException("No public key");
        }
        // Strips armor lines such as the BEGIN and END PUBLIC KEY markers and all whitespace,
        // leaving only the Base64 body. Text without armor lines passes through unchanged.
        String base64 = publicKey
                .replaceAll("-----[A-Z ]+-----", "")
                .replaceAll("\\s", "");
        byte[] encoded;
        try {
            encoded = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Public key is not Base64", e);
        }
        // A body that decodes but is not an X.509 RSA key throws InvalidKeySpecException, which is
        // a GeneralSecurityException.
        this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * Returns the ciphertext Base64 encoded without line breaks.
     */
    public String encrypt(byte[] data) throws GeneralSecurityException {
        // PKCS#1 padding limits the input to the key size minus 11 bytes. With a 2048-bit key that
        // is 245 bytes, and longer data makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
