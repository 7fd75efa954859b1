/*
 * Implements the encryption interface with an AES key and IV fixed at construction, plus a policy
 * whose switch starts from the enabled flag.
 */
package com.lanviza.utils.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS#5 padding, using the session key and IV sent in the key exchange event.
 */
public class AesEncryption implements EventListener {

    private final SecretKeySpec key;
    private final IvParameterSpec iv;
    private final Policy policy;

    public AesEncryption(byte[] key, byte[] iv, boolean enabled) {
        this.key = new SecretKeySpec(key, "AES");
        this.iv = new IvParameterSpec(iv);
        this.policy = new Policy(enabled);
    }

    @Override
    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        // A new Cipher is made on each call, so concurrent calls share no cipher state, and every
        // call starts CBC from the same stored IV.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        return cipher.doFinal(data);
    }

    @Override
    public Policy getPolicy() {
        return policy;
    }
}
