package com.elrilor.errors;

/**
 * An ad that failed; toString() is its message.
 */
public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
