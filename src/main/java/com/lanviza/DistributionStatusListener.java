package com.lanviza;

/**
 * Receives the status the server returns for a distribution check.
 */
public interface DistributionStatusListener {

    void onStatus(String status);
}
