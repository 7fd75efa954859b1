package com.lanviza.utils.crypto;

import java.security.GeneralSecurityException;

/**
 * Encrypts session data (log lines, screenshots) according to its policy.
 */
public interface EventListener {

    byte[] encrypt(byte[] data) throws GeneralSecurityException;

    Policy getPolicy() throws GeneralSecurityException;

    /**
     * What is encrypted. Log lines and media share one switch: it is on when either is asked for.
     */
    class Policy {

        private volatile boolean encryptLogs;
        private volatile boolean encryptMedia;

        public Policy(boolean enabled) {
            this.encryptLogs = enabled;
            this.encryptMedia = enabled;
        }

        public void setEncryptLogs(boolean encryptLogs) throws GeneralSecurityException {
            this.encryptLogs = encryptLogs;
        }

        public void setEncryptMedia(boolean encryptMedia) throws GeneralSecurityException {
            this.encryptMedia = encryptMedia;
        }

        public boolean isEnabled() {
            return encryptLogs || encryptMedia;
        }
    }
}
