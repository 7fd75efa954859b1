package com.lanviza.utils.crypto;

import java.security.GeneralSecurityException;

/**
 * Stands in when no valid public key was given: its policy stays off and cannot be turned on.
 */
public class NullEncryption implements EventListener {

    private final Policy policy = new Policy(false) {
        @Override
        public void setEncryptLogs(boolean encryptLogs) throws GeneralSecurityException {
            throw new GeneralSecurityException("No valid public key");
        }

        @Override
        public void setEncryptMedia(boolean encryptMedia) throws GeneralSecurityException {
            throw new GeneralSecurityException("No valid public key");
        }
    };

    @Override
    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        throw new GeneralSecurityException("No valid public key");
    }

    @Override
    public Policy getPolicy() {
        return policy;
    }
}
