package com.clj.fastble.exception;

/**
 * Stand-in for FastBle (not served here), written from this app's calls: why an operation failed.
 */
public class BleException {
    /**
     * Holds no error code, unlike FastBle's BleException.
     */
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException{" + description + "}";
    }
}
