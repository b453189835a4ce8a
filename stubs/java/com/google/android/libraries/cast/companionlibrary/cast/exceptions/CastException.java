// Stand-in for the cast companion library's CastException (the library is not served).
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class CastException extends Exception {
    public CastException(String message) {
        super(message);
    }
}
