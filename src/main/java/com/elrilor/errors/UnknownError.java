/*
 * An AdError subtype that hands its message straight to AdError.
 */
package com.elrilor.errors;

public class UnknownError extends AdError {
    public UnknownError(String message) {
        super(message);
    }
}
