/*
 * Fills a new array of the requested length from one SecureRandom shared by every call.
 */
package com.lanviza.utils.common;

import java.security.SecureRandom;

public class RandomBytes {

    private final SecureRandom random = new SecureRandom();

    public byte[] generate(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
